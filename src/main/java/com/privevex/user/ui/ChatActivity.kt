/*
 * Opens a chat screen. It first asks for audio recording and storage permissions and shows a toast
 * if they are refused. It then places a ChatFragment into the container, passing on the "id" and
 * "type" extras from the launching intent. The fragment is added whatever the permission answer
 * is, because the permission request completes asynchronously.
 */
package com.privevex.user.ui

import android.Manifest
import android.os.Bundle
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.safeAutoDispose
import cn.kt.baselib.utils.safeOnCreate

import com.privevex.user.fragments.ChatFragment
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yqtravel.user.R

import org.jetbrains.anko.support.v4.withArguments

class ChatActivity : BaseActivity() {
    private val id by lazy { intent.getStringExtra("id") }
    /**
     * When the intent has no "type" extra, it falls back to 0.
     */
    private val type by lazy { intent.getIntExtra("type",0) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        RxPermissions(this)
                .request(Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .applySchedulers()
                .subscribe {
                    // The request emits a single combined result, so refusing either permission is
                    // enough to show the toast.
                    if(!it){
                        //拒绝当前的权限
                        Toast.makeText(this@ChatActivity,"请先授权录音必须的权限！",Toast.LENGTH_SHORT).show()
                    }
                }.safeAutoDispose(this)
        val fragment=ChatFragment().apply {
            userVisibleHint=true
        }
        // The intent's "id" extra is handed on under the key "userId".
        fragment.withArguments("userId" to id,"type" to  type)
        supportFragmentManager.beginTransaction().replace(R.id.container,fragment,"chat").commit()
        safeOnCreate()
    }

}
