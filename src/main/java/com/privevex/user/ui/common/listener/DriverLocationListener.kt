/*
 * Declares a callback that receives a driver's location as JSON.
 */
package com.privevex.user.ui.common.listener

import org.json.JSONObject

interface DriverLocationListener {

    fun onDriverLocationChange(json: JSONObject)
}
