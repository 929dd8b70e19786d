package com.privevex.user.dialog

import android.os.Bundle
import com.privevex.user.ui.user.LoginActivity
import org.jetbrains.anko.startActivity

/**
 * Asks the user to log in again when the server refuses the login (codes 700, 3, 701); an
 * argument "msg" replaces the default message.
 */
class LoadingDialogFragment : ConfirmDialog() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments = (arguments ?: Bundle()).apply {
            if (!containsKey("msg")) putString("msg", "登录已失效，请重新登录")
            putString("right", "去登录")
        }
        setCallback { state, _ ->
            if (state == 1) requireActivity().startActivity<LoginActivity>()
        }
    }
}
