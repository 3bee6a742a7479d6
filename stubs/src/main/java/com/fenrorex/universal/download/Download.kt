// Stand-in for the maker's downloader, which can't be had here: an HTTP download on a background
// thread into savePath, going on from readBytes with a Range request, stopped at the next chunk.
package com.fenrorex.universal.download

import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class Download private constructor() {
    // The stop flag of each running download, by Downinfo id
    private val running = ConcurrentHashMap<Long, AtomicBoolean>()

    companion object {
        fun build() = Download()
    }

    fun start(info: Downinfo) {
        val stop = AtomicBoolean()
        if (running.putIfAbsent(info.id, stop) == null) {
            thread(isDaemon = true) { transfer(info, stop) }
        }
    }

    fun stop(info: Downinfo) {
        running[info.id]?.set(true)
    }

    private fun transfer(info: Downinfo, stop: AtomicBoolean) {
        val listener = info.listener
        listener.onStarted(info.id)
        val finished = try {
            copy(info, stop)
        } catch (e: Exception) {
            running.remove(info.id)
            listener.onError(info.id, e)
            return
        }
        running.remove(info.id)
        if (finished) listener.onCompleted(info.id) else listener.onStoped(info.id)
    }

    // Returns true when the whole file is read, false when stopped before
    private fun copy(info: Downinfo, stop: AtomicBoolean): Boolean {
        val connection = URL(info.url).openConnection() as HttpURLConnection
        if (info.readBytes > 0) {
            connection.setRequestProperty("Range", "bytes=${info.readBytes}-")
        }
        val code = connection.responseCode
        if (code >= 400) {
            throw IOException("HTTP $code for ${info.url}")
        }
        val append = code == HttpURLConnection.HTTP_PARTIAL
        if (!append) {
            info.readBytes = 0
        }
        info.totalBytes = info.readBytes + connection.contentLengthLong
        info.listener.onNext(info.id, info)
        connection.inputStream.use { input ->
            FileOutputStream(info.savePath, append).use { output ->
                val buffer = ByteArray(8192)
                var read = 0
                while (read != -1 && !stop.get()) {
                    read = input.read(buffer)
                    if (read > 0) {
                        output.write(buffer, 0, read)
                        info.readBytes += read
                        info.listener.onProgress(info.id, info.readBytes, info.totalBytes)
                    }
                }
                return read == -1
            }
        }
    }
}
