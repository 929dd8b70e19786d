/*
 * Picks the passenger for a ride: a row from the list, or a name and phone typed in. The list
 * always starts with a ride-myself row (type 2), followed by the saved history unless the type
 * extra is non-zero. A typed entry goes to the front of the callHistory JSON, replaces any entry
 * with the same phone, and the list is trimmed to 10. Rows picked from the list are returned
 * without being saved again.
 */
package com.privevex.user.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privevex.user.models.HistoryUser
import com.privevex.user.ui.express_car.adapters.CallHistoryUserAdapter
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_call4other.*
import org.jetbrains.anko.toast

/**
 * Call for someone else: the passenger's name and phone, or one called for before (kept in MMKV
 * "callHistory", newest first, 10 at most). Extra "type" 1 (not logged in) shows no history.
 * Returns "type" 1 for "ride myself", else "name" and "phone".
 */
class Call4OtherActivity : TitleActivity() {
    private val history = ArrayList<HistoryUser>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call4other)
        title = getString(R.string.str_call4others)
        // Always at index 0, so a click there returns type 1 with empty name and phone.
        history.add(HistoryUser(getString(R.string.str_ride_myself), "", 2))
        if (intent.getIntExtra("type", 0) == 0) history.addAll(saved())
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = CallHistoryUserAdapter(history).apply {
            // A saved row with a null name or phone returns it as "".
            setOnItemClickListener { _, position -> history[position].let { done(it.type == 2, it.name ?: "", it.phone ?: "") } }
        }
        tv_confirm.setOnClickListener {
            val name = et_name.text.toString().trim()
            val phone = et_phone.text.toString().trim()
            if (name.isEmpty() || phone.isEmpty()) {
                toast(getString(R.string.str_passenger_hint))
                return@setOnClickListener
            }
            // For example, saved [A 111, B 222] with C 222 typed gives [C 222, A 111]; B is
            // dropped because its phone matches.
            val list = listOf(HistoryUser(name, phone)) + saved().filter { it.phone != phone }
            // take(10) keeps the newest ten; older ones are lost.
            MMKV.defaultMMKV().encode("callHistory", Gson().toJson(list.take(10)))
            done(false, name, phone)
        }
    }

    /**
     * A missing key reads as "[]", so the result is an empty list rather than null.
     */
    private fun saved(): List<HistoryUser> = Gson().fromJson<List<HistoryUser>>(
        MMKV.defaultMMKV().decodeString("callHistory", "[]"), object : TypeToken<List<HistoryUser>>() {}.type)

    private fun done(myself: Boolean, name: String, phone: String) {
        // name and phone are always put, even for ride myself, where they are empty.
        setResult(Activity.RESULT_OK, Intent().putExtra("type", if (myself) 1 else 0).putExtra("name", name).putExtra("phone", phone))
        finish()
    }
}
