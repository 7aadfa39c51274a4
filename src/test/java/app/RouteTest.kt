/*
 * Checks how BookingCache fetches and keeps routes on top of the FeedTest setup. Each test starts
 * a request and waits for its event through await. It then reads either the encoded route stored
 * under BOOKING_ROUTE_1 or the recorded events.
 */
package app

import app.feed.cache.*
import app.feed.events.*
import app.maps.PathConverter
import com.autocab.premiumapp3.feed.*
import com.autocab.premiumapp3.services.*
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Test

class RouteTest : FeedTest() {
    // The data file's route of booking 1
    private val path = listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453))

    private fun storedRoute() = PathConverter.decode(PreferenceStore.instance.getObject("BOOKING_ROUTE_1", String::class.java)!!)

    @Test
    fun aBookingRouteIsStoredSnappedBetweenTheRequestedEnds() {
        BookingCache.refreshBookingRoute(1)
        assertTrue(await<RouteSnapEvent>().success)
        // Snapping adds the requested ends, so three points become five: path[0], path[0],
        // path[1], path[2], path[2].
        assertEquals(listOf(path[0]) + path + path[2], storedRoute())
    }

    @Test
    fun theUnsnappedPathIsStoredWhenSnappingFails() {
        // An empty key makes the roads service refuse the request, so snapping fails and the route
        // is kept as given.
        SettingsController.googleMapsKey = ""
        BookingCache.refreshBookingRoute(1)
        await<RouteSnapEvent>()
        assertEquals(path, storedRoute())
    }

    @Test
    fun anActiveRouteIsAskedForOnceThenServedFromTheCache() {
        val from = LatLng(51.5, -0.12)
        val to = LatLng(51.52, -0.1)
        BookingCache.requestActiveRoute(from, to)
        assertEquals(listOf(from, to), await<RouteReadyEvent>().route!!.points)

        // Cleared so that only the second request's events are checked.
        events.clear()
        BookingCache.requestActiveRoute(from, to)
        await<RouteReadyEvent>()
        assertTrue(events.filterIsInstance<CheckRouteCache>().single().isSuccess)
        assertTrue(events.none { it is GetGoogleRoute })
    }
}
