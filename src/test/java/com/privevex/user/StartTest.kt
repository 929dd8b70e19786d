/*
 * Robolectric test of the launch flow. On the first run, the launcher routes to the two-page
 * guide, and only the guide's last page shows the enter button. Entering opens the home screen and
 * finishes the guide with RESULT_OK. The launcher is then run again in the same test: after the
 * guide, it routes straight to the home screen.
 */
package com.privevex.user

import android.app.Activity
import android.os.Looper
import android.view.View
import com.privevex.user.ui.GuideActivity
import com.privevex.user.ui.LauncherActivity
import com.privevex.user.ui.MainActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_guide.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The launcher must finish right away; the result is the class name of the screen it started.
     */
    private fun launch(): String {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity.component!!.className
    }

    @Test
    fun firstRunShowsGuideWhoseLastPageOpensHomeAndNextLaunchGoesHome() {
        assertEquals(GuideActivity::class.java.name, launch())

        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        assertEquals(2, guide.mViewPager.adapter!!.count)
        guide.mViewPager.currentItem = 1
        // Idling the main looper lets the pager create the second page's fragment before the
        // fragments are read.
        shadowOf(Looper.getMainLooper()).idle()
        val pages = guide.supportFragmentManager.fragments
        // This assumes the fragment list is in page order, so index 1 is the last page.
        val enter = pages.map { it.view!!.findViewById<View>(R.id.tv_enter) }
        assertEquals(listOf(View.GONE, View.VISIBLE), enter.map { it.visibility })

        enter[1].performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertEquals(Activity.RESULT_OK, shadowOf(guide).resultCode)
        assertTrue(guide.isFinishing)

        // The second launch sees that the guide was completed and skips it.
        assertEquals(MainActivity::class.java.name, launch())
    }
}
