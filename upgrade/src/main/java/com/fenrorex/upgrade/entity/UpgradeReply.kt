package com.fenrorex.upgrade.entity

/**
 * Upgrade reply data; url, md5 and version strings can be null, so check before use.
 * All fields are mutable, so equality and hashCode change whenever any field is reassigned.
 */
data class UpgradeReply(
        var firmwareType: Int,  //  0  表示app  1 DSP 2 MCU 3 BT 4 表示叭哆兔  5表示Bomi
        var forces: Int,  //  1 表示强制  0 提示升级
        var packageSize: Long,
        var versionName: String?,  // 即程序显示的版本  6.0
        var versionCode: String?,  //  600
        var url: String?,

        var md5: String?,
        var description: String?,
        var packageDifference: Int // 0,完整的，1 表示不完整的
)
