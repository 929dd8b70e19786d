/*
 * Hosts MainFragment in fl_main and builds the drawer menu from the screens list, one TextView per
 * pair, each opening its activity. refreshAll runs on every resume and after logout. It fills the
 * drawer header from the stored profile and calls CApplication.startSocket, so the order socket
 * matches the login state. Back presses close the drawer first, then go to the fragment while it
 * is in back mode.
 */
package com.privevex.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.widget.TextView
import cn.kt.baselib.activity.BaseActivity
import com.privevex.user.application.CApplication
import com.privevex.user.fragments.MainFragment
import com.privevex.user.ui.user.*
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The home screen: the map (MainFragment) and the user centre drawer, which it opens once logged in.
 * The drawer holds one item per user-centre screen no other screen opens, and logout.
 */
class MainActivity : BaseActivity() {
    // Lazy, so onCreate and onBackPressed use one instance; the visibility hint is set before it
    // is attached.
    private val mainFragment by lazy { MainFragment().apply { userVisibleHint = true } }

    /** The drawer's items: title and screen. */
    private val screens = listOf<Pair<Int, Class<out Activity>>>(
        R.string.str_home_my_orders to MyTripsActivity::class.java,
        R.string.str_wallet to WithdrawActivity::class.java,
        R.string.str_home_my_coupons to MyCouponsActivity::class.java,
        R.string.str_invoice to InvoiceActivity::class.java,
        R.string.str_message_center to MessageCenterActivity::class.java,
        R.string.str_recommend_friends to RecommendFriendsActivity::class.java,
        R.string.str_emergency_contact to EmergencyContactActivity::class.java,
        R.string.str_usual_address to MyUsualAddressActivity::class.java,
        R.string.str_safe_center to SafeCenterActivity::class.java,
        R.string.str_profile to EditUserInfoActivity::class.java,
        R.string.str_my_phone to MyPhoneActivity::class.java,
        R.string.str_real_name_auth to RealNameAuthenticationActivity::class.java,
        R.string.str_privacy_number to SafePhoneNumberActivity::class.java,
        R.string.str_wechat_binding to BoundWeChatInfoActivity::class.java,
        R.string.str_feed_back to FeedBackActivity::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Locked closed so it cannot be swiped open; openDrawer still opens it from code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Tagged main; replace leaves only this fragment in fl_main.
        supportFragmentManager.beginTransaction().replace(R.id.fl_main, mainFragment, "main").commit()
        for ((title, screen) in screens) {
            // Inflated against ll_menu without attaching, so the item's layout params fit the
            // container; it is added below.
            val item = layoutInflater.inflate(R.layout.item_menu, ll_menu, false) as TextView
            item.setText(title)
            item.setOnClickListener {
                drawer.closeDrawers()
                startActivity(Intent(this, screen))
            }
            ll_menu.addView(item)
        }
        tv_logout.setOnClickListener {
            drawer.closeDrawers()
            // refreshAll right after logout updates the header and, once the login keys are gone,
            // disconnects the socket.
            logout()
            refreshAll()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    fun openDrawer() = drawer.openDrawer(GravityCompat.START, false)

    /** On resuming and after a login or logout: the drawer's header and the order socket follow the session. */
    fun refreshAll() {
        val mmkv = MMKV.defaultMMKV()
        // Shows the nick if one is set; an empty or missing nick falls back to the stored phone.
        tv_nick.text = mmkv.decodeString("userNick").takeUnless { it.isNullOrEmpty() } ?: mmkv.decodeString("userPhone", "")
        iv_avatar.setImageURI(mmkv.decodeString("userHead", ""))
        CApplication.startSocket()
    }

    // Order matters: an open drawer takes the press even while the fragment is in back mode.
    override fun onBackPressed() = when {
        drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawers()
        mainFragment.isBackMode -> mainFragment.onBackPressed()
        else -> super.onBackPressed()
    }
}
