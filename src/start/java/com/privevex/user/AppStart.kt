package com.privevex.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privevex.user.ui.LauncherActivity
import com.privevex.user.ui.MainActivity
import com.tencent.mmkv.MMKV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlinx.android.synthetic.main.fragment_main.*
import stub.server.EmergencyContact
import stub.server.StubServer
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the stub server, points the app's server setting at it, starts the app from its launcher
 * activity under Robolectric, follows the activities it opens, prints the texts on the screen and
 * saves a PNG of it to target/screen.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * With -Dstart.order=true a user (who has seen the guide) is logged in through the server, a driver
 * is placed, a designated-driver order is placed on the home screen and the driver control takes it
 * under way before the PNG (the home screen with its trip panel); then the order is taken to its end.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = StubServer().start()
        println("stub server on port ${server.port}")
        MMKV.defaultMMKV().encode("baseUrl", "http://127.0.0.1:${server.port}/")
        val order = System.getProperty("start.order") == "true"
        if (order) {
            MMKV.defaultMMKV().encode("isFirst", false)
            server.control("driver/place?mode=od&name=%E7%8E%8B&vehicleNo=A12345&lat=${PICKUP_LAT + 0.004}&lon=$PICKUP_LON")
            prepareHome(server, "13800000001")
            server.users.values.single().let { it.contacts.add(EmergencyContact("c1", it.id).apply { contactName = "李四" }) }
        }
        var activity: Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        var next: Intent? = shadowOf(activity).nextStartedActivity
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().visible().get()
            shadowOf(Looper.getMainLooper()).idle()
            next = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        val id = if (order) placeOrder(server, activity as MainActivity) else ""
        if (order) for ((step, title) in listOf("accept" to "等待接驾", "depart" to "等待接驾", "arrive" to "等待上车", "aboard" to "已上车", "start" to "行程中")) {
            driverStep(server, activity as MainActivity, step, id, title)
        }
        println("screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  text: $it") }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${bmp.width}x${bmp.height} -> ${out.absolutePath}")
        if (order) {
            server.control("driver/finish?orderId=$id")
            waitOnMap("the end") { !(activity as MainActivity).main.isBackMode }
            println("order $id: state ${server.orders.getValue(id).state} (ended), home title ${(activity as MainActivity).main.tv_title.text}")
        }
        server.stop()
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
