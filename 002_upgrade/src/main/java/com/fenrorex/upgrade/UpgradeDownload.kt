package com.fenrorex.upgrade

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Error
import com.fenrorex.universal.download.Downinfo
import com.fenrorex.universal.download.Download
import com.fenrorex.universal.download.DownloadListener
import com.fenrorex.upgrade.entity.DownObject

import java.io.File
import java.io.IOException
import java.security.MessageDigest

internal class UpgradeDownload(context: Context, private val url: String, private val upgradeInfo: UpgradeInfo) {

    interface Callback {
        fun onError(code: Int)
        fun onProgress(readBytes: Long, totalBytes: Long)
        fun onCompleted(upgradeInfo: UpgradeInfo)
    }

    var callback: Callback? = null

    private val tempSuffix = "_temp"

    private val download = Download.build()
    private val downObjectDB = DownObjectDB(context)
    private var downinfo: Downinfo? = null

    private val downListener: DownloadListener = object : DownloadListener {
        override fun onNext(id: Long, info: Downinfo) {
            Logger.d("Download, onNext: ${info}")
        }

        override fun onProgress(id: Long, readBytes: Long, totalBytes: Long) {
            callback?.onProgress(readBytes, totalBytes)
        }

        override fun onStarted(id: Long) {
            Logger.d("Download, started")
        }

        override fun onStoped(id: Long) {
            Logger.d("Download, paused")
            saveDownObject()
        }

        override fun onError(id: Long, e: Throwable) {
            Logger.e("Download, exception", e)
            Logger.d("readBytes = ${downinfo?.readBytes}, totalBytes = ${downinfo?.totalBytes}")
            callback?.onError(Error.ERR_UPGRADE_DOWNLOAD_EXCEPTION)
            saveDownObject()
        }

        override fun onCompleted(id: Long) {
            Logger.d("Download, completed")
            val result = moveDownloadedFile()
            when (result) {
                0 -> callback?.onCompleted(upgradeInfo)
                else -> callback?.onError(result)
            }
            deleteDownObject()
        }
    }

    private fun createDowninfo(): Downinfo {
        val downObject = downObjectDB.getDownObject(url)
        var downinfo: Downinfo
        if (downObject != null) {
            Logger.i("download object = $downObject")
            downinfo = Downinfo(System.currentTimeMillis(), url, downObject.filePath,
                    downObject.readBytes, downObject.totalBytes, downListener = downListener)
        } else {
            val filePath = "${upgradeInfo.packetPath}${tempSuffix}"
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
            Logger.i("download url = $url, filePath = $filePath")
            downinfo = Downinfo(System.currentTimeMillis(), url, filePath, 0, 0,
                    downListener = downListener)
        }
        return downinfo
    }

    fun startDownload(): Boolean {
        if (null == downinfo) {
            downinfo = createDowninfo()
        }
        if (null != downinfo) {
            download.start(downinfo!!)
            return true
        }
        return false
    }

    fun stopDownload() {
        if (null != downinfo) download.stop(downinfo!!)
    }

    fun resumeDownload(): Boolean {
        return startDownload()
    }

    private fun saveDownObject() {
        if (null != downinfo) {
            val downObject = DownObject()
            downObject.url = downinfo!!.url
            downObject.filePath = downinfo!!.savePath
            downObject.readBytes = downinfo!!.readBytes
            downObject.totalBytes = downinfo!!.totalBytes
            downObjectDB.update(downObject)
        }
    }

    private fun deleteDownObject() {
        downObjectDB.delete(url)
    }

    // Moves the finished temp file to the packet path; returns 0 on success, else an error code
    private fun moveDownloadedFile(): Int {
        var result = Error.ERR_UPGRADE_SAVE_FILE
        if (null != downinfo) {
            val tempFile = File(downinfo!!.savePath)
            if (tempFile.exists()) {
                if (md5Matches(tempFile)) {
                    val file = File(upgradeInfo.packetPath)
                    if (tempFile.renameTo(file)) {
                        result = 0
                    }
                } else {
                    Logger.e("Download, md5 mismatch")
                    tempFile.delete()
                }
            }
        }
        return result
    }

    private fun md5Matches(file: File): Boolean {
        val expected = upgradeInfo.md5 ?: return true
        if (expected.isBlank()) return true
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
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            actual.equals(expected.trim(), ignoreCase = true)
        } catch (e: IOException) {
            Logger.e("Download, md5 read failed", e)
            false
        }
    }

}
