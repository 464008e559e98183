/*
 * Stores notes, categories and the links between them in a local SQLite database, and fetches or
 * pushes notes to a remote server. The local methods each open the helper's database, run one
 * query, turn the rows into Note, NoteCategory or NoteListView objects, and close the database
 * before returning. A method that calls another local method must therefore fetch the database
 * again afterwards, as updateNote does after addCategory. The remote methods start a coroutine on
 * the owner's lifecycleScope, do network work on the IO dispatcher through RemoteFileLister, and
 * switch to the main thread to run the callback or show an error toast.
 */
package com.galvedex.amnote

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Environment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder

class DbHelper(
    val context: Context,
    val factory: SQLiteDatabase.CursorFactory?,
    private val lifecycleOwner: LifecycleOwner
) : SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    /**
     * Absolute path to the database file, built from the package name; checkDatabase opens it and
     * copyDatabase writes to it.
     */
    val dbPath = "/data/data/${context.packageName}/databases/$DATABASE_NAME"
    /**
     * Base address for every remote script, read from the system property amnote.remote. Script
     * names are appended with no separator, so the default ends with a slash and any override must
     * end with one too.
     */
    val DB_REMOTE: String = System.getProperty("amnote.remote", "https://notes.example/amnote/")!!
    val tableNotes = "notes"
    val tableCategories = "categories"
    val tableLinks = "links"
    /**
     * Set only in onCreate, which runs when the database file is first created, and never reset
     * here. Callers can read it after the first database access to decide whether to seed data
     * with createNewCategories.
     */
    var isDatabaseNew: Boolean = false

    companion object {
        /**
         * Used both as the database file name and as the asset name in copyDatabase.
         */
        private const val DATABASE_NAME = "db"
        /**
         * Passed to SQLiteOpenHelper. Because onUpgrade is empty, a version change keeps the
         * existing tables as they are.
         */
        private const val DATABASE_VERSION = 2
    }

    /**
     * Builds the three tables when the file is first created. Category names are UNIQUE NOT NULL,
     * which is why addCategory looks a name up before inserting it. The links table has no keys,
     * so nothing in the schema stops the same note and category pair from being stored twice.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db!!.execSQL(
            "CREATE TABLE " + tableNotes + " " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, content TEXT)"
        );

        val CREATE_CATEGORIES_TABLE =
            "CREATE TABLE " + tableCategories + " (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "name TEXT UNIQUE NOT NULL)";
        db.execSQL(CREATE_CATEGORIES_TABLE)

        db.execSQL(
            "CREATE TABLE " + tableLinks + " " +
                    "(category INT, note INT)"
        );

        isDatabaseNew = true

    }

    /**
     * Does nothing, so databases created under an older version keep their old schema.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    /**
     * These three helpers show, in order: a thrown exception, a non-success HTTP response, and the
     * body text of a successful update. Each one wraps the value in a toast object that is built
     * with this helper. Callers switch to the main thread before calling them.
     */
    private fun reportError(context: Context, e: Exception) = RemoteUpdateErrorToast(this, e).show()

    private fun handleFailedResponse(context: Context, response: Response) =
        RemoteUpdateResponseToast(this, response).show()

    private fun handleResponseText(context: Context, text: String) =
        RemoteUpdateRequestToast(this, text).show()

    /**
     * Seeds a new database. It saves the help note through updateNote, so whether that note is
     * inserted or updated depends on its id. It then adds six categories named by string
     * resources. addCategory returns any category that already exists, so calling this again does
     * not create duplicate categories.
     */
    fun createNewCategories(context: Context) {

        // help note
        updateNote(Note.helpNote(context))


        addCategory(context.getString(R.string.cat1));
        addCategory(context.getString(R.string.cat2));
        addCategory(context.getString(R.string.cat3));
        addCategory(context.getString(R.string.cat4));
        addCategory(context.getString(R.string.cat5));
        addCategory(context.getString(R.string.cat6));

    }


    /**
     * Returns the category with this exact name. It inserts the name only when no such category is
     * found, so two calls with "Work" return the same id. If the insert fails, db.insert returns
     * -1 and that value becomes the category id.
     */
    fun addCategory(categoryName: String): NoteCategory {
        val db = writableDatabase

        // Проверяем, существует ли категория
        val cursor = db.query(
            tableCategories,
            arrayOf("id", "name"),
            "name = ?",
            arrayOf(categoryName),
            null,
            null,
            null
        )

        val category: NoteCategory

        // Если категория существует, возвращаем её
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val id = cursor.getLong(cursor.getColumnIndex("id"))
            val name = cursor.getString(cursor.getColumnIndex("name"))
            category = NoteCategory(id, name)
        } else {
            // Вставляем новую категорию
            val values = ContentValues().apply {
                put("name", categoryName)
            }
            val id = db.insert(tableCategories, null, values)
            category = NoteCategory(id, categoryName)
        }

        cursor.close()
        // Closing here also closes the database held by any caller that got it from this helper;
        // updateNote gets the database again for this reason.
        db.close()

        return category
    }

    /**
     * Saves a note as an update or an insert, then rebuilds its links to categories. The note
     * object is changed in place: it receives its new id, and each unsaved category receives the
     * id stored for it. If categories is null, the note ends up with no links.
     */
    fun updateNote(note: Note): Note {

        val noteValues = ContentValues().apply {
            put("name", note.name)
            put("content", note.content)
        }

        var db = writableDatabase

        // The update runs only for a positive id. An id of 0 skips it, so the note is inserted. An
        // id of 5 with no matching row also updates 0 rows, and the note is then inserted under a
        // new id, not 5.
        if(
            (if (note.id > 0)
                    db.update(tableNotes, noteValues, "id=?",arrayOf(note.id.toString()))
            else 0) == 0
        ) {
                note.id = db.insert(tableNotes, null, noteValues )
        }

        // Existing links are removed first, so categories taken off the note disappear and the
        // list below becomes the complete set.
        db.delete(tableLinks, "note=?", arrayOf(note.id.toString()))


        note.categories?.forEach { category ->
            if(category.id < 0L){
                // A negative id marks a category not yet stored; it is looked up by name or
                // created. addCategory closes the database, so it is fetched again before the link
                // is inserted.
                category.id = addCategory(category.name).id
                db = writableDatabase
            }

        val linkValues = ContentValues().apply {
            put("note", note.id)
            put("category", category.id)
        }

            db.insert(tableLinks, null, linkValues)
        }

        db.close()

        return note

    }



    /**
     * Matches category names that begin with find, or that contain it when the caller has already
     * added a leading %. Only categories whose id is greater than 7 are returned, sorted by name.
     * SQLite's LIKE ignores case only for ASCII letters.
     */
    fun searchCategory(find: String): MutableList<NoteListView> {
        val db = this.readableDatabase
        val data: MutableList<NoteListView> = mutableListOf()
        val cursorCategories: Cursor = db.rawQuery(
            "SELECT * FROM $tableCategories WHERE name LIKE ? AND id > 7 ORDER BY name",
            arrayOf("$find%")
        )
        if (cursorCategories.moveToFirst()) {
            do {
                val id = cursorCategories.getInt(cursorCategories.getColumnIndex("id"))
                val name = cursorCategories.getString(cursorCategories.getColumnIndex("name"))
                data.add(
                    NoteListView(
                        NOTE_LISTVIEW_TYPE.CATEGORY, id.toLong(),
                        name
                    )
                )
            } while (cursorCategories.moveToNext())
        }
        cursorCategories.close()
        db.close()
        return data
    }

    /**
     * Builds the combined category and note results for a search string. An empty string becomes a
     * fixed one-character pattern. A pattern of two or more characters gets a leading %, so "ab"
     * becomes "%ab" and matches anywhere in a name. A single character stays a prefix match.
     */
    fun searchInDB(find: String): MutableList<NoteListView> {
        var pattern = find

        if(pattern=="") pattern="\u0410"

        if(pattern.length>1) pattern="%"+pattern

        val data = searchCategory(pattern)

        // With one character, or an empty search, only categories are returned; notes are searched
        // only from two characters up.
        if (pattern.length < 2) {
            return data
        }

        val db = this.readableDatabase
        // The inner joins leave out notes with no category link. Rows are grouped by note name, so
        // notes that share a name come back as one row, and GROUP_CONCAT joins their category
        // names with newlines.
        val cursorNotes: Cursor = db.rawQuery(
            "SELECT n.id AS note_id, n.name AS note_name, GROUP_CONCAT(c.name, '\n') AS categories " +
                    "FROM " + tableNotes + " n " +
                    "JOIN " + tableLinks + " l ON n.id = l.note " +
                    "JOIN " + tableCategories + " c ON l.category = c.id " +
                    "WHERE n.name LIKE ? " +
                    "GROUP BY n.name;",
            arrayOf("$pattern%")
        )

        if (cursorNotes.moveToFirst()) {
            do {
                val noteId =
                    cursorNotes.getString(cursorNotes.getColumnIndex("note_id"))         // TODO: datatype!!!
                val noteName =
                    cursorNotes.getString(cursorNotes.getColumnIndex("note_name"))          // TODO: datatype!!!!
                val categories =
                    cursorNotes.getString(cursorNotes.getColumnIndex("categories")) // Все категории разом

                // The list label is the note name followed by its categories in parentheses, for
                // example "Soup\n(Food\nHome)".
                data.add(NoteListView(
                    NOTE_LISTVIEW_TYPE.NOTE, noteId.toLong(),
                    "$noteName\n($categories)"
                ))
            } while (cursorNotes.moveToNext()) // Переходим к следующей записи
        }

        cursorNotes.close()
        db.close()

        return data

    }

    /**
     * Lists the notes linked to one category, sorted by name. For the HISTORY category the order
     * is reversed. The id is a Long, so putting it directly into the SQL can only insert digits
     * and a sign.
     */
    @SuppressLint("Range")
    fun searchInDB(categoryId: Long): MutableList<NoteListView> {
        val db = this.readableDatabase
        val data: MutableList<NoteListView> = mutableListOf()
        var searchString = "SELECT n.id, n.name " +
                "FROM notes n " +
                "JOIN links l ON n.id = l.note " +
                "JOIN categories c ON l.category = c.id " +
                "WHERE c.id = $categoryId " +
                "ORDER BY n.name"

        // " DESC" is appended right after ORDER BY n.name, so the reversal applies to the name
        // sort.
        if (categoryId == CATEGORY_TYPE.HISTORY.id) searchString += " DESC"

        val cursor: Cursor = db.rawQuery(
            searchString,
            null
        )

        //  Search notecat
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val name = cursor.getString(cursor.getColumnIndex("name"))
                data.add(
                    NoteListView(
                        NOTE_LISTVIEW_TYPE.NOTE, id.toLong(),
                        name
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return data
    }


    /**
     * Returns at most 20 notes. There is no ORDER BY, so SQLite decides which rows are returned.
     * Categories are not loaded; each note gets an empty list.
     */
    fun getAllNotes(): List<Note> {
        val db = this.readableDatabase
        val notes = mutableListOf<Note>()
        val cursor = db.rawQuery("SELECT * FROM $tableNotes LIMIT 20", null)

        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val name = cursor.getString(cursor.getColumnIndex("name"))
                val content = cursor.getString(cursor.getColumnIndex("content"))
                notes.add(Note(id.toLong(), name, content, mutableListOf()))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return notes
    }



    /**
     * Collects the distinct first characters of category names whose id is greater than 7.
     * DISTINCT compares exactly, so "a" and "A" are both kept. The result is then sorted in
     * Kotlin.
     */
    fun getCategoriesFirstLetters(): MutableList<String> {

        val db = this.readableDatabase
        val firstLetters = mutableListOf<String>()
        val cursor: Cursor =
            db.rawQuery(
                "SELECT DISTINCT SUBSTR(name, 1, 1) AS first_letter " +
                        "FROM $tableCategories " +
                        "WHERE id>7 " +
                        "ORDER BY 1",
                null
            )

        if (cursor.moveToFirst()) {
            do {
                firstLetters.add(cursor.getString(0))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()

        // Cyrillic first, then Latin, then digits, then the rest
        firstLetters.sortWith(
            compareBy(
                {
                    // Gives each character a group, and the sort orders by group and then by the
                    // string. Example: ["7", "b", "Д", "#"] sorts to ["Д", "b", "7", "#"]. An
                    // empty name gives an empty SUBSTR and goes last in group 4. Letters outside
                    // the listed ranges, such as Ё, fall into group 3.
                    when {
                        it.firstOrNull() == null -> 4
                        it.firstOrNull() in 'А'..'Я' || it.firstOrNull() in 'а'..'я' -> 0
                        it.firstOrNull() in 'A'..'Z' || it.firstOrNull() in 'a'..'z' -> 1
                        it.firstOrNull()?.isDigit() == true -> 2
                        else -> 3
                    }
                },
                { it }
            )
        )

        return firstLetters
    }

    /**
     * Reports whether the file at dbPath can be opened read-only. Any exception, such as a missing
     * file, gives false.
     */
    private fun checkDatabase(): Boolean {
        var checkDB: SQLiteDatabase? = null
        return try {
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            checkDB.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Copies the asset named DATABASE_NAME to the database path in 1 KB chunks, creating the
     * parent directories first. A missing asset is rethrown as an IOException naming that asset. A
     * failure while copying closes the input stream and is rethrown wrapped.
     */
    @Throws(IOException::class)
    private fun copyDatabase() {
        val assetsFileName = DATABASE_NAME
        val assetsInputStream: InputStream

        try {
            assetsInputStream = context.assets.open(assetsFileName)
        } catch (e: IOException) {
            throw IOException("Database file not found in assets: $assetsFileName", e)
        }

        try {
            val outFile: File = context.getDatabasePath(dbPath)
            val dir: File? = outFile.getParentFile()
            if (dir != null) dir.mkdirs()


            val fileOutputStream = FileOutputStream(outFile)
            val buffer = ByteArray(1024)
            var length: Int
            // read returns -1 at the end of the stream, which ends the loop.
            while ((assetsInputStream.read(buffer).also { length = it }) > 0) {
                fileOutputStream.write(buffer, 0, length)
            }
            fileOutputStream.flush()
            fileOutputStream.close()


            assetsInputStream.close()
        } catch (e: IOException) {
            assetsInputStream.close()
            throw IOException("Failed to copy database file", e)
        }
    }

    /**
     * Finds a note by its exact name, but only if it is linked to a category with this exact name;
     * when several rows match, the first one is used. Both values are bound as parameters.
     * Categories are loaded only after the row's columns have been read.
     */
    fun getNote(noteName:String, categoryName:String): Note? {
        val db = this.readableDatabase
        var note: Note? = null

        val cursor = db.rawQuery("""
            SELECT n.id, n.name, n.content 
            FROM $tableNotes n 
            JOIN $tableLinks l ON n.id = l.note 
            JOIN $tableCategories c ON l.category = c.id 
            WHERE n.name = ? AND c.name = ?
        """.trimIndent(), arrayOf(noteName, categoryName))

        if (cursor.moveToFirst()) {
            val id = cursor.getLong(cursor.getColumnIndex("id"))
            val name = cursor.getString(cursor.getColumnIndex("name"))
            val content = cursor.getString(cursor.getColumnIndex("content"))
            val categories = getNoteCategories(id)
            note = Note(id,name,content, categories)

        }
        cursor.close()
        db.close()
        return note

    }

    /**
     * The quoted id still matches the integer column, because SQLite applies the column's integer
     * type to the text literal. Returns null when no row has this id.
     */
    fun getNote(noteId: Long): Note? {

        val db = this.readableDatabase
        var note: Note? = null

        val cursor = db.rawQuery("SELECT id, name, content FROM $tableNotes WHERE id='${noteId}'", null)
        if (cursor.moveToFirst()) {
            val id = cursor.getLong(cursor.getColumnIndex("id"))
            val name = cursor.getString(cursor.getColumnIndex("name"))
            val content = cursor.getString(cursor.getColumnIndex("content"))

            val categories = getNoteCategories(id)

            note = Note(id,name,content,categories)

        }
        cursor.close()
        db.close()
        return note
     }

    /**
     * A lookup by name passes -1 as the id, which is ignored whenever the name is not empty.
     */
    fun getCategory(categoryName: String): NoteCategory? {
        return getCategory(-1, categoryName)
    }

    /**
     * An empty name makes the three-argument method look up by id.
     */
    fun getCategory(categoryId: Long): NoteCategory? {
        return getCategory(categoryId, "")
    }

    /**
     * A non-empty name selects the lookup by name, with single quotes doubled inside the literal.
     * Otherwise the lookup is by id. So getCategory("") searches for id -1 and returns null,
     * because AUTOINCREMENT ids start at 1.
     */
    fun getCategory(categoryId: Long, categoryName: String): NoteCategory? {
        val db = this.readableDatabase
        var category: NoteCategory? = null

        val query = if (categoryName!="")
            "SELECT id, name FROM $tableCategories WHERE name='${categoryName.replace("'","''")}'"
        else
            "SELECT id, name FROM $tableCategories WHERE id='${categoryId}'"

        val cursor = db.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            val id = cursor.getLong(cursor.getColumnIndex("id"))
            val name = cursor.getString(cursor.getColumnIndex("name"))
            category = NoteCategory(id,name)

        }
        cursor.close()
        db.close()
        return category
    }


    /**
     * Returns the note's categories sorted by name, or an empty list when the note has no links.
     */
    fun getNoteCategories(noteId: Long): MutableList<NoteCategory> {
        val categories = mutableListOf<NoteCategory>()
        val db = this.readableDatabase

        val cursor = db.rawQuery(
            """
        SELECT c.id, c.name 
        FROM $tableCategories c 
        JOIN $tableLinks l ON c.id = l.category 
        WHERE l.note = $noteId
        ORDER BY c.name;
    """.trimIndent(), null)

        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(cursor.getColumnIndex("id"))
                val name = cursor.getString(cursor.getColumnIndex("name"))
                categories.add(NoteCategory(id,name))
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()
        return categories
    }

    /**
     * Requests the note with this id from db.php (nid parameter) and converts each entry,
     * including its category name, to NoteRemote. If the server returns null, the callback gets an
     * empty list. On an exception only the error toast is shown and the callback never runs. If
     * the lifecycle ends, the coroutine is cancelled and neither happens.
     */
    fun getRemoteDBNote(noteId: Long, callback: (List<NoteRemote>) -> Unit) {
        val data = mutableListOf<NoteRemote>()

        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val lister = RemoteFileLister(context)
                val fullUrl = DB_REMOTE + "db.php?nid=" + noteId
                val notesFromServer = lister.getServerNote(fullUrl)

                notesFromServer?.forEach { note ->
                    data.add(NoteRemote(note.id, note.name, note.content, note.cname))
                }

                // Switch back to Main thread to deliver the result
                withContext(Dispatchers.Main) {
                    callback(data)
                }

            } catch (e: Exception) {
                // Switch to Main thread to handle the error properly
                withContext(Dispatchers.Main) {
                    reportError(context, e)
                }
            }
        }
    }

    /**
     * Same flow as getRemoteDBNote, but it asks db.php for every note in category id, with full
     * content requested through full=*.
     */
    fun getRemoteDBCategory(id: Long, callback: (List<NoteRemote>) -> Unit) {

        val data = mutableListOf<NoteRemote>()

        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val lister = RemoteFileLister(context)
                val fullUrl = DB_REMOTE + "db.php?cid=$id&full=*"
                val notesFromServer = lister.getServerNote(fullUrl)

                notesFromServer?.forEach { note ->
                    data.add(NoteRemote(note.id, note.name, note.content, note.cname))
                }

                // Switch back to Main thread to deliver the result
                withContext(Dispatchers.Main) {
                    callback(data)
                }

            } catch (e: Exception) {
                // Switch to Main thread to handle the error properly
                withContext(Dispatchers.Main) {
                    reportError(context, e)
                }
            }
        }

    }

    /**
     * Uses the same pattern rule as searchInDB, but without the replacement for an empty string.
     * The pattern is URL-encoded, so "ab" becomes "%ab" and is sent as f=%25ab. Each entry keeps
     * the type the server gave it.
     */
    fun getInRemoteDBCategoryContent(find: String, callback: (List<NoteListView>)->Unit) {
        val data = mutableListOf<NoteListView>()

        var pattern =find
        if (pattern.length > 1) pattern = "%" + pattern

        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {

                val lister = RemoteFileLister(context)
                val fullUrl = DB_REMOTE + "db.php?f=" + URLEncoder.encode(pattern, "UTF-8")
                val notesFromServer = lister.getServerNoteListView(fullUrl)

                notesFromServer?.forEach { note ->
                    data.add(NoteListView(note.type, note.id, note.name))
                }

                // Switch back to Main thread to deliver the result
                withContext(Dispatchers.Main) {
                    callback(data)
                }

            } catch (e: Exception) {
                // Switch to Main thread to handle the error properly
                withContext(Dispatchers.Main) {
                    reportError(context, e)
                }
            }
        }

    }

    /**
     * Lists a remote category's notes. Every entry is marked REMOTE_NOTE, whatever type the server
     * reports.
     */
    fun getInRemoteDBCategoryContent(id: Long, callback: (List<NoteListView>) -> Unit) {
        val data = mutableListOf<NoteListView>()

        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val lister = RemoteFileLister(context)
                val fullUrl = DB_REMOTE + "db.php?cid=$id"
                val notesFromServer = lister.getServerNoteListView(fullUrl)

                notesFromServer?.forEach { note ->
                    data.add(NoteListView(NOTE_LISTVIEW_TYPE.REMOTE_NOTE, note.id, note.name))
                }

                // Switch back to Main thread to deliver the result
                withContext(Dispatchers.Main) {
                    callback(data)
                }

            } catch (e: Exception) {
                // Switch to Main thread to handle the error properly
                withContext(Dispatchers.Main) {
                    reportError(context, e)
                }
            }
        }

    }

    /**
     * Sends the search text unchanged, with no added %, to dbl.php and passes the returned strings
     * to the callback on the main thread.
     */
    fun searchInRemoteDBString(find: String, callback: (List<String>) -> Unit) {
        val data = mutableListOf<String>()

        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val lister = RemoteFileLister(context)
                val fullUrl = DB_REMOTE + "dbl.php?f=" + URLEncoder.encode(find, "UTF-8")
                val categoriesFromServer = lister.getServerList(fullUrl)

                categoriesFromServer?.forEach { itemString ->
                    data.add(itemString)
                }

                // Deliver the result on the main thread
                withContext(Dispatchers.Main) {
                    callback(data)
                }
            } catch (e: Exception) {
                // Handle error in the main thread
                withContext(Dispatchers.Main) {
                    reportError(context, e)
                }

            }
        }
    }

    /**
     * Deletes the note row and then its links. The result comes from the link deletion, so an
     * existing note with no links (1 note row deleted, 0 links deleted) returns false.
     */
    fun deleteNote(id: Long): Boolean {
        val db = writableDatabase
        var result = db.delete(tableNotes, "id=?", arrayOf(id.toString()))
        if (result > 0) {
            result = db.delete(tableLinks, "note=?", arrayOf(id.toString()))
        }
        db.close()
        return result > 0
    }

    /**
     * searchInDB closes the database, so a writable one is fetched afterwards. Only note rows are
     * deleted; their rows in the links table are left in place. The method returns true in every
     * case.
     */
    fun deleteNotesInCategory(id: Long): Boolean {
        val notes: MutableList<NoteListView> = searchInDB(id)
        var db = writableDatabase
        notes.forEach {
            db.delete(tableNotes, "id=?", arrayOf(it.id.toString()))
        }

        db.close()

        return true
    }

    /**
     * Refuses, returning false, while any note is still linked to the category. Otherwise it
     * deletes the category and then any links that point to it.
     */
    fun deleteCategory(id: Long): Boolean {
        val notes: MutableList<NoteListView> = searchInDB(id)
        if (notes.count() > 0) return false
        val db = writableDatabase
        var result = db.delete(tableCategories, "id=?", arrayOf(id.toString()))
        if (result > 0) {
            db.delete(tableLinks, "category=?", arrayOf(id.toString()))
        }
        db.close()
        return result > 0
    }


    /**
     * Copies the database file to the public Downloads folder as backup_amnote.db, replacing any
     * earlier file with that name. Returns the file name on success, or an empty string after
     * printing the stack trace on any failure.
     */
    fun backupDatabase(): String {
        try {
            val dbFile = context.getDatabasePath(DATABASE_NAME)
            val backupDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val backupFile = File(backupDir, "backup_amnote.db")

            FileInputStream(dbFile).use { inputStream ->
                FileOutputStream(backupFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            return backupFile.name
        } catch (ex: Exception) {
            ex.printStackTrace()
            return ""
        }
    }

    /**
     * Posts the note's name, content and one category name to dbu.php. The server's answer is
     * shown as a toast: the response for a failure, or the body text for a success. After that it
     * calls getServerNote on the same script and ignores the result. Exceptions are reported on
     * the main thread.
     */
    fun RemoteUpdate(note: Note) {

        // Only the last category is sent to the server. When categories is null or empty, nothing
        // is sent.
        val category = note.categories?.lastOrNull()
        val categoryName = category?.name ?: return

        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {

                val lister = RemoteFileLister(context)
                val client = lister.createClient()

                val formBody = FormBody.Builder()
                    .add("name", note.name)
                    .add("content", note.content)
                    .add("category", categoryName)
                    .build()

                val request = lister.createRequest(DB_REMOTE + "dbu.php")
                    .newBuilder()  // Возвращает Request.Builder
                    .post(formBody)
                    .build()


                // use closes the response after the block ends, so the toast for a failed response
                // is created while the response is still open.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        withContext(Dispatchers.Main) {
                            handleFailedResponse(context, response)
                        }
                    } else {
                        val textResponse = response.body.string()
                        withContext(Dispatchers.Main) {
                            handleResponseText(context, textResponse)
                        }
                    }
                }

                val fullUrl = DB_REMOTE + "dbu.php"
                lister.getServerNote(fullUrl)

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    reportError(context, e)
                }
            }
        }

    }
}
