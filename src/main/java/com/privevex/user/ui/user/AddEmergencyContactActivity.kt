/*
 * Screen for creating or editing one emergency contact. It collects a name and phone number, typed
 * or picked from the device contacts, plus an auto-share switch, a distance choice and a time
 * window, then posts them to the add, update or delete endpoint. The intent's type extra picks the
 * mode; in edit mode the passed Contact fills the form through refreshUI, and a delete action is
 * added to the title bar. Picker callbacks write the shared start, end and distance fields, which
 * check reads when it builds the request body. Saving runs check before any network call.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatPhone
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.logi
import cn.kt.baselib.utils.show
import com.privevex.user.api.ApiUrls
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.models.Contact
import com.privevex.user.ui.user.dialog.DistancePickerDialog
import com.privevex.user.ui.user.dialog.TimePickerDialog
import com.privevex.user.utils.getPhoneContacts
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_add_emergency_contact.*
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class AddEmergencyContactActivity : TitleActivity() {

    /**
     * 1 means editing an existing contact; any other value, including the default 0, means adding
     * a new one.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private var contact: Contact? = null
    /**
     * Holds an entry from distanceArray, not the displayed label; it is set by the distance picker
     * or by refreshUI.
     */
    private var distance = "0"
    /**
     * Times are HH:mm strings compared as text, which orders correctly only because both are
     * zero-padded; the default window spans midnight, 20:00 to 05:00 the next day.
     */
    private var start = "20:00"
    private var end = "05:00"
    /**
     * Positions match the distance picker's indexes and the R.array.distance_limit labels used in
     * refreshUI, so reordering one needs the others changed too.
     */
    private val distanceArray = arrayListOf("10", "20", "30", "0")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_emergency_contact)
        setTitle(getString(R.string.str_add_emergency_contact))
        if (type == 1) {
            contact = intent.getSerializableExtra("data") as Contact
            tv_sure.text = "保存"
            rightTextView.setTextColor(ContextCompat.getColor(this, R.color.color_527))
            rightTextView.text = "删除"
            rightTextView.setOnClickListener {
                ConfirmDialog().apply {
                    withArguments("msg" to "您确定要删除紧急联系人吗？", "left" to "点错，不删除", "right" to "确定")
                    // Only index 1 triggers the delete request.
                    setCallback { index, _ ->
                        if (index == 1) {
                            deleteContact()
                        }
                    }
                    show(supportFragmentManager, "delete")
                }
            }
            refreshUI()
        } else {
            tv_time1.text = "$start-次日$end"
        }

        tv_auto_share_trace.text = SpanBuilder(getString(R.string.str_auto_share_trace)).setSize(0, 6, 16).setColor(this, 0, 6, R.color.color_33).setStyle(0, 6).build()

        sw_auto_share.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                rl_share_setting.show()
            } else {
                rl_share_setting.hide()
            }
        }

        tv_time1.setOnClickListener {
            TimePickerDialog().apply {
                withArguments("start" to start, "end" to end)
                setCallback { _, result ->
                    result?.let {
                        // The result arrives as "start,end", for example "22:00,06:00".
                        val times = it.split(",")
                        start = times[0]
                        end = times[1]
                        // Example: "22:00" >= "06:00" as text, so the window wraps and is labelled
                        // as ending the next day; "08:00-18:00" is shown without that label.
                        if (start >= end) {
                            this@AddEmergencyContactActivity.tv_time1.text = "$start-次日$end"
                        } else {
                            this@AddEmergencyContactActivity.tv_time1.text = "$start-$end"
                        }
                    }
                }
                show(supportFragmentManager, "setd")
            }
        }

        tv_distance1.setOnClickListener {
            DistancePickerDialog().apply {
                setCallback { index, text ->
                    distance = distanceArray[index]
                    this@AddEmergencyContactActivity.tv_distance1.text = text
                }
                show(supportFragmentManager, "sedd")
            }
        }

        tv_choose_contact.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            // Request code 33 is matched in onActivityResult.
            startActivityForResult(intent, 33)
        }

        tv_sure.setOnClickListener {
            if (type == 1) updateContact() else addContact()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                33 -> {
                    if (data != null) {
                        // Element 0 is used as the name and element 1 as the number; a null result
                        // leaves both fields unchanged.
                        val result = getPhoneContacts(data.data)
                        if (result != null) {
                            val name = result[0]
                            val phone = formatPhone(result[1])
                            et_name.setText(name)
                            et_phone.setText(phone)
                        }
                    }
                }
            }
        }

    }

    private fun refreshUI() {
        et_name.setText(contact?.name)
        et_phone.setText(contact?.phone)
        val isShareOrder = contact?.isShareOrder ?: ""
        sw_auto_share.isChecked = isShareOrder == "1"
        // The switch's change listener is attached later in onCreate, so the panel visibility has
        // to be set here by hand.
        if (sw_auto_share.isChecked) {
            rl_share_setting.show()
        } else {
            rl_share_setting.hide()
        }

        distance = contact?.vaildMile ?: "0"
        // Falls back to "0" when the stored mileage is not a number
        distance = try {
            // For example, "20.0" becomes "20", which matches an entry in distanceArray; a value
            // not in the list leaves the distance label as laid out.
            distance.toDouble().toInt().toString()
        } catch (e: Exception) {
            "0"
        }
        logi("${contact?.vaildMile}---->$distance")
        val index = distanceArray.indexOf(distance)
        if (index != -1) {
            val array = resources.getStringArray(R.array.distance_limit)
            tv_distance1.text = array[index]
        }
        val validBeginTime = contact?.validBeginTime
        if (!validBeginTime.isNullOrEmpty()) {
            // The stored window replaces the default start and end values.
            start = contact?.validBeginTime ?: ""
            end = contact?.validEndTime ?: ""
            if (start >= end) {
                tv_time1.text = "$start-次日$end"
            } else {
                tv_time1.text = "$start-$end"
            }
        } else {
            // With no stored window, the default 20:00-05:00 range is shown.
            tv_time1.text = "$start-次日$end"
        }
    }

    private fun addContact() {
        check(next = { body ->
            showLoading()
            applySchedulers(ApiUrls.apiService.post("userEmergencyContact/add", body.toRequestBody()))
                    .subscribe(AddContactSubscriber(true, this, this, this@AddEmergencyContactActivity))
        })
    }

    private fun updateContact() {
        // Edit mode sends the contact id along with the checked fields.
        check(next = { body ->
            body["id"] = contact?.id ?: ""
            showLoading()
            applySchedulers(ApiUrls.apiService.post("userEmergencyContact/update", body.toRequestBody()))
                    .subscribe(UpdateContactSubscriber(true, this, this, this@AddEmergencyContactActivity))
        })
    }

    private fun deleteContact() {
        showLoading()
        // Only the id is sent; this is reached only from the confirm dialog in edit mode.
        applySchedulers(ApiUrls.apiService.post("userEmergencyContact/delete", mapOf("id" to (contact?.id ?: "")).toRequestBody()))
                .subscribe(DeleteContactSubscriber(true, this, this, this@AddEmergencyContactActivity))
    }

    /**
     * Each failed rule shows a toast and returns before next is called, so nothing is posted.
     */
    private inline fun check(next: (map: MutableMap<String, String?>) -> Unit) {
        val name = et_name.text.toString()
        if (name.isEmpty()) {
            toast("联系人姓名不能为空")
            return
        }
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            toast("联系人手机号不能为空")
            return
        }
        if (!isValidPhone(phone)) {
            toast("联系人手机号格式不正确")
            return
        }
        // Rejects the signed-in user's own number as stored in MMKV under userPhone, compared
        // exactly as typed.
        if (phone == MMKV.defaultMMKV().decodeString("userPhone")) {
            toast("不可以添加自己的手机号")
            return
        }
        val isAutoShare = sw_auto_share.isChecked
        // With sharing on, a start time or a non-zero distance is required.
        if (isAutoShare && start.isEmpty() && distance == "0") {
            toast("请选择生效时间或距离")
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Values are nullable because userId may be absent from MMKV.
        val body = mutableMapOf("contactName" to name, "contactPhone" to phone,"userId" to userId)
        body["isShareOrder"] = if (isAutoShare) "1" else "0"
        // Distance and time window are sent only when sharing is on; otherwise isShareOrder "0"
        // alone marks it off.
        if(isAutoShare){
            body["vaildMile"] = distance
            body["validBeginTime"] = start
            body["validEndTime"] = end
        }
        next(body)
    }

}
