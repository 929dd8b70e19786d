/*
 * Counts down for 60 seconds when no emergency contact is set, then broadcasts a call-order
 * request locally and closes. Tapping the still-call label sends it at once, while the contact
 * link opens AddEmergencyContactActivity; an OK result from there sends it too, unless the screen
 * is already finishing. onDestroy cancels the timer so it cannot fire after the screen is gone.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.LocalBroadcastManager
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_empty_emergency_contact.*
import org.jetbrains.anko.startActivityForResult

class EmptyEmergencyContactActivity : TitleActivity() {
    private val callTimer = CallCountDownTimer()

    private inner class CallCountDownTimer :
            CountDownTimer(60 * 1000L, 1000) {

        override fun onFinish() {
            notifyCallOrder()
            finish()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the seconds, so 59,500 ms left shows 59.
            tv_still_call.text = String.format("仍要呼叫(%s)", millisUntilFinished / 1000)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_emergency_contact)
        setTitle(getString(R.string.str_emergency_contact))
        tv_still_call.setOnClickListener {
            notifyCallOrder()
            finish()
        }
        tv_contact.setOnClickListener {
            startActivityForResult<AddEmergencyContactActivity>(0)
        }
        callTimer.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, not request code 0.
        if (resultCode == Activity.RESULT_OK) {
            if (callAlreadySent()) {
                return
            } else {
                notifyCallOrder()
            }
            finish()
        }
    }

    /** Whether the order call already went out (the countdown ran out and closed this screen): it is not sent twice. */
    private fun callAlreadySent() = isFinishing

    private fun notifyCallOrder() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent(packageName + ".action.call_order"))
    }

    override fun onDestroy() {
        try {
            // Cancelling stops onFinish from broadcasting after the user leaves the screen another
            // way, such as pressing back.
            callTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }
}
