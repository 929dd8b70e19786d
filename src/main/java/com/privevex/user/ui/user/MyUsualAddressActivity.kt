/*
 * Shows the user's home and company usual addresses, loads them from the server, and lets the user
 * edit each one in SetUsualAddressActivity. onCreate connects the two rows to the editor and
 * starts the first load. onActivityResult reloads the list after a successful edit. The nested
 * subscriber stores each fetched entry in the activity's two address fields and their text views.
 */
package com.privevex.user.ui.user

import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.BaseView
import com.privevex.user.models.Address
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_my_usual_address.*
import org.jetbrains.anko.startActivityForResult

class MyUsualAddressActivity : TitleActivity() {

    /**
     * Stays null until the list loads, so the click handlers pass empty strings for id, city and
     * city id.
     */
    private var homeAddress: Address? = null
    private var comAddress: Address? = null

    /**
     * Read from MMKV once, on first use in getUsualAddress.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_usual_address)
        title = ""

        // Request code 0 edits the home address, 1 the company address
        rl_home.setOnClickListener {
            val id = homeAddress?.id ?: ""
            val city = homeAddress?.city ?: ""
            val cityId = homeAddress?.cityId ?: ""
            startActivityForResult<SetUsualAddressActivity>(0, "id" to id, "cname" to city, "cid" to cityId)
        }

        rl_company.setOnClickListener {
            val id = comAddress?.id ?: ""
            val city = comAddress?.city ?: ""
            val cityId = comAddress?.cityId ?: ""
            // Only the company launch adds the "type" extra.
            startActivityForResult<SetUsualAddressActivity>(1, "id" to id, "cname" to city, "cid" to cityId, "type" to 1)
        }

        showDialog()
        getUsualAddress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so an OK result from either editor reloads both
        // addresses.
        if (resultCode == RESULT_OK) {
            getUsualAddress()
        }
    }

    private fun getUsualAddress() {
        val body = mapOf("userId" to userId).toRequestBody()
        ApiUrls.apiService.post("userUsualAddress/list", body)
            .defaultScheduler()
            .subscribe(UsualAddressSubscriber(true, this, this))
    }

    /**
     * Holds the activity itself so it can set the activity's private address fields and views.
     * handleError is returned from showToast.
     */
    private class UsualAddressSubscriber(
        private val handleError: Boolean,
        private val baseView: BaseView,
        private val activity: MyUsualAddressActivity
    ) : RespSubscriber<ArrayList<Address>>(baseView) {

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onSuccess(resp: ArrayList<Address>?, msg: String?) {
            // A null list leaves both addresses and their text unchanged. Entries that are not
            // returned also keep the values from the previous load.
            if (resp != null) {
                for (address in resp) {
                    // Entries are matched in list order, and a later match overwrites an earlier
                    // one. For example, two type 0 entries leave the second as the home address.
                    if (address.tagName == "" || address.type == 0) {
                        activity.homeAddress = address
                        activity.tv_home_address.text = activity.homeAddress?.address
                    } else if (address.tagName == "" || address.type == 1) {
                        activity.comAddress = address
                        activity.tv_company_address.text = activity.comAddress?.address
                    }
                }
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
