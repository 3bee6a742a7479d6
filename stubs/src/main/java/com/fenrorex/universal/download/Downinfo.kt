// Stand-in for the maker's download task, which can't be had here: readBytes and totalBytes are
// kept current by Download.
package com.fenrorex.universal.download

data class Downinfo(
        val id: Long,
        val url: String,
        val savePath: String?,
        @Volatile var readBytes: Long,
        @Volatile var totalBytes: Long,
        val listener: DownloadListener
)
