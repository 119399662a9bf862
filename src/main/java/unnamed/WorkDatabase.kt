/*
 * The work database that TaskDispatcher's modes 2 to 6 write: workspec, link and tag rows in SQLite
 * through android.database.sqlite, inserted by the DAOs' adapters with parameterised statements.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * prepare compiles a new statement on each call. The caller must close it, as InsertAdapter does
 * in its finally block.
 */
class DbConnection(val database: SQLiteDatabase) {
    fun prepare(sql: String): DbStatement = DbStatement(database.compileStatement(sql))

    companion object {
        /** Opens the database at path, or one in memory for null, creating the schema if missing. */
        @JvmStatic
        fun open(path: String?): DbConnection {
            // SQLiteDatabase.create(null) gives an in-memory database that is lost when it is
            // closed. openOrCreateDatabase creates the file if it is absent.
            val database = if (path == null) SQLiteDatabase.create(null) else SQLiteDatabase.openOrCreateDatabase(path, null)
            // Because of IF NOT EXISTS, opening an existing file again is harmless, but a table
            // that already exists keeps its old columns. The composite primary keys on link and
            // tag reject a repeated pair, so inserting the same pair twice throws from execute.
            database.execSQL("CREATE TABLE IF NOT EXISTS workspec(id TEXT PRIMARY KEY, state INTEGER NOT NULL, output BLOB)")
            database.execSQL("CREATE TABLE IF NOT EXISTS link(work_spec_id TEXT NOT NULL, prerequisite_id TEXT NOT NULL, PRIMARY KEY(work_spec_id, prerequisite_id))")
            database.execSQL("CREATE TABLE IF NOT EXISTS tag(tag TEXT NOT NULL, work_spec_id TEXT NOT NULL, PRIMARY KEY(tag, work_spec_id))")
            return DbConnection(database)
        }
    }
}

class DbStatement(private val statement: SQLiteStatement) {
    /**
     * Indexes are 1-based, as in SQLite.
     */
    fun bindLong(index: Int, value: Long) = statement.bindLong(index, value)

    fun bindText(index: Int, value: String) = statement.bindString(index, value)

    /**
     * The value comes before the index here, unlike the other binders; the arguments are swapped
     * back for SQLiteStatement.
     */
    fun bindBlob(value: ByteArray, index: Int) = statement.bindBlob(index, value)

    fun step() = statement.execute()

    fun close() = statement.close()
}

object DbUtil {
    /** SQLite's changes(): rows changed by the connection's last statement. */
    @JvmStatic
    fun changedRowCount(connection: DbConnection): Int =
        connection.database.compileStatement("SELECT changes()").use { it.simpleQueryForLong().toInt() }
}

enum class WorkState { ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED }

/**
 * Stores the ordinal, so reordering or inserting WorkState constants changes what stored numbers
 * mean; for example, FAILED is 3.
 */
object StateConverter {
    @JvmStatic
    fun toInt(state: WorkState): Int = state.ordinal
}

class WorkData(val values: Map<String, String>)

/**
 * For example, {a=1} becomes the UTF-8 bytes of {"a":"1"}.
 */
object WorkDataConverter {
    /** The values as a JSON object in UTF-8. */
    @JvmStatic
    fun toByteArray(data: WorkData): ByteArray =
        JsonObject(data.values.mapValues { JsonPrimitive(it.value) }).toString().encodeToByteArray()
}

/** A workspec row. */
class Entry(val id: String, val state: WorkState, val output: WorkData)

class Link(val workSpecId: String, val prerequisiteId: String)

class Tag(val tag: String, val workSpecId: String)

/**
 * Each insert prepares, binds, executes and closes its own statement. The close in finally runs
 * even when binding or execute throws, and the exception still reaches the caller.
 */
class InsertAdapter<T>(private val sql: String, private val bind: (DbStatement, T) -> Unit) {
    fun insert(connection: DbConnection, entity: T) {
        val statement = connection.prepare(sql)
        try {
            bind(statement, entity)
            statement.step()
        } finally {
            statement.close()
        }
    }
}

class EntryDao {
    @JvmField
    val insertAdapter = InsertAdapter<Entry>("INSERT INTO workspec(id, state, output) VALUES(?, ?, ?)") { statement, entry ->
        statement.bindText(1, entry.id)
        // SUCCEEDED, for example, is stored as 2.
        statement.bindLong(2, StateConverter.toInt(entry.state).toLong())
        // Note the argument order: the blob comes first, then column index 3.
        statement.bindBlob(WorkDataConverter.toByteArray(entry.output), 3)
    }
}

class LinkDao {
    @JvmField
    val insertAdapter = InsertAdapter<Link>("INSERT INTO link(work_spec_id, prerequisite_id) VALUES(?, ?)") { statement, link ->
        statement.bindText(1, link.workSpecId)
        statement.bindText(2, link.prerequisiteId)
    }
}

class TagDao {
    @JvmField
    val insertAdapter = InsertAdapter<Tag>("INSERT INTO tag(tag, work_spec_id) VALUES(?, ?)") { statement, tag ->
        statement.bindText(1, tag.tag)
        statement.bindText(2, tag.workSpecId)
    }
}
