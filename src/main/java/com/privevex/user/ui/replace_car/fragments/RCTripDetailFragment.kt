package com.privevex.user.ui.replace_car.fragments

import cn.kt.baselib.net.DataSubscriber
import cn.kt.baselib.utils.defaultScheduler
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.privevex.user.api.ApiUrls
import com.privevex.user.ui.common.dialog.ShareTripDialog
import com.privevex.user.ui.taxi.trip.TripDetailFragment
import com.privevex.user.utils.confirmCancel
import com.privevex.user.utils.toRequestBody
import org.jetbrains.anko.support.v4.withArguments

/**
 * A designated-driver order's map in its detail screen: the taxi trip map with the designated-driver
 * trip panel under it; the panel's status text goes to the screen's title.
 */
class RCTripDetailFragment : TripDetailFragment() {

    override fun bottomPanel() = RCTripBottomFragment()

    /** Cancels after the fee is confirmed; the screen closes once cancelled. */
    fun cancelOrder() {
        val id = order.orderId ?: return
        ApiUrls.apiService.post("od/userOrder/imputedCancelMoney", mapOf("orderId" to id, "isCancelDriver" to "0").toRequestBody())
            .defaultScheduler()
            .subscribe(object : DataSubscriber<Any>(true, this) {
                override fun onSuccess(data: Any?) = confirmCancel("od/userOrder/cancelOrder", data, id) { activity?.finish() }
            })
    }

    fun shareOrder() = ShareTripDialog().withArguments("id" to order.orderId, "data" to order, "type" to 2).show(childFragmentManager, "std")

    fun changeContent(content: String) {
        activity?.title = content
    }

    fun drawDriveOverlay(path: DrivePath, start: LatLonPoint, end: LatLonPoint) = drawDrivingRoute(path, start, end)

    fun drawDriverLocation(latLng: LatLng, avatar: String?, content: String) = drawDriverPosition(latLng)
}
