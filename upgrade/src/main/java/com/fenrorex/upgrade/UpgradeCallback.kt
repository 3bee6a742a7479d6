/*
 * Contract for reporting an upgrade check's outcome: an available update, no update, an error
 * code, download progress or the server reply.
 */
package com.fenrorex.upgrade

import com.fenrorex.upgrade.entity.UpgradeReply

interface UpgradeCallback {

    fun onUpdateable(info: UpgradeInfo)

    fun onNoUpdate()

    fun onError(code: Int)

    fun onInterceptDownload(reply: UpgradeReply): Boolean

    fun onDownload(progressByte: Long, totalByte: Long)

    fun onServerReply(reply: UpgradeReply?)

}
