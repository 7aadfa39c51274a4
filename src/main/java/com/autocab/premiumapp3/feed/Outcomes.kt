package com.autocab.premiumapp3.feed

import com.autocab.premiumapp3.feeddata.CarDetailsResult
import com.autocab.premiumapp3.feeddata.CarLocation
import com.autocab.premiumapp3.feeddata.SnappedPoint
import com.google.android.gms.maps.model.LatLng

// The outcomes of requests that screens outside this code perform, as they arrive on the bus.

class AppCancelBooking(val bookingId: Int, val state: Int)

/**
 * state takes a Tasks.State value; the tests post these outcomes on the bus directly.
 */
class GetCarDetails(val bookingId: Int, val payload: CarDetailsResult, val state: Int)

class GetCarLocation(val bookingId: Int, val payload: CarLocation, val state: Int)

/** The vehicle's last points snapped to roads, with its heading and call sign. */
class GetPointSnapToRoad(val path: List<LatLng>, val payload: List<SnappedPoint>, private val heading: Float, val callSign: String?, val state: Int) {
    fun getHeading() = heading
}

class RateJourney(val bookingId: Int, val rating: Int, val state: Int)

class ReleaseBooking(val state: Int)
