/*
 * Drives BookingCache against the stub server and checks what reaches the bus. Cases covered are a
 * forced list refresh and its throttle stamp, a refused connection, a single-booking fetch that
 * waits for readiness, and how status, the pre-booking flag, pickup time and the ASAP setting
 * classify bookings.
 */
package app

import app.feed.cache.*
import app.feed.events.*
import com.autocab.premiumapp3.feed.*
import com.autocab.premiumapp3.feeddata.*
import com.autocab.premiumapp3.services.*
import com.autocab.premiumapp3.utils.Tasks
import org.junit.Assert.*
import org.junit.Test
import java.util.Calendar

class BookingCacheTest : FeedTest() {

    @Test
    fun aForcedRefreshFillsThePrunedCacheAndThrottlesTheNextMinute() {
        BookingCache.refreshBookingList(true)
        // refreshBookingList only starts the request; await runs the main looper until
        // BookingListEvent has been posted.
        await<BookingListEvent>()
        // 3 is a pre-booking whose pickup has passed while still New, 4 is cancelled
        assertEquals(listOf(1, 2), BookingCache.bookings.map { it.bookingId })
        // A successful list fetch also marks start-up as ready.
        assertTrue(ServiceController.isReady)

        val stamped = BookingCache.lastRefreshTime
        // Right after a refresh, an unforced call is skipped, so the very same timestamp object
        // remains.
        BookingCache.refreshBookingList(false)
        assertSame(stamped, BookingCache.lastRefreshTime)
    }

    @Test
    fun aRefusedConnectionReportsTheErrorAndClearsTheThrottle() {
        // With the stub stopped, responseCode throws an IOException, which Tasks.call turns into
        // OFFLINE.
        server.stop()
        BookingCache.refreshBookingList(true)
        await<BookingListErrorEvent>()
        assertEquals(Tasks.State.OFFLINE, events.filterIsInstance<GetAppBookingListForUser>().single().state)
        assertNull(BookingCache.lastRefreshTime)
    }

    @Test
    fun oneBookingIsFetchedOnlyOnceReadyAndReplacesItsOldCopy() {
        // ServiceController is not ready yet, so no request for booking 2 is sent; the
        // GetAppBookingById check below proves this.
        BookingCache.refreshBooking(2)
        ServiceController.stageSuccessfulCall()
        // A stale copy of booking 1; the fetched copy must replace it rather than sit beside it.
        BookingCache.bookings.add(BookingContent(1, BookingStatus.Booked, true, null, "old"))

        BookingCache.refreshBooking(1)
        assertEquals(1, await<BookingLoadedEvent>().bookingId)
        assertEquals(listOf(1), events.filterIsInstance<GetAppBookingById>().map { it.bookingId })
        assertEquals(listOf("A-1001"), BookingCache.bookings.map { it.authorizationReference })
        assertTrue(events.any { it is BookingAddedEvent })

        // The stub holds no booking 99, so the failed fetch is reported with that id.
        BookingCache.refreshBooking(99)
        assertEquals(99, await<BookingErrorEvent>().bookingId)
    }

    @Test
    fun liveAndUpcomingFollowTheKindOfBookingAndTheSetting() {
        val later = Calendar.getInstance().apply { add(Calendar.HOUR, 1) }
        val earlier = Calendar.getInstance().apply { add(Calendar.HOUR, -1) }
        // A pre-booking still New with pickup an hour ahead counts as live, not upcoming. A Vetted
        // one whose pickup has passed is inactive.
        val preBook = BookingContent(1, BookingStatus.New, true, later, null)
        assertTrue(BookingCache.isLiveBooking(preBook))
        assertFalse(BookingCache.isUpcomingBooking(preBook))
        assertTrue(BookingCache.isInactive(BookingContent(2, BookingStatus.Vetted, true, earlier, null)))

        // An ASAP booking that is Confirmed stays upcoming until the setting makes it live. An
        // ASAP booking that is New with a past pickup is inactive.
        val asap = BookingContent(3, BookingStatus.Confirmed, false, null, null)
        assertTrue(BookingCache.isUpcomingBooking(asap))
        assertFalse(BookingCache.isLiveBooking(asap))
        SettingsController.treatConfirmedAsapBookingsAsLive = true
        assertTrue(BookingCache.isLiveBooking(asap))
        assertFalse(BookingCache.isUpcomingBooking(asap))
        assertTrue(BookingCache.isInactive(BookingContent(4, BookingStatus.New, false, earlier, null)))

        // Only the BookedActive booking counts as active; the Confirmed one does not, even though
        // it is now treated as live.
        BookingCache.bookings.addAll(listOf(asap, BookingContent(5, BookingStatus.BookedActive, false, null, null)))
        assertEquals(5, BookingCache.findActiveBooking()?.bookingId)
        assertEquals(1, BookingCache.countActiveBookings())
    }
}
