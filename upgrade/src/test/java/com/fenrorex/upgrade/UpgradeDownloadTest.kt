/*
 * Runs UpgradeDownload end to end against a local UpdateServer holding one 200,000-byte package.
 * Each case is checked through a Recorder callback, the files at packetPath and packetPath_temp,
 * and the DownObjectDB record for the url. The cases are a whole download, an MD5 mismatch, a stop
 * and resume, a start from a saved record and partial file, and a missing package. Record changes
 * made after the callback is told are waited for with waitUntil.
 */
package com.fenrorex.upgrade

import com.fenrorex.universal.common.Error
import com.fenrorex.upgrade.entity.DownObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.UpdateServer
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpgradeDownloadTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Seeded, so each run serves the same bytes.
     */
    private val packageBytes = Random(7).nextBytes(200_000)
    private lateinit var server: UpdateServer
    private lateinit var url: String
    private lateinit var info: UpgradeInfo

    @Before
    fun setUp() {
        val packages = folder.newFolder("packages")
        File(packages, "FIA43_6.1.apk").writeBytes(packageBytes)
        // Port 0 lets the server take a free port; url names the one package in the folder.
        server = UpdateServer(packages)
        url = server.url + "FIA43_6.1.apk"
        val md5 = MessageDigest.getInstance("MD5").digest(packageBytes).joinToString("") { "%02x".format(it) }
        info = UpgradeInfo("61", "6.1", null, File(folder.root, "upgrade.apk").path, false, 0, md5)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun downloadChecksMd5AndMovesPackageToPacketPath() {
        val recorder = start(UpgradeDownload(RuntimeEnvironment.getApplication(), url, info))

        recorder.await()
        assertEquals(info, recorder.completed)
        assertEquals(packageBytes.size.toLong(), recorder.progress.last())
        assertArrayEquals(packageBytes, File(info.packetPath).readBytes())
        // The temp file was renamed to packetPath, not copied.
        assertFalse(File(info.packetPath + "_temp").exists())
    }

    @Test
    fun wrongMd5EndsInSaveFileErrorAndDropsTempFile() {
        info.md5 = "0".repeat(32)
        val recorder = start(UpgradeDownload(RuntimeEnvironment.getApplication(), url, info))

        recorder.await()
        // md5Matches fails, so renameFile deletes the temp file and returns before renaming,
        // leaving neither file.
        assertEquals(Error.ERR_UPGRADE_SAVE_FILE, recorder.errCode)
        assertFalse(File(info.packetPath + "_temp").exists())
        assertFalse(File(info.packetPath).exists())
    }

    @Test
    fun stoppedDownloadSavesProgressAndResumesToWholePackage() {
        val db = DownObjectDB(RuntimeEnvironment.getApplication())
        val download = UpgradeDownload(RuntimeEnvironment.getApplication(), url, info)
        download.callback = object : Recorder() {
            // Stops from inside the first progress event, so the download ends part way and
            // onStoped saves the position.
            override fun onProgress(readBytes: Long, totalBytes: Long) = download.stopDownload()
        }
        download.startDownload()
        waitUntil { db.getDownObject(url) != null }
        val saved = db.getDownObject(url)
        assertEquals(info.packetPath + "_temp", saved.filePath)
        assertEquals(packageBytes.size.toLong(), saved.totalBytes)
        assertTrue(saved.readBytes in 1 until packageBytes.size)

        val recorder = Recorder()
        download.callback = recorder
        // The same UpgradeDownload keeps its Downinfo, so this goes on from where the stop left
        // off.
        assertTrue(download.resumeDownload())
        recorder.await()
        assertArrayEquals(packageBytes, File(info.packetPath).readBytes())
        // removeDownObject runs after onCompleted, so the record can outlast await for a moment.
        waitUntil { db.getDownObject(url) == null }
    }

    @Test
    fun newDownloadResumesFromSavedRecordAndPartialFile() {
        val partial = 50_000
        val temp = File(info.packetPath + "_temp")
        temp.writeBytes(packageBytes.copyOf(partial))
        DownObjectDB(RuntimeEnvironment.getApplication())
                .update(DownObject(null, url, temp.path, partial.toLong(), packageBytes.size.toLong()))

        val recorder = start(UpgradeDownload(RuntimeEnvironment.getApplication(), url, info))

        recorder.await()
        // Progress counts on from readBytes, so a first value above 50,000 shows createDowninfo
        // took the saved record and kept the partial file.
        assertTrue(recorder.progress.first() > partial)
        assertArrayEquals(packageBytes, File(info.packetPath).readBytes())
    }

    @Test
    fun failedDownloadEndsInDownloadErrorAndSavesProgress() {
        val missing = server.url + "FIA43_9.9.apk"
        val recorder = start(UpgradeDownload(RuntimeEnvironment.getApplication(), missing, info))

        recorder.await()
        assertEquals(Error.ERR_UPGRADE_DOWNLOAD_EXCEPTION, recorder.errCode)
        val db = DownObjectDB(RuntimeEnvironment.getApplication())
        // The server answers 404. saveProgress runs after onError, hence the wait. The record with
        // readBytes 0 is found even without its file, as DownObjectDBTest shows.
        waitUntil { db.getDownObject(missing) != null }
    }

    private fun start(download: UpgradeDownload): Recorder {
        val recorder = Recorder()
        // Set before starting so no early event finds a null callback.
        download.callback = recorder
        assertTrue(download.startDownload())
        return recorder
    }

    open class Recorder : UpgradeDownload.Callback {
        /**
         * Released by the first onError or onCompleted. The fields are written on the thread that
         * delivers events and read here after await, hence the concurrent list and volatile
         * fields.
         */
        private val done = CountDownLatch(1)
        val progress = CopyOnWriteArrayList<Long>()
        @Volatile
        var errCode = 0
        @Volatile
        var completed: UpgradeInfo? = null

        override fun onError(errCode: Int) {
            this.errCode = errCode
            done.countDown()
        }

        override fun onCompleted(upgradeInfo: UpgradeInfo) {
            completed = upgradeInfo
            done.countDown()
        }

        override fun onProgress(readBytes: Long, totalBytes: Long) {
            progress.add(readBytes)
        }

        fun await() = assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    companion object {
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            // Polls every 20 ms and fails once 10 seconds pass without the condition holding.
            while (!condition()) {
                assertTrue(System.currentTimeMillis() < end)
                Thread.sleep(20)
            }
        }
    }
}
