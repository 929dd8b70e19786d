/*
 * Shows the user's coupons as swipeable tabs, one page per entry of the coupon_tabs string array.
 * The lazily built adapter takes its page count and tab labels from that array and gives each page
 * a CouponListFragment made from its tab index. onCreate sets the layout first, then gives the
 * pager its adapter, then links the tab layout to the pager.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter

import cn.kt.baselib.activity.TitleActivity

import com.privevex.user.ui.user.coupon.CouponListFragment
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_my_coupons.*

class MyCouponsActivity : TitleActivity() {

    // The length of this array sets the page count, the tab labels and the off-screen page limit.
    private val titles by lazy { resources.getStringArray(R.array.coupon_tabs) }

    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            // fragment shown on the page at the given position
            override fun getItem(position: Int): Fragment {
                // Each page is built from its own index, so tab order follows the order of the
                // array.
                return CouponListFragment.newInstance(position)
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
        setContentView(R.layout.activity_my_coupons)
        setTitle(getString(R.string.str_home_my_coupons))
        // A limit equal to the page count keeps every page loaded, so switching tabs does not
        // rebuild the lists.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        // The tab layout is linked only after the pager has its adapter.
        mTabLayout.setViewPager(mViewPager)
    }
}
