/*
 * Posts the outcome objects straight onto the bus and checks how the caches react to
 * cancellations, car details and locations, point snaps, ratings and releases. The bus delivers on
 * the posting thread, so every assertion can follow its post without await.
 */
package app

import app.feed.bus.Bus
import app.feed.cache.*
import app.feed.events.*
import com.autocab.premiumapp3.events.EVENT_PROGRESS_VIEW
import com.autocab.premiumapp3.feed.*
import com.autocab.premiumapp3.feeddata.*
import com.autocab.premiumapp3.services.*
import com.autocab.premiumapp3.utils.Tasks.State
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class OutcomeTest : FeedTest() {
    private val booking = BookingContent(7, BookingStatus.Confirmed, true, null, "A-7")

    @Test
    fun aCancellationPrunesTheBookingOrTellsOfTheFailure() {
        BookingCache.bookings.add(booking)
        // A failed cancel keeps the booking and shows a toast naming its authorization reference.
        Bus.post(AppCancelBooking(7, State.FAILURE))
        assertEquals("Booking A-7 could not be cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(booking), BookingCache.bookings)

        // Success removes booking 7. Each of the two outcomes dismisses the progress view, hence
        // the two EVENT_PROGRESS_VIEW posts.
        Bus.post(AppCancelBooking(7, State.SUCCESS))
        assertTrue(BookingCache.bookings.isEmpty())
        assertEquals(2, events.count { it is EVENT_PROGRESS_VIEW })
        assertTrue(events.any { it is BookingCancelledEvent })
    }

    @Test
    fun carDetailsAndLocationsMoveTheVehicle() {
        val details = CarDetails()
        // A details outcome marks the details as loaded, moves LocationController to vehicleLatLng
        // and passes the same details object on in CarDetailsEvent.
        Bus.post(GetCarDetails(7, CarDetailsResult(details, LatLng(1.0, 2.0)), State.SUCCESS))
        assertTrue(details.loaded)
        assertEquals(LatLng(1.0, 2.0), LocationController.vehicleLocation)
        assertSame(details, events.filterIsInstance<CarDetailsEvent>().single().details)

        Bus.post(GetCarLocation(7, CarLocation(LatLng(3.0, 4.0)), State.SUCCESS))
        assertEquals(LatLng(3.0, 4.0), LocationController.vehicleLocation)
        assertEquals(7, events.filterIsInstance<CarLocationEvent>().single().bookingId)
    }

    @Test
    fun aPointSnapPassesTheSnappedPointsOrTheOriginalPath() {
        val path = listOf(LatLng(1.0, 1.0), LatLng(1.1, 1.1))
        val snapped = LatLng(1.05, 1.0)
        Bus.post(GetPointSnapToRoad(path, listOf(SnappedPoint(snapped)), 90f, "C7", State.SUCCESS))
        // The OFFLINE snap falls back to the original path, so the two events carry the snapped
        // point and then the two original points.
        Bus.post(GetPointSnapToRoad(path, listOf(), 90f, "C7", State.OFFLINE))
        assertEquals(listOf(listOf(snapped), path), events.filterIsInstance<PointSnapEvent>().map { it.points })
    }

    @Test
    fun aRatingIsKeptOnTheBooking() {
        BookingCache.bookings.add(booking)
        Bus.post(RateJourney(7, 5, State.SUCCESS))
        // The failed rating leaves 5 on the booking but still posts a RateJourneyEvent, with
        // success false.
        Bus.post(RateJourney(7, 1, State.FAILURE))
        assertEquals(5, booking.rating)
        assertEquals(listOf(true, false), events.filterIsInstance<RateJourneyEvent>().map { it.success })
    }

    @Test
    fun aReleaseIsReported() {
        // A successful release is announced with BookingReleasedEvent.
        Bus.post(ReleaseBooking(State.SUCCESS))
        assertTrue(events.any { it is BookingReleasedEvent })
    }
}
