package com.fenrorex.upgrade

/**
 * 升级内容信息
 */
data class UpgradeInfo(
        var version: String?,
        var versionName: String?,
        var description: String?,
        var packetPath: String,
        var force: Boolean,
        var packetType: Int,
        var md5: String?
)
