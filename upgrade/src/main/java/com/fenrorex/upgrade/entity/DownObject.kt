package com.fenrorex.upgrade.entity

/**
 * A download record of the "downinfo" database: the URL, its temp file and how far it has come.
 */
data class DownObject(
        var id: Long? = null,
        var url: String? = null,
        var filePath: String? = null,
        var readBytes: Long = 0,
        var totalBytes: Long = 0
)
