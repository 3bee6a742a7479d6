/*
 * Retrofit service that posts a BaseMsg-wrapped UpgradeReq and emits the BaseReply-wrapped
 * UpgradeReply through an RxJava Observable.
 */
package com.fenrorex.upgrade

import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.upgrade.entity.UpgradeReply
import com.fenrorex.upgrade.entity.UpgradeReq

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

interface UpgradeInterface {

    /**
     * The leading slash makes Retrofit resolve this path from the base URL's host, ignoring any
     * path in it.
     */
    @POST("/mono-biz-app/update/getVersion")
    fun checkUpgrade(@Body body: BaseMsg<UpgradeReq>): Observable<BaseReply<UpgradeReply>>

}
