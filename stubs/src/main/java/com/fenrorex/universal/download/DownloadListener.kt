// Stand-in for the maker's download listener, which can't be had here.
package com.fenrorex.universal.download

interface DownloadListener {
    fun onStarted(id: Long)
    fun onStoped(id: Long)
    fun onNext(id: Long, info: Downinfo)
    fun onProgress(id: Long, readBytes: Long, totalBytes: Long)
    fun onError(id: Long, e: Throwable)
    fun onCompleted(id: Long)
}
