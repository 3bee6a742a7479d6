/*
 * Drives UpgradeManager through four paths: download, no update, intercept and error, each against
 * an UpdateServer serving a temporary folder that holds two FIA43 packages. Before each test a
 * fresh folder, server and manager are built, and the server is stopped afterward. Each test calls
 * check, which starts checkUpgrade with the shared Recorder and waits on its latch. Recorder
 * stores each callback's argument in volatile fields, so the test thread sees values written on
 * whatever thread delivers the callbacks.
 */
package com.fenrorex.upgrade

import com.fenrorex.universal.common.Error
import com.fenrorex.upgrade.entity.UpgradeReply
import com.fenrorex.upgrade.entity.UpgradeReq
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpgradeManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Seed 5 makes the 100,000 bytes the same on every run, so the downloaded file can be compared
     * byte for byte.
     */
    private val packageBytes = Random(5).nextBytes(100_000)
    private lateinit var server: UpdateServer
    private lateinit var manager: UpgradeManager
    private val recorder = Recorder()

    @Before
    fun setUp() {
        val packages = folder.newFolder("packages")
        // The 6.0 package is ten zero bytes. Only the 6.1 package's content is checked.
        File(packages, "FIA43_6.0.apk").writeBytes(ByteArray(10))
        File(packages, "FIA43_6.1.apk").writeBytes(packageBytes)
        server = UpdateServer(packages)
        manager = UpgradeManager(RuntimeEnvironment.getApplication(), server.url)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun check(versionName: String) {
        manager.checkUpgrade(UpgradeReq(0, "test", "FIA43", versionName, null, 0), recorder)
        // Fails the test if no callback releases the latch within ten seconds. The latch can be
        // released by onUpdateable, onNoUpdate, onError, or an intercepting onInterceptDownload.
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun newerPackageIsDownloadedAndHandedToOnUpdateable() {
        check("6.0")

        val info = recorder.updateable!!
        assertEquals("6.1", recorder.reply!!.versionName)
        assertEquals("6.1", info.versionName)
        // The finished package is expected in the app's files directory under the same name it has
        // on the server.
        assertEquals(File(RuntimeEnvironment.getApplication().filesDir, "FIA43_6.1.apk").path, info.packetPath)
        // downloaded keeps only the last progress value, so this holds only if the final
        // onDownload reported every byte.
        assertEquals(packageBytes.size.toLong(), recorder.downloaded)
        assertArrayEquals(packageBytes, File(info.packetPath).readBytes())
    }

    @Test
    fun currentVersionGetsOnNoUpdate() {
        check("6.1")

        assertTrue(recorder.noUpdate)
        // reply stays null here, either because onServerReply is not called or because it is
        // called with null.
        assertNull(recorder.reply)
    }

    @Test
    fun interceptedReplyDownloadsNothing() {
        recorder.intercept = true
        check("6.0")

        // The latch opens inside onInterceptDownload, before the manager acts on the returned
        // true. The pause gives any download that would follow time to begin before the checks
        // below.
        Thread.sleep(500)
        assertNotNull(recorder.reply)
        assertEquals(0L, recorder.downloaded)
        // A file with the _temp suffix in the files directory would mean a download had started
        // despite the intercept.
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "FIA43_6.1.apk_temp").exists())
    }

    @Test
    fun unreachableServerGetsOnError() {
        // Stopping the server before the check makes the request fail, which should lead to
        // onError.
        server.stop()
        check("6.0")

        assertEquals(Error.ERR_UPGRADE_CHECK, recorder.errCode)
    }

    class Recorder : UpgradeCallback {
        val done = CountDownLatch(1)
        /**
         * Not volatile, since the test sets it before check starts the request.
         */
        var intercept = false
        @Volatile
        var reply: UpgradeReply? = null
        @Volatile
        var updateable: UpgradeInfo? = null
        @Volatile
        var noUpdate = false
        @Volatile
        var errCode = 0
        @Volatile
        var downloaded = 0L

        override fun onServerReply(reply: UpgradeReply?) {
            this.reply = reply
        }

        override fun onInterceptDownload(reply: UpgradeReply): Boolean {
            // Counts down only when intercepting, because in that case the test waits for this
            // call rather than for onUpdateable.
            if (intercept) done.countDown()
            return intercept
        }

        override fun onDownload(progressByte: Long, totalByte: Long) {
            downloaded = progressByte
        }

        override fun onUpdateable(info: UpgradeInfo) {
            updateable = info
            done.countDown()
        }

        override fun onNoUpdate() {
            noUpdate = true
            done.countDown()
        }

        override fun onError(code: Int) {
            errCode = code
            done.countDown()
        }
    }
}
