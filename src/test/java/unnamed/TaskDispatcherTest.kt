/*
 * Runs several TaskDispatcher modes under Robolectric, each mode number deciding what the two
 * constructor arguments mean. The modes cover connect results that are logged and turned into
 * attempts, a view attachment, database inserts and updates, and layer effects. HostedContent is
 * also checked: it runs content once its lifecycle reaches CREATED, and when it is set from
 * another thread, it takes the lifecycle only after the main looper runs.
 */
package unnamed

import android.app.Activity
import android.os.Looper
import android.view.View
import java.util.function.Supplier
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val events = mutableListOf<List<Pair<String, Any?>>>()
    /**
     * Each event is stored as category-to-name first, followed by the parameters in order.
     */
    private val logger = EventLogger { category, name, params -> events += listOf(category to name) + params.map { it.key to it.value } }
    private val uploader by lazy {
        val connection = object : Connection {
            override fun isConnected(): String? = null
            override fun proxy(): String? = null
            override fun installationId() = "install-1"
            override fun session(): String? = null
        }
        ReportUploader(Environment(connection, Api(), Supplier { "http://localhost:1/" }), Store(folder.root), object : Scheduler {})
    }

    private fun connect(error: ErrorCode?, route: String?, reporter: ReportUploader? = uploader): Any? {
        // The clock always answers 86400000 ms, so each recorded attempt has the same time; a null
        // reporter is allowed.
        val controller = ConnectionController(lazy { reporter }, WallClock { Timestamp(86400000L) })
        return TaskDispatcher(logger, controller, 0).invoke(ConnectResult(ConnectOrigin.AUTO, "wifi", 2, 850, route, error))
    }

    @Test
    fun connectResultIsLoggedAndRecordedAsAttempt() {
        connect(ErrorCode.CORE_DIAL_TIMEOUT, "de-1")
        connect(ErrorCode.VPN_PERMISSION_DENIED, "country:de")
        connect(null, "smart")

        // The logged parameters hold origin, network, tries, duration as a Long, route and the
        // error code name, in this order.
        assertEquals(
            listOf("VPN" to "connect_pass", "origin" to "AUTO", "network" to "wifi", "tried" to 2, "ms" to 850L, "route" to "de-1", "code" to "CORE_DIAL_TIMEOUT"),
            events[0],
        )
        // The first attempt keeps its route and maps the dial timeout to category timeout; the
        // next two drop their routes, the permission error maps to permission, and the success has
        // no category.
        val attempts = uploader.store.attempts()
        assertEquals(
            """{"time":"1970-01-02T00:00:00Z","kind":"vpn","server":null,"route":"de-1","succeeded":false,"category":"timeout","duration_ms":850}""",
            attempts[0].toJson().toString(),
        )
        assertEquals(listOf(null, null), attempts.drop(1).map { it.route })
        assertEquals(listOf("permission", null), attempts.drop(1).map { it.category })
        assertEquals(listOf(false, true), attempts.drop(1).map { it.succeeded })
    }

    @Test
    fun connectWithoutReporterOnlyLogs() {
        // Without a reporter the dispatcher returns Unit, and only the log event is written.
        assertSame(Unit, connect(ErrorCode.CORE_TLS_HANDSHAKE, "de-1", reporter = null))
        assertEquals(1, events.size)
    }

    @Test
    fun viewAttachReturnsDisposeThatDetaches() {
        val calls = mutableListOf<String>()
        val attachment = object : ViewAttachment {
            override fun attach(view: View) { calls += "attach" }
            override fun detach(view: View) { calls += "detach" }
        }
        // Mode 1 attaches at once and returns a DisposeCallback whose dispose detaches the same
        // view.
        val dispose = TaskDispatcher(attachment, View(RuntimeEnvironment.getApplication()), 1).invoke(EffectScope()) as DisposeCallback
        assertEquals(listOf("attach"), calls)
        dispose.dispose()
        assertEquals(listOf("attach", "detach"), calls)
    }

    @Test
    fun rowsAreInsertedAndUpdated() {
        val db = DbConnection.open(null)
        // Modes 2, 5 and 6 insert a work entry, a prerequisite link and a tag; mode 3 updates the
        // state and returns the row count, 0 for an unknown id; mode 4 writes the output data.
        TaskDispatcher(EntryDao(), Entry("w1", WorkState.ENQUEUED, WorkData(emptyMap())), 2).invoke(db)
        TaskDispatcher(LinkDao(), Link("w1", "w0"), 5).invoke(db)
        TaskDispatcher(TagDao(), Tag("sync", "w1"), 6).invoke(db)

        assertEquals(1, TaskDispatcher(WorkState.RUNNING, "w1", 3).invoke(db))
        assertEquals(0, TaskDispatcher(WorkState.FAILED, "missing", 3).invoke(db))
        TaskDispatcher(WorkData(mapOf("size" to "3")), "w1", 4).invoke(db)

        db.database.rawQuery("SELECT id, state, output FROM workspec", null).use {
            it.moveToFirst()
            assertEquals("w1", it.getString(0))
            assertEquals(WorkState.RUNNING.ordinal, it.getInt(1))
            // The state is stored as the enum ordinal, and the output as the bytes of the JSON
            // text.
            assertArrayEquals("""{"size":"3"}""".encodeToByteArray(), it.getBlob(2))
            assertEquals(1, it.count)
        }
        // The join matches link and tag through the shared work spec id w1.
        db.database.rawQuery("SELECT l.prerequisite_id, t.tag FROM link l JOIN tag t ON t.work_spec_id = l.work_spec_id", null).use {
            it.moveToFirst()
            assertEquals(listOf("w0", "sync"), listOf(it.getString(0), it.getString(1)))
        }
    }

    @Test
    fun hostedContentFollowsLifecycleOnAndOffTheViewThread() {
        val view = View(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        val ran = mutableListOf<Any?>()
        val content = ContentLambda(1, false) { ran += it }

        val lifecycle = LifecycleRef()
        val onThread = HostedContent(ContentHost(), ViewOwners(view, LifecycleProvider { lifecycle }))
        // Set on the view's thread, the lifecycle is taken at once, but the content waits until
        // the lifecycle reaches CREATED and then receives the host.
        onThread.setContent(content)
        assertSame(lifecycle, onThread.lifecycle)
        assertEquals(0, ran.size)
        lifecycle.moveTo(LifecycleState.CREATED)
        assertEquals(listOf<Any?>(onThread.host), ran)
        // After DESTROYED, setting the content again runs nothing.
        lifecycle.moveTo(LifecycleState.DESTROYED)
        onThread.setContent(content)
        assertEquals(1, ran.size)

        val started = LifecycleRef(LifecycleState.STARTED)
        val offThread = HostedContent(ContentHost(), ViewOwners(view, LifecycleProvider { started }))
        // Set from another thread, the lifecycle is taken only after the main looper runs, and the
        // lifecycle, already STARTED, then runs the content right away.
        thread { offThread.setContent(content) }.join()
        assertNull(offThread.lifecycle)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(started, offThread.lifecycle)
        assertEquals(listOf<Any?>(onThread.host, offThread.host), ran)
    }

    @Test
    fun layerEffectsAndScale() {
        // Each effect runs mode 8 on a fresh LayerScope whose Metrics value is 2.
        fun effect(kind: EffectKind, value: Float) = LayerScope(Metrics(2f)).also { TaskDispatcher(kind, ValueState(value), 8).invoke(it) }
        assertEquals(0f, effect(EffectKind.WOBBLE, 0.5f).rotation, 1e-4f)
        assertEquals(180f, effect(EffectKind.FLIP, 3f).rotation, 1e-4f)
        assertEquals(-4.5f, effect(EffectKind.SHAKE, 0.25f).translationX, 1e-4f)
        assertEquals(3f, effect(EffectKind.SINK, 0.5f).translationY, 1e-4f)
        assertEquals(-2f, effect(EffectKind.RISE, 0.5f).translationY, 1e-4f)
        assertEquals(6f, effect(EffectKind.SLIDE, 1f).translationX, 1e-4f)
        assertEquals(90f, effect(EffectKind.SPIN, 0.25f).rotation, 1e-4f)

        val layer = LayerScope(Metrics(2f))
        TaskDispatcher(AnimatedFloat(0.8f), ValueState(1.5f), 9).invoke(layer)
        assertEquals(1.2f, layer.scaleX, 1e-4f)
        assertEquals(1.2f, layer.scaleY, 1e-4f)
        assertEquals(-0.8f, layer.translationY, 1e-4f)
    }
}
