package com.fenrorex.upgrade.entity

/**
 * customPath defaults to an empty string, but callers can still pass null explicitly.
 */
data class UpgradeReq(
    val uniqueIdentification: Int
    ,val uniqueNumber:String
    , val productModel: String
    ,var versionName: String?
    , var firmwareVersion: String?
,var from: Int,var customPath: String? ="")
