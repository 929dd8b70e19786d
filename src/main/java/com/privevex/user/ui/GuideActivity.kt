/*
 * Shows a full-screen, swipeable guide of two image pages, one GuideImageFragment per drawable in
 * imagesRes. Opening it also writes false under "isFirst" in the default MMKV store, so the guide
 * counts as seen as soon as it is displayed.
 */
package com.privevex.user.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.WindowManager

import cn.kt.baselib.activity.BaseActivity

import com.privevex.user.fragments.GuideImageFragment
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity:BaseActivity() {

    private val imagesRes = arrayOf(R.mipmap.guide_page1,R.mipmap.guide_page2)
    private val pageAdapter by lazy {
        object :FragmentStatePagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment {
                return GuideImageFragment.instance(position, "res:///" + imagesRes[position])
            }

            override fun getCount(): Int {
                return imagesRes.size
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The guide is shown only once
        MMKV.defaultMMKV().encode("isFirst",false)
        mViewPager.adapter = pageAdapter
        // A limit of 2 covers more than the two pages this adapter has, so both fragments stay
        // alive while swiping.
        mViewPager.offscreenPageLimit = 2
    }
}
