/*
 * Takes the fee response, stores postFee and fullMoney on the given activity, refreshes the shown
 * money, then shows loading and requests the trip list.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.net.RespSubscriber

class TripFeeSubscriber(
    private val handleError: Boolean,
    view: BaseView?,
    baseView: BaseView?,
    private val activity: InvoiceChooseTripActivity
) : RespSubscriber<JsonObject?>(baseView) {
    override fun onSuccess(jsonObject: JsonObject?, message: String?) {
        if (jsonObject != null) {
            InvoiceChooseTripActivity.setPostFee(
                activity,
                jsonObject.optDouble("postFee")
            )
            InvoiceChooseTripActivity.setFullMoney(
                activity,
                jsonObject.optDouble("fullMoney")
            )
        }
        // This and the next two steps run even when the body is null, so trips are still fetched.
        InvoiceChooseTripActivity.updateMoney(activity)
        activity.showLoading()
        InvoiceChooseTripActivity.getTrips(activity)
    }

    /**
     * The constructor's handleError flag is the whole answer here.
     */
    override fun showToast(): Boolean {
        return handleError
    }

    override fun onError(errorCode: Int, errorMsg: String) {
        super.onError(errorCode, errorMsg)
    }
}
