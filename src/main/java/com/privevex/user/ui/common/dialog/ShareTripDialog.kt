/*
 * A bottom dialog shares the current trip to WeChat or QQ. Tapping a platform asks the server for
 * a share link for the order in the "id" argument, and the "type" argument chooses which endpoint
 * is called. ShareSubscriber takes the returned string as the link. It builds a title from the app
 * name and the driver's name, and content from the order's state, then hands all three to
 * ShareUtils. When sharing finishes, fails or is cancelled, the dialog dismisses itself.
 */
package com.privevex.user.ui.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonPrimitive
import com.privevex.user.models.Order
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.replace_car.net.OrderApi
import com.privevex.user.ui.taxi.api.TC_Api
import com.share.utils.ShareUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.yqtravel.user.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShareTripDialog : BaseDialogFragment<String>() {
    /**
     * The order id sent as the orderId query parameter. It falls back to an empty string when
     * there are no arguments or no "id" key.
     */
    private val id: String by lazy {

        arguments?.getString("id") ?: ""

    }

    /**
     * Read on first use inside ShareSubscriber.onSuccess, so the "data" argument must hold an
     * Order by the time a link comes back.
     */
    private val order: Order by lazy {

        arguments?.getSerializable("data") as Order

    }

    private val type: Int by lazy {

        // Selects the share endpoint in shareVia and defaults to 0 when absent.
        arguments?.getInt("type", 0) ?: 0

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //使得点击对话框外部消失对话框
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FrameLayout>(R.id.fl_wechat).setOnClickListener { _ ->
            shareVia(SHARE_MEDIA.WEIXIN)
        }
        view.findViewById<FrameLayout>(R.id.fl_qq).setOnClickListener { _ ->
            shareVia(SHARE_MEDIA.QQ)
        }

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { _ ->
            dismiss()
        }


    }

    private fun shareVia(platform: SHARE_MEDIA) {
        showLoadingDialog()
        // the share link depends on the kind of trip
        val url = when (type) {

            // Type 1 uses TC_Api, 0 uses ApiUrls, and any other value uses OrderApi.
            1 -> TC_Api.shareOrderUrl
            0 -> ApiUrls.shareOrderUrl
            else -> OrderApi.SHARE_ORDER_URL
        }

        // The dialog is passed both as the BaseView the subscriber reports to and as the dialog it
        // reads the order and activity from. The chosen platform travels along so the share goes
        // where the user tapped.
        ApiUrls.apiService.get("$url?orderId=$id").applySchedulers()
                .subscribe(ShareSubscriber(true, this, this, this@ShareTripDialog, platform))
    }

    /**
     * The class is nested, not inner, so it reaches the dialog only through its dialog parameter.
     * handleError decides whether errors are toasted.
     */
    private class ShareSubscriber(private val handleError: Boolean, private val baseView: BaseView, view: BaseView, private val dialog: ShareTripDialog, private val platform: SHARE_MEDIA) : RespSubscriber<JsonPrimitive>(view) {

        override fun onSuccess(data: JsonPrimitive?, msg: String?) {
            (data as JsonPrimitive?)?.let { primitive ->
                val url = primitive.asString
                val shareContent = dialog.order.stateStr()
                val shareTitle = "我正在使用${dialog.context?.getString(R.string.app_name)},司机为${dialog.order.driverInfo?.driverName}"

                ShareUtils.share(dialog.activity, platform, shareTitle, shareContent, url, object : UMShareListener {
                    override fun onStart(share_media: SHARE_MEDIA?) {
                    }

                    // Result, error and cancel all close the dialog, while onStart does nothing.
                    override fun onResult(share_media: SHARE_MEDIA?) {
                        dialog.dismiss()
                    }

                    override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
                        dialog.dismiss()
                    }

                    override fun onCancel(share_media: SHARE_MEDIA?) {
                        dialog.dismiss()
                    }
                })
            }
        }

        /**
         * True here, as shareVia passes true.
         */
        override fun showToast(): Boolean {
            return handleError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


}
