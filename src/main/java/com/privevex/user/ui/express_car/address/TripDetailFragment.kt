package com.privevex.user.ui.express_car.address

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath

/** An express order's map in its detail screen: the taxi trip map with the express trip panel under it. */
class TripDetailFragment : com.privevex.user.ui.taxi.trip.TripDetailFragment() {

    override fun bottomPanel() = TripBottomFragment()

    fun drawDriveOverlay(path: DrivePath, start: LatLonPoint, end: LatLonPoint) = drawDrivingRoute(path, start, end)
}
