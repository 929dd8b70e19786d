/*
 * Receives WeChat's pay response through PayUtil.iwxapi. On success it notifies PayUtil's pay
 * listeners, otherwise it toasts cancel or failure, and it finishes after every response it
 * handles.
 */
package com.privevex.user.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.privevex.user.utils.PayUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** WeChat hands its pay result to this screen; a paid result tells PayUtil's pay listeners. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the intent is not a WeChat callback or no api is set, the screen closes at once.
        if (PayUtil.iwxapi?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest callback before it is handled.
        setIntent(intent)
        PayUtil.iwxapi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The listeners are copied first, so a listener that removes itself inside
            // onPaySuccess does not disturb the iteration.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) ArrayList(PayUtil.payListeners).forEach { it?.onPaySuccess() }
            else Toast.makeText(this, if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) "支付取消" else "支付失败", Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
