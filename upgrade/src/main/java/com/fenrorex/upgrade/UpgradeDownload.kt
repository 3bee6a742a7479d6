/*
 * Downloads one upgrade package into packetPath plus "_temp" and keeps its progress in a
 * DownObjectDB record keyed by url, so a stopped or failed download can go on later. On completion
 * it checks the MD5 and renames the file to packetPath. startDownload builds a Downinfo once, from
 * the saved record or fresh, and hands it to the Download engine. The engine reports through
 * downListener: a stop or an error saves the position, while completion runs renameFile, tells
 * callback the result and then deletes the record.
 */
package com.fenrorex.upgrade

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Error
import com.fenrorex.universal.download.Downinfo
import com.fenrorex.universal.download.Download
import com.fenrorex.universal.download.DownloadListener
import com.fenrorex.upgrade.entity.DownObject
import java.io.File
import java.security.MessageDigest

/**
 * 下载与下载管理
 */
class UpgradeDownload(context: Context, private val url: String, private val upgradeInfo: UpgradeInfo) {
    private val downloader: Download = Download.build()
    /**
     * Null until the first startDownload and then kept, so stopDownload before a start does
     * nothing, and resumeDownload hands the stopped object back to the engine instead of reading
     * the record again.
     */
    private var downinfo: Downinfo? = null

    private val downObjectDB = DownObjectDB(context)

    private val tempSuffix = "_temp"

    /**
     * Read at each event, so a callback swapped between a stop and a resume gets the later events;
     * with none set, errors, results and progress go nowhere.
     */
    var callback: Callback? = null

    private val downListener = object : DownloadListener {
        override fun onStarted(id: Long) {
            Logger.d("Download, started")
        }

        override fun onStoped(id: Long) {
            Logger.d("Download, paused")
            saveProgress()
        }

        override fun onNext(id: Long, info: Downinfo) {
            Logger.d("Download, onNext: $info")
        }

        override fun onProgress(id: Long, readBytes: Long, totalBytes: Long) {
            callback?.onProgress(readBytes, totalBytes)
        }

        override fun onError(id: Long, e: Throwable) {
            Logger.e("Download, exception", e)
            Logger.d("readBytes = ${downinfo?.readBytes}, totalBytes = ${downinfo?.totalBytes}")
            callback?.onError(Error.ERR_UPGRADE_DOWNLOAD_EXCEPTION)
            saveProgress()
        }

        override fun onCompleted(id: Long) {
            Logger.d("Download, completed")
            val errCode = renameFile()
            if (errCode != 0) {
                callback?.onError(errCode)
            } else {
                callback?.onCompleted(upgradeInfo)
            }
            // Runs after the callback whatever renameFile returned, so after an MD5 or rename
            // failure the next attempt finds no record and starts a fresh temp file from zero.
            removeDownObject()
        }
    }

    /**
     * Writes a record with no id from the live Downinfo; DownObjectDB.update has to replace the
     * url's existing row rather than add one, as DownObjectDBTest checks.
     */
    private fun saveProgress() {
        if (null != downinfo) {
            val downObject = DownObject()
            downObject.url = downinfo!!.url
            downObject.filePath = downinfo!!.savePath
            downObject.readBytes = downinfo!!.readBytes
            downObject.totalBytes = downinfo!!.totalBytes
            downObjectDB.update(downObject)
        }
    }

    private fun removeDownObject() {
        downObjectDB.delete(url)
    }

    // Moves the finished temp file to the packet path; returns 0 on success, else an error code
    private fun renameFile(): Int {
        // Starts as the failure code, so a missing Downinfo or temp file also ends in
        // ERR_UPGRADE_SAVE_FILE; only a successful rename sets 0.
        var errCode = Error.ERR_UPGRADE_SAVE_FILE
        Logger.d("Download, renameFile  start: downinfo=$downinfo")
        Logger.d("Download, renameFile  start: upgradeInfo=$upgradeInfo")
        if (null != downinfo) {
            Logger.d("Download, renameFile  downinfo !=null")
            val filename = downinfo!!.savePath
            val file = File(filename)
            if (file.exists()) {
                Logger.d("Download, renameFile  file exists")
                if (!md5Matches(file, upgradeInfo.md5)) {
                    Logger.d("Download, renameFile  md5 mismatch")
                    file.delete()
                    return errCode
                }
                val upgradeFile= File(upgradeInfo.packetPath)
                if (file.renameTo(upgradeFile)) {
                    errCode = 0
                    Logger.d("Download, renameFile  success")
                } else {
                    Logger.d("Download, renameFile  failed")
                }
            }
        }
        return errCode
    }

    private fun md5Matches(file: File, expected: String?): Boolean {
        // With no MD5 from the server (null, empty or blank), the file is accepted unchecked.
        if (expected == null || expected.isBlank()) {
            return true
        }
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            // Two lowercase hex digits per byte, e.g. 10 gives 0a and -1 gives ff, so 32
            // characters, compared with the trimmed server value ignoring case.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            actual.equals(expected.trim(), ignoreCase = true)
        } catch (e: Exception) {
            Logger.e("Download, md5 exception", e)
            false
        }
    }

    private fun createDowninfo(): Downinfo? {
        var downinfo: Downinfo? = null
        val downObject = downObjectDB.getDownObject(url)
        if (null != downObject) {
            Logger.i("download object = $downObject")
            downinfo = Downinfo(System.currentTimeMillis(), url, downObject.filePath, downObject.readBytes, downObject.totalBytes, listener = downListener)
        } else {
            val filePath = upgradeInfo.packetPath + tempSuffix
            val f = File(filePath)
            // Without a record there is no known position, so a leftover temp file is removed and
            // the download starts at 0 bytes.
            if (f.exists()) {
                f.delete()
            }
            Logger.i("download url = $url, filePath = $filePath")
            downinfo = Downinfo(System.currentTimeMillis(), url, filePath, 0, 0, listener = downListener)
        }
        return downinfo
    }

    fun startDownload(): Boolean {
        if (null == downinfo) {
            downinfo = createDowninfo()
        }
        val isStarted = (null != downinfo)
        if (isStarted) {
            downloader.start(downinfo!!)
        }
        return isStarted
    }

    fun stopDownload() {
        if (null != downinfo) {
            downloader.stop(downinfo!!)
        }
    }

    fun resumeDownload(): Boolean {
        return startDownload()
    }

    interface Callback {
        fun onError(errCode: Int)
        fun onCompleted(upgradeInfo: UpgradeInfo)
        fun onProgress(readBytes: Long, totalBytes: Long)
    }
}
