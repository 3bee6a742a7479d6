/*
 * Sends an UpgradeReq through a Retrofit interface using Gson and RxJava 2. When the reply has
 * data and the caller doesn't intercept it, an UpgradeDownload is started whose events are passed
 * on to the same UpgradeCallback. The newest UpgradeDownload is kept for stopDownload and
 * resumeDownload.
 */
package com.fenrorex.upgrade

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Error
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.upgrade.entity.UpgradeReply
import com.fenrorex.upgrade.entity.UpgradeReq
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/**
 * Asks the update server at baseUrl for a newer package and downloads it into the app's files folder.
 */
class UpgradeManager(private val context: Context, baseUrl: String) {
    private val upgradeInterface = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(UpgradeInterface::class.java)

    private var upgradeDownload: UpgradeDownload? = null

    fun checkUpgrade(req: UpgradeReq, callback: UpgradeCallback) {
        // Subscribed on an RxJava io thread with no observeOn, so the UpgradeCallback methods in
        // these lambdas and the download's start run on that thread, not the main thread.
        upgradeInterface.checkUpgrade(BaseMsg(req))
                .subscribeOn(Schedulers.io())
                .subscribe({ baseReply ->
                    val reply = baseReply.data
                    // Told of every reply, even with null data; only data decides what follows,
                    // since the reply's code and message aren't read. onInterceptDownload
                    // returning true leaves the download to the caller.
                    callback.onServerReply(reply)
                    if (reply == null) {
                        callback.onNoUpdate()
                    } else if (!callback.onInterceptDownload(reply)) {
                        download(reply, callback)
                    }
                }, { e ->
                    Logger.e("Upgrade, check failed", e)
                    callback.onError(Error.ERR_UPGRADE_CHECK)
                })
    }

    private fun download(reply: UpgradeReply, callback: UpgradeCallback) {
        val url = reply.url!!
        // Named after the url's last path segment, e.g. .../FIA43_6.1.apk gives
        // filesDir/FIA43_6.1.apk; bytes go to that path plus _temp first.
        val packetPath = File(context.filesDir, url.substringAfterLast('/')).path
        val info = UpgradeInfo(reply.versionCode, reply.versionName, reply.description, packetPath,
                reply.forces == 1, reply.firmwareType, reply.md5)
        val download = UpgradeDownload(context, url, info)
        download.callback = object : UpgradeDownload.Callback {
            override fun onError(errCode: Int) = callback.onError(errCode)
            override fun onCompleted(upgradeInfo: UpgradeInfo) = callback.onUpdateable(upgradeInfo)
            override fun onProgress(readBytes: Long, totalBytes: Long) = callback.onDownload(readBytes, totalBytes)
        }
        // Kept before start so stopDownload can reach it; a later download replaces it, and stop
        // and resume then act only on the newest.
        upgradeDownload = download
        download.startDownload()
    }

    fun stopDownload() {
        upgradeDownload?.stopDownload()
    }

    fun resumeDownload(): Boolean {
        return upgradeDownload?.resumeDownload() ?: false
    }
}
