/*
 * Runs one upgrade check against an UpdateServer serving the folder named by the packages
 * property, with model and version also taken from system properties, and prints every callback as
 * it arrives. A one-count latch is released by whichever of onUpdateable, onNoUpdate or onError
 * comes first. The test then waits up to sixty seconds and stops the server.
 */
package com.fenrorex.upgrade

import com.fenrorex.upgrade.entity.UpgradeReply
import com.fenrorex.upgrade.entity.UpgradeReq
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.UpdateServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * An app's upgrade check against the stand-in update server, printing each callback as it comes.
 * Not run by the test command: README.md gives the command, with -Dpackages, -Dmodel and -Dversion.
 */
@RunWith(RobolectricTestRunner::class)
class UpgradeExample {
    @Test
    fun checkUpgrade() {
        val server = UpdateServer(File(System.getProperty("packages")))
        val done = CountDownLatch(1)
        val req = UpgradeReq(0, "example", System.getProperty("model"), System.getProperty("version"), null, 0)
        UpgradeManager(RuntimeEnvironment.getApplication(), server.url).checkUpgrade(req, object : UpgradeCallback {
            override fun onServerReply(reply: UpgradeReply?) = println("onServerReply: $reply")

            override fun onInterceptDownload(reply: UpgradeReply): Boolean {
                println("onInterceptDownload: downloading")
                // Returning false lets the manager go on to download the package, which is what
                // produces the onDownload lines.
                return false
            }

            override fun onDownload(progressByte: Long, totalByte: Long) = println("onDownload: $progressByte / $totalByte")

            override fun onUpdateable(info: UpgradeInfo) {
                println("onUpdateable: $info")
                done.countDown()
            }

            override fun onNoUpdate() {
                println("onNoUpdate")
                done.countDown()
            }

            override fun onError(code: Int) {
                println("onError: $code")
                done.countDown()
            }
        })
        // The await result is ignored, so a timeout still ends the run without failing, and the
        // server is stopped either way.
        done.await(60, TimeUnit.SECONDS)
        server.stop()
    }
}
