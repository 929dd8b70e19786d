/*
 * Shows the user's trips in three tabs with fixed labels, and each position has its own list
 * fragment. The adapter is built lazily and gets its count and labels from the titles array.
 * onCreate keeps all pages loaded, then links the pager to the tab layout.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter

import cn.kt.baselib.activity.TitleActivity

import com.privevex.user.ui.user.coupon.RCTripListFragment
import com.privevex.user.ui.user.coupon.TaxiTripListFragment
import com.privevex.user.ui.user.coupon.TripListFragment
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_my_trips.*

class MyTripsActivity : TitleActivity() {

    // The order here must match the position mapping in getItem, and the array length sets the
    // page count.
    private val titles = arrayOf("代驾", "快车", "出租车")

    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            // fragment shown on the page at the given position
            override fun getItem(position: Int): Fragment {
                // Positions 0 and 1 have their own lists. Any other position, here only 2, falls
                // to the taxi list, which matches the third title.
                return when (position) {
                    0 -> RCTripListFragment()
                    1 -> TripListFragment()
                    else -> TaxiTripListFragment()
                }
            }

            override fun getCount(): Int {
                return titles.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_trips)
        setTitle(getString(R.string.str_home_my_orders))
        // The limit is 3, so the two pages not on screen stay loaded and switching tabs does not
        // rebuild them.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        // The tab layout is linked only after the pager has its adapter.
        mTabLayout.setViewPager(mViewPager)
    }
}
