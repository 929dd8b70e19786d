/*
 * Shows the current HTTP base URL, socket host and port and the encryption switch. On save it
 * checks the URL and port, then writes the four values to MMKV under baseUrl, socketHost,
 * socketPort and encrypt, and closes. Only MMKV is written here; ApiUrls and CApplication are only
 * read.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.privevex.user.api.ApiUrls
import com.privevex.user.application.CApplication
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_debug_setting.*
import org.jetbrains.anko.toast

/**
 * The server settings: HTTP base URL, socket host and port, request encryption.
 */
class DebugSettingActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_setting)
        setTitle(getString(R.string.str_debug_setting))
        et_base_url.setText(ApiUrls.baseUrl)
        et_socket_host.setText(CApplication.socketHost)
        et_socket_port.setText(CApplication.socketPort.toString())
        sw_encrypt.isChecked = CApplication.isEncryptEnabled()
        tv_save.setOnClickListener {
            val url = et_base_url.text.toString().trim()
            val port = et_socket_port.text.toString().toIntOrNull()
            // The URL must start with "http", which also admits https, and the port must parse as
            // an Int, so "80a" or an empty field fails. The host is not checked, and a failure
            // keeps the screen open.
            if (!url.startsWith("http") || port == null) {
                toast(getString(R.string.error_server_setting))
                return@setOnClickListener
            }
            MMKV.defaultMMKV().run {
                // A missing trailing slash is added, so "example.com/api" is stored as
                // "example.com/api/".
                encode("baseUrl", if (url.endsWith("/")) url else "$url/")
                encode("socketHost", et_socket_host.text.toString().trim())
                encode("socketPort", port)
                encode("encrypt", sw_encrypt.isChecked)
            }
            finish()
        }
    }
}
