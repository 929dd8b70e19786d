/*
 * Customises the EaseUI chat screen: the "type" argument picks a read-only mode, location bubbles
 * open a map viewer, and two extend-menu items launch a map picker and a multi-image selector. Of
 * their results, this code acts only on request code 20, sending each picked image through
 * sendPicByUri.
 */
package com.privevex.user.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import com.amap.api.maps.model.LatLng
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.ui.EaseChatFragment
import com.privevex.user.ui.ChatMapActivity
import com.privevex.user.ui.ViewChatMapActivity
import com.yqtravel.user.R
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class ChatFragment : EaseChatFragment() {


    override fun initView() {
        super.initView()
        val type = arguments?.getInt("type", 0)
        val rl = view?.findViewById<View>(R.id.rl_chat_not)
        // Type 1 hides the input menu and shows rl_chat_not for read-only viewing; any other
        // value, including missing arguments, keeps input on.
        if (type == 1) {
            inputMenu.hide()
            rl.show()
        } else {
            inputMenu.show()
            rl.hide()
        }
    }

    override fun onMsgBubbleClick(message: EMMessage?): Boolean {
        if (message != null && message.type == EMMessage.Type.LOCATION) {
            val body = message.body as EMLocationMessageBody
            startActivity<ViewChatMapActivity>("latLng" to LatLng(body.latitude, body.longitude), "address" to body.address)
            // Returning true consumes the click so the base handler does not also run.
            return true
        }
        return super.onMsgBubbleClick(message)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * handling menu click events
     */
    override fun chatExtendMenuItemClick(item: Int): Boolean {
        // Ids 3 and 2 use request codes 1 and 20; other ids fall through to the base handler.
        if (3 == item) {
            startActivityForResult<ChatMapActivity>(1)
            return true
        } else if (2 == item) {
            startActivityForResult<MultiImageSelectorActivity>(20)
            return true
        }
        return super.chatExtendMenuItemClick(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                20 -> if (data != null) {
                    // Each path is parsed into a Uri and sent as its own picture message; null
                    // entries are skipped.
                    data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT)?.forEach {
                        it?.let {
                            this.sendPicByUri(Uri.parse(it))
                        }
                    }
                }
            }
        }
    }
}
