/*
 * Shows one guide page image loaded from the "url" argument, and the page whose "position" is 1
 * also shows an enter button. Tapping that button opens MainActivity, marks the hosting activity
 * RESULT_OK and finishes it. The instance factory puts position and url into the arguments that
 * the lazy fields read.
 */
package com.privevex.user.fragments

import android.app.Activity
import android.support.v4.app.Fragment
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.show
import com.privevex.user.ui.MainActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_guide_image.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class GuideImageFragment : BaseFragment() {

    private val url by lazy {
        arguments?.getString("url")
    }


    private val position by lazy {
        arguments?.getInt("position", 0)
    }


    override fun contentViewId(): Int {
        return R.layout.fragment_guide_image
    }

    override fun onFirstVisibleToUser() {
        imageView.setImageURI(url)
        // Only position 1 gets the button; other positions, or a missing position (0), show just
        // the image.
        when (position) {
            1 -> {
                tv_enter.show()
                tv_enter.setOnClickListener {
                    requireActivity().startActivity<MainActivity>()
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun instance(position: Int, url: String): Fragment {
            val fragment = GuideImageFragment()
            fragment.withArguments("position" to position, "url" to url)
            return fragment
        }
    }

}
