/*
 * Starts WeChat and Alipay payments and reports Alipay outcomes to registered listeners. WeChat
 * payment needs initWeChatPay to store the shared IWXAPI first; weChatPay only hands a signed
 * PayReq to WeChat, and its result does not come back through this object. Alipay payment runs the
 * blocking PayTask call on an IO scheduler. The result map then goes to a subscriber that shows a
 * toast and, on success, notifies every entry in payListeners.
 */
package com.privevex.user.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.view.BaseView
import com.alipay.sdk.app.PayTask
import com.privevex.user.pay.PayListener
import com.privevex.user.models.PayInfo
import com.privevex.user.models.PayResult
import com.privevex.user.net.HttpSubscriber
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Flowable
import io.reactivex.functions.Function

object PayUtil {

    val instance: PayUtil
        get() = this

    /**
     * Null until initWeChatPay runs and again after unregisterApp, which is why the WeChat methods
     * check it first.
     */
    var iwxapi: IWXAPI? = null

    val SDK_PAY_FLAG = 1

    /**
     * Accepts null and duplicate entries; a listener added twice is called twice and is removed
     * one entry at a time.
     */
    val payListeners = ArrayList<PayListener?>()

    /**
     * Calling this again replaces the stored instance without detaching the previous one.
     */
    fun initWeChatPay(context: Context, appId: String): IWXAPI {

        iwxapi = WXAPIFactory.createWXAPI(context, null)
        iwxapi!!.registerApp(appId)

        return iwxapi!!
    }

    fun unregisterApp() {
        if (iwxapi != null) {
            iwxapi!!.unregisterApp()
            iwxapi!!.detach()
            iwxapi = null
        }
    }

    /**
     * Returns false when WeChat is not initialised, because the thrown exception is caught below,
     * and when the installed WeChat API level is below PAY_SUPPORTED_SDK_INT.
     */
    fun checkSupportWeChat(context: Context): Boolean {
        try {
            if (iwxapi != null) {
                return iwxapi!!.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
            } else {
                throw Exception("please init first")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun checkAliPayState(context: Context): Boolean {
        return true
    }

    /**
     * Each PayReq field is copied from the server-issued PayInfo; if iwxapi is null, nothing is
     * sent and the exception is only printed.
     */
    fun weChatPay(payInfo: PayInfo) {
        try {
            if (iwxapi != null) {
                val req = PayReq()
                req.appId = payInfo.appId
                req.partnerId = payInfo.partnerId
                req.prepayId = payInfo.prepayId
                req.nonceStr = payInfo.nonceStr
                req.timeStamp = payInfo.timeStamp
                req.packageValue = payInfo.packageString
                req.sign = payInfo.sign
                iwxapi!!.sendReq(req)
            } else {
                throw Exception("please init first")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun aliPay(context: Context, payInfo: String) {
        // A non-BaseActivity context returns silently, because the same object must serve as the
        // Activity for PayTask and as the BaseView for the subscriber.
        if (context !is BaseActivity) {
            return
        }
        val flowable = Flowable.just(payInfo)
        // payV2 blocks, so flatMap runs it on the IO scheduler.
        val resultFlowable = flowable.ioScheduler().flatMap(AliPayFunction(context, payInfo))
        resultFlowable.defaultScheduler().subscribe(AliPayResultSubscriber(context, context))
    }

    fun addPayListener(listener: PayListener?) {
        payListeners.add(listener)

    }

    fun removePayListener(listener: PayListener?) {
        payListeners.remove(listener)
    }

    private class AliPayFunction(private val context: Context, private val payInfo: String) : Function<String, Flowable<MutableMap<String, String>>> {
        override fun apply(t: String): Flowable<MutableMap<String, String>> {
            return payAndFetchResult(t)
        }

        private fun payAndFetchResult(it: String): Flowable<MutableMap<String, String>> {

            // This cast holds only because aliPay constructs this class with a BaseActivity.
            val aliPay = PayTask(context as Activity)
            val result = aliPay.payV2(payInfo, true)

            return Flowable.just(result)
        }
    }

    private class AliPayResultSubscriber(private val context: Context, view: BaseView) : HttpSubscriber<Map<String, String>>(view) {
        override fun onNext(t: Map<String, String>) {
            handleResult(t)
        }

        // Alipay status codes: 9000 success, 8000 pending confirmation, 6001 cancelled, anything else failed
        private fun handleResult(t: Map<String, String>) {
            val payResult = PayResult(t)
            val resultStatus = payResult.resultStatus

            if (TextUtils.equals(resultStatus, "9000")) {
                Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show()

                // Iterating over a copy lets a listener call removePayListener inside onPaySuccess
                // without breaking the loop.
                val payListenersCopy = ArrayList(PayUtil.payListeners)
                for (payListener in payListenersCopy) {
                    payListener?.onPaySuccess()
                }
            } else if (TextUtils.equals(resultStatus, "8000")) {
                Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.equals(resultStatus, "6001")) {
                Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
