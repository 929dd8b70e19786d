/*
 * Shows the invite-friends screen: a QR code built from the share URL and the stored user id, a
 * line with the invited count, and links to invite records, an invite description page and a share
 * dialog. onCreate styles the title bar, wires the clicks, then sends two independent requests
 * whose subscribers keep a reference to the activity and write results back into it. The shareZone
 * reply rewrites the count text. The app-settings reply stores the whole settings list on the
 * application and fills inviteUrl, which the description click reads when tapped, so a tap before
 * that reply opens the bare base URL.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.view.BaseView
import com.gyf.barlibrary.ImmersionBar
import com.google.gson.JsonObject
import android.graphics.BitmapFactory
import com.king.zxing.util.CodeUtils
import com.privevex.user.application.CApplication
import com.privevex.user.models.AppSetting
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.dialog.ShareDialogFragment
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_recommend_friends.*
import org.jetbrains.anko.startActivity
import java.util.ArrayList

/*推荐好友*/
class RecommendFriendsActivity : TitleActivity() {
    // Path of the invite description page, filled from the "inviteH5" app setting
    private var inviteUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_friends)

        ImmersionBar.with(this).statusBarColor(R.color.colorAccent).init()
        title = getString(R.string.str_recommend_friends)
        tv_title.setTextColor(ContextCompat.getColor(this, R.color.white))
        tv_back.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back_white, 0, 0, 0)
        titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        tv_right.text = "推荐记录"
        tv_right.setTextColor(ContextCompat.getColor(this, R.color.white))
        tv_right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity<InviteRecordsActivity>()
            }
        })
        tv_recommend_info.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity<WebViewActivity>(
                        "url" to "${ApiUrls.baseUrl}${inviteUrl}",
                        "title" to "推荐说明"
                )
            }
        })
        tv_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ShareDialogFragment()
                        .show(supportFragmentManager, "sd")
            }
        })
        // Placeholder count shown until the shareZone reply replaces it.
        val text = getString(R.string.str_invite_info, "0位")
        tv_info.text = text
        showDialog()
        getData()
        getSetting()
    }

    private fun getData() {
        // decodeString returns null when no userId has been stored, and the string template below
        // would then embed the text "null" in the QR content.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // The content is the share URL with the user id appended, 600 is passed as the size and
        // the launcher icon as the logo.
        val qrCode = CodeUtils.createQRCode(
                "${ApiUrls.shareUrl}${userId}", 600,
                BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        iv_qrcode.setImageBitmap(qrCode)
        val params = mapOf("userId" to userId)
        // The same userId is sent as the request body so the server can return this user's invite
        // totals.
        ApiUrls.apiService.post("more/shareZone", params.toRequestBody())
                .applySchedulers()
                .subscribe(InviteInfoSubscriber(true, this, this, this))
    }

    private fun getSetting() {
        ApiUrls.apiService.post("more/queryAppSet")
                .applySchedulers()
                .subscribe(AppSettingSubscriber(true, this, this, this))
    }

    /**
     * Receives the app settings list, saves it application-wide and pulls out the invite page path
     * for the activity.
     */
    private class AppSettingSubscriber(
            private val isShowToast: Boolean,
            private val view: BaseView,
            baseView: BaseView,
            val activity: RecommendFriendsActivity
    ) :
            RespSubscriber<ArrayList<AppSetting>>(baseView) {
        /**
         * Returns the flag given at construction; both call sites pass true.
         */
        override fun showToast(): Boolean {
            return isShowToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * A null reply stores an empty list, and the cast fails quietly if the application is not
         * a CApplication.
         */
        override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
            (activity.application as? CApplication)
                    ?.appSetting = resp ?: ArrayList<AppSetting>()
            // If several entries carry the key inviteH5, the last one wins; a null valueStr
            // becomes an empty path.
            resp?.forEach { setting ->
                if (setting.keyStr == "inviteH5") {
                    activity.inviteUrl = setting.valueStr ?: ""
                }
            }
        }
    }

    /**
     * Receives the invite summary object and updates the count line in the activity.
     */
    private class InviteInfoSubscriber(
            private val isShowToast: Boolean,
            private val view: BaseView,
            baseView: BaseView,
            val activity: RecommendFriendsActivity
    ) :
            RespSubscriber<JsonObject>(baseView) {
        override fun showToast(): Boolean {
            return isShowToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * Only totalCount reaches the screen; for example totalCount "3" becomes "3位" inside the
         * str_invite_info text.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            if (resp != null) {
                val totalMoney = resp.optDouble("totalMoney")
                val totalCount = resp.optString("totalCount")
                val sMoney = "¥${totalMoney.format()}"
                val sCount = "${totalCount}位"
                val text = activity.getString(R.string.str_invite_info, sCount)
                activity.tv_info.text = text
            }
        }
    }
}
