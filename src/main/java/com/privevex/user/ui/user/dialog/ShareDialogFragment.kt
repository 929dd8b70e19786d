/*
 * A bottom sheet that shares an invite link, built from the stored userId, to WeChat or QQ through
 * ShareUtils. onCreate sets the frameless style, and onActivityCreated stretches the window to
 * full width at the bottom. onViewCreated wires the two platform buttons and cancel. Every share
 * result ends in the listener's done, which shows an optional toast and then dismisses.
 */
package com.privevex.user.ui.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.kt.baselib.fragment.BaseDialogFragment
import com.privevex.user.api.ApiUrls
import com.share.utils.ShareUtils
import com.tencent.mmkv.MMKV
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.yqtravel.user.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 推荐好友 - 分享: shares the user's invite link (the one in the QR code) to WeChat or QQ.
 */
class ShareDialogFragment : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is sized once the dialog exists, and the safe calls skip this when there is
        // no dialog or window.
        dialog?.window?.run { setLayout(matchParent, wrapContent); setGravity(Gravity.BOTTOM) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_share_trip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fl_wechat).setOnClickListener { share(SHARE_MEDIA.WEIXIN) }
        view.findViewById<View>(R.id.fl_qq).setOnClickListener { share(SHARE_MEDIA.QQ) }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }

    private fun share(platform: SHARE_MEDIA) {
        // A missing userId gives "", so the link is then just ApiUrls.shareUrl.
        val userId = MMKV.defaultMMKV().decodeString("userId", "")
        val title = getString(R.string.str_share_title, getString(R.string.app_name))
        // The application context is captured so the listener's toasts do not depend on the
        // fragment's activity when the share result comes back.
        val ctx = requireActivity().applicationContext
        ShareUtils.share(activity, platform, title, getString(R.string.str_share_content), "${ApiUrls.shareUrl}$userId", object : UMShareListener {
            override fun onStart(media: SHARE_MEDIA?) {}
            override fun onResult(media: SHARE_MEDIA?) = done("分享成功")
            override fun onError(media: SHARE_MEDIA?, t: Throwable?) = done("分享失败")
            // A cancel shows no toast, because done skips empty messages, but it still dismisses.
            override fun onCancel(media: SHARE_MEDIA?) = done("")

            private fun done(msg: String) {
                if (msg.isNotEmpty()) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                // dismissAllowingStateLoss does not throw if the result arrives after the
                // fragment's state was saved, for example while the sharing app is in front.
                dismissAllowingStateLoss()
            }
        })
    }
}
