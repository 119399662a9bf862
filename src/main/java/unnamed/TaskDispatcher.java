/*
 * A single callback type whose mode byte picks one of ten unrelated actions, with first and second
 * as captured arguments and obj as the call argument. The branches log and report a connection
 * result, attach a view, run single-row database inserts and updates, host content against a
 * lifecycle, and apply animated transforms to a drawing layer. Each branch casts its inputs to
 * fixed types, so the mode, the constructor arguments and the call argument must match. Most
 * branches return Unit.INSTANCE; the state update returns the changed row count and the view
 * branch a DisposeCallback.
 */
package unnamed;

import android.os.Looper;
import android.view.View;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class TaskDispatcher implements Function1<Object, Object> {

    /**
     * Selects the branch in invoke: 0 to 8 have their own cases, and any other value runs the
     * scaling branch.
     */
    public final byte mode;

    /**
     * Captured argument whose type depends on mode, e.g. the event logger in mode 0 or the DAO in
     * modes 2, 5 and 6.
     */
    public final Object first;

    public final Object second;
    public TaskDispatcher(Object first, Object second, byte mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.mode) {
                case 0:
                    EventLogger logger = (EventLogger)this.first;
                    ConnectionController controller = (ConnectionController)this.second;
                    ConnectResult result = (ConnectResult)obj;
                    // The analytics event always carries six pairs; code is null when the connect
                    // had no error.
                    KeyValue[] params = new KeyValue[6];
                    params[0] = new KeyValue("origin", result.origin.name());
                    params[1] = new KeyValue("network", result.network);
                    params[2] = new KeyValue("tried", result.attempts);
                    params[3] = new KeyValue("ms", result.durationMs);
                    params[4] = new KeyValue("route", result.route);
                    params[5] = new KeyValue("code", result.errorCode == null ? null : result.errorCode.name());
                    logger.logEvent("VPN", "connect_pass", params);
                    // Reporting is optional: with no uploader the event is still logged, but no
                    // report is built.
                    ReportUploader reporter = (ReportUploader)controller.reporter.getValue();
                    if (reporter == null) {
                        return Unit.INSTANCE;
                    }
                    ErrorCode error = result.errorCode;
                    String route = result.route;
                    // A missing route and the generic ones (smart, direct, any country: prefix)
                    // are reported as null, so only other route names reach the report.
                    if (route == null || route.equals("smart") || StringsKt.startsWith(route, "country:", false) || route.equals("direct")) {
                        route = null;
                    }
                    // The report timestamp comes from the controller's clock, formatted by
                    // TimeFormat.
                    String time = TimeFormat.format(controller.clock.now().value);
                    boolean succeeded = error == null;
                    String category = null;
                    // Error names map to coarse categories, several codes sharing one; e.g.
                    // CORE_DIAL_TIMEOUT becomes timeout and CORE_REALITY_AUTH becomes tls. With no
                    // error, category stays null and succeeded is true.
                    if (error != null) {
                        switch (error.name()) {
                            case "CORE_CONFIG_INVALID":
                                category = "core_start"; break;
                            case "CORE_START_FAILED":
                                category = "core_start"; break;
                            case "ENGINE_LOAD_FAILED":
                                category = "core_start"; break;
                            case "CORE_CONNECTION_REFUSED":
                                category = "refused"; break;
                            case "CORE_DNS_FAILURE":
                                category = "dns"; break;
                            case "CORE_TLS_HANDSHAKE":
                                category = "tls"; break;
                            case "CORE_DIAL_TIMEOUT":
                                category = "timeout"; break;
                            case "CORE_CONNECTION_RESET":
                                category = "reset"; break;
                            case "CORE_REALITY_AUTH":
                                category = "tls"; break;
                            case "CORE_PROBE_FAILED":
                                category = "probe_failed"; break;
                            case "CORE_PROBE_STATUS":
                                category = "probe_failed"; break;
                            case "CORE_UDP_BLOCKED":
                                category = "probe_failed"; break;
                            default:
                                // Unlisted names containing PERMISSION or CONSENT are reported as
                                // permission and return at once; every other unlisted name falls
                                // through to other.
                                if (StringsKt.contains(error.name(), "PERMISSION", false) || StringsKt.contains(error.name(), "CONSENT", false)) {
                                    reporter.addAttempt(new Attempt(time, "vpn", null, route, succeeded, "permission", result.durationMs));
                                    return Unit.INSTANCE;
                                }
                                category = "other";
                                break;
                        }
                    }
                    reporter.addAttempt(new Attempt(time, "vpn", null, route, succeeded, category, result.durationMs));
                    return Unit.INSTANCE;
                case 1:
                    ViewAttachment attachment = (ViewAttachment)this.first;
                    View view = (View)this.second;
                    EffectScope scope = (EffectScope)obj;
                    attachment.attach(view);
                    // Returns a DisposeCallback built over the same attachment and view instead of
                    // Unit.
                    return new DisposeCallback(attachment, view, (byte)10);
                case 2:
                    EntryDao entryDao = (EntryDao)this.first;
                    Entry entry = (Entry)this.second;
                    DbConnection entryDb = (DbConnection)obj;
                    // Uses the connection passed to invoke; modes 5 and 6 do the same for links
                    // and tags.
                    entryDao.insertAdapter.insert(entryDb, entry);
                    return Unit.INSTANCE;
                case 3:
                    WorkState workState = (WorkState)this.first;
                    String id = (String)this.second;
                    DbConnection stateDb = (DbConnection)obj;
                    Object changedRows = null;
                    DbStatement stateStatement = stateDb.prepare("UPDATE workspec SET state=? WHERE id=?");
                    try {
                        // Parameters bind by 1-based position to the two placeholders: the state
                        // as its integer code, then the id.
                        stateStatement.bindLong(1, StateConverter.toInt(workState));
                        stateStatement.bindText(2, id);
                        stateStatement.step();
                        // The row count is read after step and before close; if step throws,
                        // finally still closes the statement and no count is returned.
                        changedRows = DbUtil.changedRowCount(stateDb);
                    } finally {
                        stateStatement.close();
                    }
                    return changedRows;
                case 4:
                    WorkData outputData = (WorkData)this.first;
                    String workId = (String)this.second;
                    DbConnection outputDb = (DbConnection)obj;
                    DbStatement outputStatement = outputDb.prepare("UPDATE workspec SET output=? WHERE id=?");
                    try {
                        // bindBlob takes the value before the index, unlike bindText; the output
                        // data is serialised to bytes for the blob column.
                        outputStatement.bindBlob(WorkDataConverter.toByteArray(outputData), 1);
                        outputStatement.bindText(2, workId);
                        outputStatement.step();
                    } finally {
                        outputStatement.close();
                    }
                    return Unit.INSTANCE;
                case 5:
                    LinkDao linkDao = (LinkDao)this.first;
                    Link link = (Link)this.second;
                    DbConnection linkDb = (DbConnection)obj;
                    linkDao.insertAdapter.insert(linkDb, link);
                    return Unit.INSTANCE;
                case 6:
                    TagDao tagDao = (TagDao)this.first;
                    Tag tag = (Tag)this.second;
                    DbConnection tagDb = (DbConnection)obj;
                    tagDao.insertAdapter.insert(tagDb, tag);
                    return Unit.INSTANCE;
                case 7:
                    HostedContent composition = (HostedContent)this.first;
                    ContentLambda content = (ContentLambda)this.second;
                    ViewOwners owners = (ViewOwners)obj;
                    // A disposed composition ignores any further owner updates.
                    if (composition.disposed) {
                        return Unit.INSTANCE;
                    }
                    LifecycleProvider lifecycleProvider = owners.lifecycleOwner();
                    View hostView = owners.view;
                    LifecycleRef lifecycleRef = lifecycleProvider.getLifecycle();
                    // Content is stored before any early return, so the newest content is kept
                    // even when setup is deferred.
                    composition.lastContent = content;
                    if (composition.lifecycle == null) {
                        // observe the lifecycle on the view's own thread
                        if (!Objects.equals(Looper.myLooper(), hostView.getHandler().getLooper())) {
                            // Off that thread, registration is posted to the view and this call
                            // returns without setting lifecycle.
                            hostView.post(new DeferredAction(composition, lifecycleRef, (byte)19));
                            return Unit.INSTANCE;
                        }
                        composition.lifecycle = lifecycleRef;
                        // The composition itself is the observer; lifecycle is set first so later
                        // calls take the setContent path instead of registering again.
                        lifecycleRef.addObserver(composition);
                        return Unit.INSTANCE;
                    }
                    // Content is set only once the lifecycle is at least CREATED, relying on the
                    // declared order of the state enum.
                    if (lifecycleRef.currentState.compareTo(LifecycleState.CREATED) >= 0) {
                        composition.host.setContent(new ContentLambda(-1723985096, true, new ContentAction(composition, owners, content, (byte)9)));
                    }
                    return Unit.INSTANCE;
                case 8:
                    EffectKind effectKind = (EffectKind)this.first;
                    ValueState effectState = (ValueState)this.second;
                    LayerScope layer = (LayerScope)obj;
                    switch (effectKind.ordinal()) {
                        case 0:
                            // Rocks between -12 and 12 degrees as progress goes from 0 to 1; e.g.
                            // progress 0.5 gives 0.
                            layer.setRotation((EffectMath.progress(effectState) * 24.0f) - 12.0f);
                            break;
                        case 1:
                            layer.setRotation(EffectMath.progress(effectState) * 180.0f);
                            break;
                        case 2:
                            // The sine of progress times 6π runs three cycles over progress 0 to 1
                            // with an amplitude of 3 density units, scaled by one minus the
                            // state's value, so a value of 1 stops the shake.
                            layer.setTranslationX((1.0f - ((Number)effectState.getValue()).floatValue()) * (layer.metrics.getDensity() * 3.0f * ((float)Math.sin(EffectMath.progress(effectState) * 6.0f * (float)Math.PI))));
                            break;
                        case 3:
                            // Cases 3 to 5 move the layer by a density-scaled distance
                            // proportional to progress: down 3, up 2 and right 3 units.
                            layer.setTranslationY(EffectMath.progress(effectState) * (layer.metrics.getDensity() * 3.0f));
                            break;
                        case 4:
                            layer.setTranslationY(EffectMath.progress(effectState) * (-2.0f * layer.metrics.getDensity()));
                            break;
                        case 5:
                            layer.setTranslationX(EffectMath.progress(effectState) * (3.0f * layer.metrics.getDensity()));
                            break;
                        case 6:
                            // One full turn as progress goes from 0 to 1.
                            layer.setRotation(EffectMath.progress(effectState) * 360.0f);
                            break;
                        default:
                            // Reached only for a kind whose ordinal is above 6.
                            Errors.noWhenBranchMatched();
                            return null;
                    }
                    return Unit.INSTANCE;
                default:
                    AnimatedFloat animatedFloat = (AnimatedFloat)this.first;
                    ValueState scaleState = (ValueState)this.second;
                    LayerScope scaledLayer = (LayerScope)obj;
                    // Scale is the product of the state value and the animated float, applied to
                    // both axes by copying scaleX.
                    scaledLayer.setScaleX(((Number)scaleState.getValue()).floatValue() * animatedFloat.current());
                    scaledLayer.setScaleY(scaledLayer.scaleX);
                    // The upward shift grows with how far the animated value is from 1; e.g.
                    // current 0.8 at density 2 gives -0.8.
                    scaledLayer.setTranslationY(-2.0f * scaledLayer.metrics.getDensity() * Math.abs(1.0f - animatedFloat.current()));
                    return Unit.INSTANCE;
            }
        } catch (Throwable throwable) {
            // Any throwable from a branch, checked ones included, leaves unwrapped through the
            // generic rethrow.
            throw rethrow(throwable);
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
