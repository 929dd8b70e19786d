/*
 * Shows a bottom-anchored dialog asking the user to accept the user agreement and privacy policy,
 * and reports the choice through the inherited callback. It reports 1 after saving acceptance in
 * MMKV, and 0 on close or cancel. The two link rows open a web view at the base URL plus a path
 * held in fields. Those paths come from the application's cached settings when present; otherwise
 * a settings request runs, and its subscriber caches the result and fills the fields.
 */
package com.privevex.user.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.privevex.user.application.CApplication
import com.privevex.user.models.AppSetting
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_legal_provisions_privacy_policies.*
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class LegalProvisionsAndPrivacyPoliciesDialog : BaseDialogFragment<String>() {
    /**
     * Relative paths appended to ApiUrls.baseUrl; they stay empty until refreshData finds their
     * keys, so an early tap opens the bare base URL.
     */
    private var lawH5 = ""
    private var privacyPolicyH5 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after super.onActivityCreated, once the dialog window exists: full width, content
        // height.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        // With outside touches and back both disabled, only the four buttons close the dialog.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_legal_provisions_privacy_policies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_close.setOnClickListener {
            callback?.onResult(0, "")
            dismiss()
        }
        tv_cancel.setOnClickListener {
            callback?.onResult(0, "")
            dismiss()
        }
        tv_legal.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), WebViewActivity::class.java,
                arrayOf("url" to ApiUrls.baseUrl + lawH5, "title" to "用户协议"))
        }
        tv_privacy.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), WebViewActivity::class.java,
                arrayOf("url" to ApiUrls.baseUrl + privacyPolicyH5, "title" to "隐私政策"))
        }
        tv_ok.setOnClickListener {
            // Acceptance is saved under "privacyPolicies" before reporting 1.
            MMKV.defaultMMKV().encode("privacyPolicies", true)
            callback?.onResult(1, "")
            dismiss()
        }

        // 尝试使用缓存
        val app = activity?.application
        // An empty cached list counts as no cache and triggers a fresh request.
        if (app is CApplication && app.appSetting.isNotEmpty()) {
            refreshData(app.appSetting)
        } else {
            getData()
        }
    }

    private fun getData() {
        ApiUrls.apiService.post("more/queryAppSet")
            .applySchedulers()
            .subscribe(SettingsSubscriber(true, this, this, this))
    }

    private fun refreshData(data: ArrayList<AppSetting>?) {
        val list = data ?: return
        list.toList().forEach {
            // Unknown keys are ignored, a later duplicate key overwrites an earlier one, and a
            // null value becomes "".
            when (it.keyStr) {
                "lawH5" -> lawH5 = it.valueStr ?: ""
                "userPrivacyPolicy" -> privacyPolicyH5 = it.valueStr ?: ""
            }
        }
    }

    class SettingsSubscriber(
        private val handleError: Boolean,
        private val boundView: BaseView,
        view: BaseView,
        private val dialog: LegalProvisionsAndPrivacyPoliciesDialog
    ) : RespSubscriber<ArrayList<AppSetting>>(view) {
        override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
            // 保存到全局
            (dialog.activity?.application as? CApplication)?.appSetting = resp ?: arrayListOf()
            dialog.refreshData(resp)
        }

        /**
         * getData passes true, so errors are shown as toasts.
         */
        override fun showToast(): Boolean = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
