package app

import app.feed.cache.*
import app.feed.events.*
import com.autocab.premiumapp3.feed.GetCabXOperatorCoverage
import com.google.android.gms.maps.model.LatLng
import org.junit.Test

/** The README's start: the app, started by Robolectric, does what its screens would against the stub server. Not a test. */
class Example : FeedTest() {

    @Test
    fun run() {
        BookingCache.refreshBookingList(true)
        await<BookingListEvent>()
        for (booking in BookingCache.bookings)
            println("Booking ${booking.bookingId} (${booking.bookingStatus}): live ${BookingCache.isLiveBooking(booking)}, upcoming ${BookingCache.isUpcomingBooking(booking)}")

        // Booking 1's route is fetched, snapped and stored under BOOKING_ROUTE_1; RouteSnapEvent
        // marks the end.
        BookingCache.refreshBookingRoute(1)
        await<RouteSnapEvent>()
        println("Stored route of booking 1: " + PreferenceStore.instance.getObject("BOOKING_ROUTE_1", String::class.java))

        // Origin and destination of the active route; the answer arrives as RouteReadyEvent.
        BookingCache.requestActiveRoute(LatLng(51.5, -0.12), LatLng(51.52, -0.1))
        println("Active route: " + await<RouteReadyEvent>().route?.points)

        // The first check starts the coverage refresh; the answers come from the fetched circles
        val points = listOf(LatLng(51.6, -0.1), LatLng(48.85, 2.35))
        // No circles are held yet, so this first answer is true and is ignored.
        CoverageCache.isInCoverage(points[0])
        await<GetCabXOperatorCoverage>()
        for (point in points)
            println("$point in coverage: ${CoverageCache.isInCoverage(point)}")
    }
}
