/*
 * Loads the stored user's emergency contacts into a list and opens AddEmergencyContactActivity
 * either with a tapped contact or empty. getContacts posts the user id read from MMKV, and
 * ContactListSubscriber refills the shared contacts list in place. The adapter is built over that
 * same list, so notifyDataSetChanged is all it needs. Setting this screen's own RESULT_OK is what
 * lets SafeCenterActivity, which opens it with request 2, reload its contact state.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.Contact
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_emergency_contact.*
import org.jetbrains.anko.startActivityForResult

/**
 * The user's emergency contacts. A tap on one opens it for editing or deleting, the add button opens
 * a new one; either screen's RESULT_OK reloads the list and is passed on to the caller.
 */
class EmergencyContactActivity : TitleActivity() {
    /**
     * The adapter holds this very list, so it must be cleared and refilled, never replaced by a
     * new one.
     */
    private val contacts = ArrayList<Contact>()
    private val adapter = object : BaseRecyclerAdapter<Contact>(contacts, R.layout.item_emergency_contact) {
        override fun onBind(holder: ViewHolder, position: Int, data: Contact) {
            holder.setText(R.id.tv_name, data.name).setText(R.id.tv_phone, data.phone)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)
        setTitle(getString(R.string.str_emergency_contact))
        rv_contacts.layoutManager = LinearLayoutManager(this)
        rv_contacts.adapter = adapter
        // Editing passes "type" 1 and the tapped contact; the add button below passes neither.
        // Both use request code 0, so onActivityResult treats them the same.
        adapter.setOnItemClickListener { _, position ->
            startActivityForResult<AddEmergencyContactActivity>(0, "type" to 1, "data" to contacts[position])
        }
        tv_add.setOnClickListener { startActivityForResult<AddEmergencyContactActivity>(0) }
        getContacts()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Set before the reload starts, so the caller sees the change even if the user leaves
            // before the new list arrives.
            setResult(Activity.RESULT_OK)
            getContacts()
        }
    }

    private fun getContacts() {
        showLoading()
        // A missing userId is sent as an empty string rather than null.
        val body = mapOf("userId" to MMKV.defaultMMKV().decodeString("userId").orEmpty()).toRequestBody()
        ApiUrls.apiService.post("userEmergencyContact/list", body).applySchedulers().subscribe(ContactListSubscriber(this))
    }

    private class ContactListSubscriber(private val activity: EmergencyContactActivity) : RespSubscriber<ArrayList<Contact>>(activity) {
        override fun onSuccess(data: ArrayList<Contact>?, msg: String?) {
            activity.contacts.clear()
            activity.contacts.addAll(data.orEmpty())
            activity.adapter.notifyDataSetChanged()
            // The empty hint follows the refreshed list, so a null or empty reply shows it.
            if (activity.contacts.isEmpty()) activity.tv_empty.show() else activity.tv_empty.hide()
        }
    }
}
