package com.fenrorex.upgrade.entity

/**
 * @Description: 更新请求体
 * @Notes: 更新请求体
 * customPath defaults to an empty string, but callers can still pass null explicitly.
 */
data class UpgradeReq(
        val uniqueIdentification: Int,   //ota升级类型编号，0.耳机，1.耳塞，2.终端
        val uniqueNumber: String,     //唯一编号  耳机：compositeSoundNumber+“$”+bluetoothAddr+“$”+deviceNumber 终端：productMac
        val productModel: String,      //产品型号 产品FIA43处理后的值   耳机：响应指令FIA43返回的值+耳机产品编号
        var versionName: String?,    //当前耳机固件包的整包版本号  (响应指令==FIA04)
        var firmwareVersion: String?    //当前耳机固件的版本号(响应指令==FIA04)
        ,var from: Int,var customPath: String? ="")
