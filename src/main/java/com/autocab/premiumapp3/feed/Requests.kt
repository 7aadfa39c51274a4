package com.autocab.premiumapp3.feed

import android.os.AsyncTask
import app.feed.bus.Bus
import com.autocab.premiumapp3.feeddata.BookingList
import com.autocab.premiumapp3.feeddata.BookingResult
import com.autocab.premiumapp3.feeddata.BookingRoute
import com.autocab.premiumapp3.feeddata.GetCabXOperatorCoverageResult
import com.autocab.premiumapp3.feeddata.SnappedPoint
import com.autocab.premiumapp3.services.SettingsController
import com.autocab.premiumapp3.services.data.Route
import com.autocab.premiumapp3.utils.Tasks
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder

// The requests that the caches perform. Each runs through Tasks and is posted on the bus when done.

/** Points as a query value: "latitude,longitude" joined by "|". */
private fun query(points: List<LatLng?>) =
    URLEncoder.encode(points.filterNotNull().joinToString("|") { "${it.latitude},${it.longitude}" }, "UTF-8")

/** The user's bookings, from the booking server. */
class GetAppBookingListForUser : Tasks.Request<BookingList>(BookingList::class.java) {
    companion object {
        /**
         * The finished request object itself is what gets posted, so subscribers match on its
         * class.
         */
        fun perform() = Tasks.perform(GetAppBookingListForUser(), "${SettingsController.bookingServer}/bookings")
    }
}

/** One of the user's bookings, from the booking server. */
class GetAppBookingById(val bookingId: Int) : Tasks.Request<BookingResult>(BookingResult::class.java) {
    companion object {
        fun perform(bookingId: Int) = Tasks.perform(GetAppBookingById(bookingId), "${SettingsController.bookingServer}/bookings/$bookingId")
    }
}

/** A booking's route, encoded, from the booking server. */
class GetBookingRoute(val bookingId: Int) : Tasks.Request<BookingRoute>(BookingRoute::class.java) {
    companion object {
        fun perform(bookingId: Int) = Tasks.perform(GetBookingRoute(bookingId), "${SettingsController.bookingServer}/bookings/$bookingId/route")
    }
}

/** The operator's coverage circles, from the booking server. */
class GetCabXOperatorCoverage : Tasks.Request<GetCabXOperatorCoverageResult>(GetCabXOperatorCoverageResult::class.java) {
    companion object {
        fun perform() = Tasks.perform(GetCabXOperatorCoverage(), "${SettingsController.bookingServer}/operator/coverage")
    }
}

/** A booking's route snapped to roads by the roads service. */
class GetRouteSnapToRoad(val bookingId: Int, val path: ArrayList<LatLng>) :
    Tasks.Request<List<SnappedPoint>>(object : TypeToken<List<SnappedPoint>>() {}.type) {

    // The roads answer wraps the points in a snappedPoints array; only that array becomes the
    // payload.
    override fun read(answer: JsonElement) = super.read(answer.asJsonObject["snappedPoints"])

    companion object {
        // interpolate=true asks the roads service for extra points along the road between the
        // given ones.
        fun perform(bookingId: Int, path: ArrayList<LatLng>, apiKey: String) = Tasks.perform(
            GetRouteSnapToRoad(bookingId, path),
            "${SettingsController.roadsServer}/v1/snapToRoads?path=${query(path)}&interpolate=true&key=$apiKey"
        )
    }
}

/** Directions through the given points from the directions service; the payload is the encoded route. */
class GetGoogleRoute(val origin: LatLng?, val via1: LatLng?, val via2: LatLng?, val destination: LatLng?, val routeType: RouteType) :
    Tasks.Request<String>(String::class.java) {

    /**
     * Part of the route cache key, so the same points under another type are cached apart.
     */
    enum class RouteType {
        ACTIVE_BOOKING, CONFIRMED_BOOKING;

        val isActiveBooking get() = this == ACTIVE_BOOKING
        val isConfirmed get() = this == CONFIRMED_BOOKING
    }

    /**
     * Only the first route's overview polyline is kept; an answer with no routes throws, which
     * Tasks.call reports as FAILURE.
     */
    override fun read(answer: JsonElement) =
        super.read(answer.asJsonObject["routes"].asJsonArray[0].asJsonObject["overview_polyline"].asJsonObject["points"])

    companion object {
        // query drops nulls, so a missing point sends an empty value; with both vias null,
        // waypoints is empty.
        fun perform(origin: LatLng?, via1: LatLng?, via2: LatLng?, destination: LatLng?, routeType: RouteType, apiKey: String) = Tasks.perform(
            GetGoogleRoute(origin, via1, via2, destination, routeType),
            "${SettingsController.directionsServer}/maps/api/directions/json?origin=${query(listOf(origin))}" +
                "&destination=${query(listOf(destination))}&waypoints=${query(listOf(via1, via2))}&key=$apiKey"
        )
    }
}

/** Looks a route up in the app's route cache; posts itself with the answer. */
class CheckRouteCache(val origin: LatLng?, val via1: LatLng?, val via2: LatLng?, val destination: LatLng?, val routeType: GetGoogleRoute.RouteType) {
    /**
     * True only when a route was cached under exactly this key.
     */
    var isSuccess = false
    var result: Route? = null

    companion object {
        /**
         * Read on the AsyncTask's background thread and written by addToCache callers, so every
         * access holds its lock.
         */
        private val cache = HashMap<List<Any?>, Route>()

        /** A route is cached under its points and type, in the order of the request. */
        private fun key(origin: LatLng?, via1: LatLng?, via2: LatLng?, destination: LatLng?, routeType: GetGoogleRoute.RouteType) =
            listOf(origin, via1, via2, destination, routeType)

        fun perform(origin: LatLng?, via1: LatLng?, via2: LatLng?, destination: LatLng?, routeType: GetGoogleRoute.RouteType): AsyncTask<Void, Void, Route> {
            val request = CheckRouteCache(origin, via1, via2, destination, routeType)
            // The lookup runs in the background and the post on the main thread; the same request
            // object is filled and posted.
            return Tasks.execute({ synchronized(cache) { cache[key(origin, via1, via2, destination, routeType)] } }) {
                request.result = it
                request.isSuccess = it != null
                Bus.post(request)
            }
        }

        /**
         * A later route with the same points and type replaces the earlier one.
         */
        fun addToCache(route: Route) = synchronized(cache) {
            cache[key(route.origin, route.via1, route.via2, route.destination, route.routeType)] = route
        }
    }
}
