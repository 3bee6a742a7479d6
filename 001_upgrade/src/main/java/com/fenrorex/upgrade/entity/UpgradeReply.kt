package com.fenrorex.upgrade.entity

/**
 * All fields are mutable, so equality and hashCode change whenever any field is reassigned.
 */
data class UpgradeReply(var firmwareType: Int
,var forces: Int
,var packageSize: Long
,var versionName: String?
, var versionCode: String?
, var url: String?
 , var md5: String?
, var description: String?
, var packageDifference: Int)
