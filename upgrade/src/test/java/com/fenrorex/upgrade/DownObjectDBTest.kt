/*
 * Checks DownObjectDB on a Robolectric application. It tests that update keeps one record per URL
 * and that both delete forms remove it. It also tests how getDownObject treats a record whose file
 * is missing, and that further DownObjectDB objects open no further database.
 */
package com.fenrorex.upgrade

import android.database.sqlite.SQLiteDebug
import com.fenrorex.upgrade.entity.DownObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownObjectDBTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun recordsAreKeptOncePerUrlDroppedWithTheirFileAndDeleted() {
        val db = DownObjectDB(RuntimeEnvironment.getApplication())
        val file = folder.newFile()

        // A second update of a URL changes its row; a second row would make unique() throw.
        db.update(DownObject(null, "http://a/1", file.path, 10, 100))
        db.update(DownObject(null, "http://a/1", file.path, 20, 100))
        assertEquals(20L, db.getDownObject("http://a/1").readBytes)
        db.delete("http://a/1")
        assertNull(db.getDownObject("http://a/1"))

        db.update(DownObject(null, "http://a/2", file.path, 10, 100))
        // An object with no id and only the url is enough to delete the record.
        db.delete(DownObject(url = "http://a/2"))
        assertNull(db.getDownObject("http://a/2"))

        // Bytes read but the file gone: the record is dropped, not only hidden.
        val gone = File(folder.root, "gone")
        db.update(DownObject(null, "http://a/3", gone.path, 10, 100))
        assertNull(db.getDownObject("http://a/3"))
        gone.createNewFile()
        assertNull(db.getDownObject("http://a/3"))

        // Nothing read: the record stands without its file.
        db.update(DownObject(null, "http://a/4", File(folder.root, "none").path, 0, 100))
        // With readBytes 0 there is nothing to go on from, so the missing file doesn't matter; the
        // failed-download case in UpgradeDownloadTest relies on this.
        assertNotNull(db.getDownObject("http://a/4"))
    }

    @Test
    fun newInstancesOpenNoFurtherDatabase() {
        val app = RuntimeEnvironment.getApplication()
        DownObjectDB(app)
        // Counted after the first instance, so the database it opens isn't in the count; the three
        // later ones must add none and still answer lookups.
        val open = SQLiteDebug.getDatabaseInfo().dbStats.size
        val others = List(3) { DownObjectDB(app) }
        assertEquals(open, SQLiteDebug.getDatabaseInfo().dbStats.size)
        assertNull(others.last().getDownObject("http://a/5"))
    }
}
