/*
 * Shows invite records as swipeable tabs. The tab titles come from a string array, and the adapter
 * builds one InviteRecordsFragment per title, passing the page index. The tab strip is bound only
 * after the adapter is attached, so the tabs are built from the adapter's page titles.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import cn.kt.baselib.activity.TitleActivity
import com.flyco.tablayout.SlidingTabLayout
import com.privevex.user.ui.user.coupon.InviteRecordsFragment
import com.yqtravel.user.R

class InviteRecordsActivity : TitleActivity() {

    /**
     * This array sets both the page count and the tab labels, so adding an entry adds a page.
     */
    private val mTitles by lazy {
        resources.getStringArray(R.array.invite_record_tabs)
    }

    private val mAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            // Supplies the fragment shown on the given page
            override fun getItem(position: Int): Fragment {
                // Page n gets index n, so the fragment must read its position in the same order as
                // the titles array.
                return InviteRecordsFragment.newInstance(position)
            }

            override fun getCount(): Int {
                return mTitles.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return mTitles.get(position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_records)
        setTitle(getString(R.string.str_invite_records))

        val viewPager = findViewById<ViewPager>(R.id.mViewPager)
        viewPager.adapter = mAdapter
        // Keeps up to two pages on each side of the current one alive, so switching between nearby
        // tabs does not recreate their fragments.
        viewPager.offscreenPageLimit = 2
        val tabLayout = findViewById<SlidingTabLayout>(R.id.mTabLayout)
        tabLayout.setViewPager(viewPager)
    }
}
