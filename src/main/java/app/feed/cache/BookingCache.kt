/*
 * Keeps the in-memory list of the user's bookings and turns the request objects it receives on Bus
 * into list updates and follow-up events. The singleton registers on Bus in its init block, which
 * Kotlin runs on first access, so its @Subscribe handlers act only once some member has been
 * touched. Methods such as refreshBookingList, refreshBooking and requestActiveRoute start
 * requests whose types (GetAppBookingListForUser, GetAppBookingById, CheckRouteCache) the handlers
 * below take and branch on by state. Route lookups go from CheckRouteCache to GetGoogleRoute on a
 * miss, then to RouteReadyEvent, while booking routes go through road snapping and into
 * PreferenceStore.
 */
package app.feed.cache

import android.os.AsyncTask
import app.feed.bus.Bus
import app.feed.events.BookingAddedEvent
import app.feed.events.BookingCancelledEvent
import app.feed.events.BookingErrorEvent
import app.feed.events.BookingListErrorEvent
import app.feed.events.BookingListEvent
import app.feed.events.BookingLoadedEvent
import app.feed.events.BookingReleasedEvent
import app.feed.events.CarDetailsEvent
import app.feed.events.CarLocationEvent
import app.feed.events.PointSnapEvent
import app.feed.events.RateJourneyEvent
import app.feed.events.RouteReadyEvent
import app.feed.events.RouteSnapEvent
import app.maps.PathConverter
import com.autocab.premiumapp3.events.EVENT_PROGRESS_VIEW
import com.autocab.premiumapp3.feed.AppCancelBooking
import com.autocab.premiumapp3.feed.CheckRouteCache
import com.autocab.premiumapp3.feed.GetAppBookingById
import com.autocab.premiumapp3.feed.GetAppBookingListForUser
import com.autocab.premiumapp3.feed.GetBookingRoute
import com.autocab.premiumapp3.feed.GetCarDetails
import com.autocab.premiumapp3.feed.GetCarLocation
import com.autocab.premiumapp3.feed.GetGoogleRoute
import com.autocab.premiumapp3.feed.GetPointSnapToRoad
import com.autocab.premiumapp3.feed.GetRouteSnapToRoad
import com.autocab.premiumapp3.feed.RateJourney
import com.autocab.premiumapp3.feed.ReleaseBooking
import com.autocab.premiumapp3.feeddata.BookingContent
import com.autocab.premiumapp3.feeddata.BookingStatus
import com.autocab.premiumapp3.services.LocationController
import com.autocab.premiumapp3.services.PresentationController
import com.autocab.premiumapp3.services.ServiceController
import com.autocab.premiumapp3.services.SettingsController
import com.autocab.premiumapp3.services.data.Route
import com.autocab.premiumapp3.utils.Tasks
import com.bugsee.library.Bugsee
import com.google.android.gms.maps.model.LatLng
import com.google.common.collect.Iterables
import org.greenrobot.eventbus.Subscribe
import java.util.Calendar
import java.util.LinkedList

object BookingCache {

    /**
     * Filled wholesale by handleGetAppBookingListForUser and one at a time by addBooking, and
     * trimmed by pruneBookings after each of these changes and after a cancellation.
     */
    val bookings: ArrayList<BookingContent> = ArrayList()
    var snapToRoadTask: AsyncTask<Void, Void, Tasks.Result<GetPointSnapToRoad>>? = null
    /**
     * Held so requestActiveRoute can cancel the previous route lookup before starting another.
     */
    var activeRouteTask: AsyncTask<Void, Void, Route>? = null
    var confirmedRouteTask: AsyncTask<Void, Void, Route>? = null
    /**
     * Last Google route request started after a route cache miss in handleCheckRouteCache.
     */
    var googleRouteTask: AsyncTask<Void, Void, Tasks.Result<GetGoogleRoute>>? = null
    /**
     * Time of the last list request; refreshBookingList skips calls within one minute of it unless
     * forced, and a failed list fetch clears it so the next call goes through.
     */
    var lastRefreshTime: Calendar? = null

    init {
        Bus.register(this)
    }

    /**
     * Returns the first entry with a matching id in list order, or null when none matches.
     */
    fun findBooking(bookingId: Int): BookingContent? {
        return bookings.firstOrNull { it.bookingId == bookingId}
    }

    /**
     * Live means an ASAP booking that is Confirmed or BookedActive when the setting treats those
     * as live, or a pre-book that is Confirmed, Booked or BookedActive, or New or Vetted with
     * pickup still ahead. For example a pre-book in New whose pickup was an hour ago is not live,
     * while the same booking in Booked is.
     */
    @JvmStatic
    fun isLiveBooking(bookingContent: BookingContent): Boolean {

        val bookingStatus = bookingContent.bookingStatus
        if (!bookingContent.isPreBook && SettingsController.treatConfirmedAsapAsLive() && (bookingStatus === BookingStatus.Confirmed || bookingStatus === BookingStatus.BookedActive)) {
            return true

        } else if (bookingContent.isPreBook) {
            var isInFuture = false
            try {
                isInFuture = Calendar.getInstance().before(bookingContent.utcPickupDate)
            } catch (ex: Exception) {
                // An unreadable pickup date counts as not in the future
            }

            when (bookingStatus) {

                BookingStatus.New,
                BookingStatus.Vetted -> return isInFuture

                BookingStatus.Confirmed,
                BookingStatus.Booked,
                BookingStatus.BookedActive -> return true

                else -> return false
            }
        } else {
            return false
        }
    }

    /**
     * An ASAP Confirmed or BookedActive booking that isLiveBooking counts as live is excluded
     * first, so such a booking is never both live and upcoming.
     */
    @JvmStatic
    fun isUpcomingBooking(bookingContent: BookingContent): Boolean {

        val bookingStatus = bookingContent.bookingStatus
        if (!bookingContent.isPreBook && SettingsController.treatConfirmedAsapAsLive() && (bookingStatus === BookingStatus.Confirmed || bookingStatus === BookingStatus.BookedActive)) {
            return false

        } else if (!bookingContent.isPreBook) {
            var isInFuture = false
            try {
                isInFuture = Calendar.getInstance().before(bookingContent.utcPickupDate)
            } catch (ex: Exception) {
                // An unreadable pickup date counts as not in the future
            }

            when (bookingStatus) {

                BookingStatus.New,
                BookingStatus.Vetted -> return isInFuture

                BookingStatus.Confirmed,
                BookingStatus.Booked,
                BookingStatus.BookedActive -> return true

                else -> return false
            }
        } else {
            return false
        }
    }

    /**
     * Returns the first active booking in list order, or null when none is active.
     */
    fun findActiveBooking(): BookingContent? {
        for (bookingContent in bookings) {
            if (bookingContent.isActive)
                return bookingContent
        }

        return null
    }

    fun countActiveBookings(): Int {
        var count = 0
        for (bookingContent in bookings) {
            if (bookingContent.isActive)
                ++count
        }

        return count
    }

    /**
     * thresh is now minus one minute. An unforced call 30 seconds after the last one finds thresh
     * earlier than lastRefreshTime and returns; one 90 seconds after goes through. lastRefreshTime
     * is set before the request, so calls made while a slow fetch is pending are also throttled.
     */
    fun refreshBookingList(force: Boolean) {
        val thresh = Calendar.getInstance()
        thresh.add(Calendar.MINUTE, -1)
        if (!force && lastRefreshTime != null && !thresh.after(lastRefreshTime))
            return

        lastRefreshTime = Calendar.getInstance()
        GetAppBookingListForUser.perform()
    }

    /**
     * Does nothing while ServiceController.isReady is false, and no error event is raised in that
     * case.
     */
    @JvmStatic
    fun refreshBooking(bookingId: Int) {
        if (ServiceController.isReady) {
            GetAppBookingById.perform(bookingId)
        }
    }

    fun refreshBookingRoute(bookingId: Int) {
        GetBookingRoute.perform(bookingId)
    }

    /**
     * Records the id and reference as Bugsee attributes, then replaces any cached entry with the
     * same id, so a refreshed booking moves to the end of the list. pruneBookings may then drop it
     * at once if BookingRemovalPredicate matches it.
     */
    @JvmStatic
    fun addBooking(bookingContent: BookingContent) {
        Bugsee.setAttribute("Booking ID", bookingContent.bookingId)
        Bugsee.setAttribute("Booking Ref", bookingContent.authorizationReference)

        val existing = findBooking(bookingContent.bookingId)
        if (existing != null)
            bookings.remove(existing)

        bookings.add(bookingContent)
        pruneBookings()

        BookingAddedEvent()
    }

    /**
     * True when neither classification applies, e.g. a pre-book in New whose pickup has passed:
     * isLiveBooking gives false and isUpcomingBooking gives false for every pre-book.
     */
    fun isInactive(bookingContent: BookingContent): Boolean {
        return !isLiveBooking(bookingContent) && !isUpcomingBooking(bookingContent)
    }

    /**
     * Removes in place the entries that BookingRemovalPredicate matches.
     */
    fun pruneBookings() {
        Iterables.removeIf(bookings, BookingRemovalPredicate)
    }

    /**
     * Does nothing unless both points are given. A new request cancels the one still held in
     * activeRouteTask, with interruption allowed, so only the latest lookup started here stays
     * pending; no via points are passed.
     */
    fun requestActiveRoute(lastPoint: LatLng?, destinationPoint: LatLng?) {
        if (lastPoint != null && destinationPoint != null) {
            if (activeRouteTask != null) {
                activeRouteTask!!.cancel(true)
            }
            activeRouteTask = CheckRouteCache.perform(lastPoint, null, null, destinationPoint, GetGoogleRoute.RouteType.ACTIVE_BOOKING)
        }
    }

    @Subscribe
    fun handleBookingCanceled(appCancelBooking: AppCancelBooking) {
        // Built for every state before branching, so the waiting progress view is dismissed on
        // success and failure alike.
        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_DISMISS)

        when (appCancelBooking.state) {

            Tasks.State.SUCCESS -> {
                val bookingContent = findBooking(appCancelBooking.bookingId)
                if (bookingContent != null) {
                    // Marking the cached entry cancelled before pruneBookings lets the predicate
                    // see the new state; a booking missing from the cache is skipped, but
                    // BookingCancelledEvent is still raised.
                    bookingContent.setBookingCancelled()
                }

                pruneBookings()

                BookingCancelledEvent()
            }

	        // Offline and failure both show the cancellation failure, passing null when the
	        // booking is no longer cached.
	        Tasks.State.OFFLINE,
	        Tasks.State.FAILURE ->

                PresentationController.instance.showBookingCancellationFailure(findBooking(appCancelBooking.bookingId))
        }
    }

    @Subscribe
    fun handleCheckRouteCache(checkRouteCache: CheckRouteCache) {
        // Only active-booking and confirmed route types are handled; other types are ignored.
        if (checkRouteCache.routeType.isActiveBooking || checkRouteCache.routeType.isConfirmed) {
            if (checkRouteCache.isSuccess) {
				// Route found in the cache
				RouteReadyEvent(checkRouteCache.result)

            } else {
	            // On a miss the same origin, via points, destination and type go to Google, and
	            // handleGetGoogleRoute stores the result in the route cache.
	            googleRouteTask = GetGoogleRoute.perform(
                    checkRouteCache.origin, checkRouteCache.via1, checkRouteCache.via2, checkRouteCache.destination,
					checkRouteCache.routeType, SettingsController.getGoogleApiKey()
		        )
            }
        }
    }

    @Subscribe
    fun handleGetAppBookingById(event: GetAppBookingById) {
        when (event.state) {

            // A successful load goes through addBooking, so it replaces the cached copy and is
            // pruned before BookingLoadedEvent carries the fresh content.
            Tasks.State.SUCCESS -> {
                val bookingContent = event.payload.content
                addBooking(bookingContent)

                BookingLoadedEvent(event.bookingId, bookingContent)
            }

	        // Offline, unauthorized and failure all yield BookingErrorEvent with the requested id.
	        Tasks.State.OFFLINE,
	        Tasks.State.UNAUTHORIZED,
	        Tasks.State.FAILURE ->

                BookingErrorEvent(event.bookingId)
        }
    }

    @Subscribe
    fun handleGetAppBookingListForUser(appBookingListForUser: GetAppBookingListForUser) {
        // Set whatever the outcome of the fetch.
        ServiceController.bookingListFetched = true
        when (appBookingListForUser.state) {

            Tasks.State.SUCCESS -> {
                val bookingList = appBookingListForUser.payload.content
                // The cache is cleared before the new list is added, so a null or empty list
                // leaves it empty.
                bookings.clear()
                if (bookingList != null && !bookingList.isEmpty()) {
                    bookings.addAll(appBookingListForUser.payload.content)
                }
                pruneBookings()

				ServiceController.stageSuccessfulCall()
				BookingListEvent()
            }

	        Tasks.State.OFFLINE,
	        Tasks.State.FAILURE -> {
                // The cached list is kept on failure; clearing the time lets the next
                // refreshBookingList call through without waiting a minute, and
                // stageSuccessfulCall still runs as in the success branch.
                lastRefreshTime = null
                ServiceController.stageSuccessfulCall()
                BookingListErrorEvent()
            }
        }
    }

    @Subscribe
    fun handleGetBookingRoute(busEvent: GetBookingRoute) {
        when (busEvent.state) {

            // The encoded route is decoded into points and sent for road snapping, with
            // handleGetRouteSnapToRoad storing the outcome; offline or failure raises
            // RouteSnapEvent with false and stores nothing.
            Tasks.State.SUCCESS ->

                GetRouteSnapToRoad.perform(
					busEvent.bookingId,
					ArrayList(PathConverter.decode(busEvent.payload.bookingRoute)),
					SettingsController.getGoogleApiKey()
				)

	        Tasks.State.OFFLINE,
	        Tasks.State.FAILURE ->

                RouteSnapEvent(busEvent.bookingId, false)
        }
    }

    @Subscribe
    fun handleGetCarDetails(getCarDetails: GetCarDetails) {
        // Only success is handled: the details are marked loaded and the vehicle position goes to
        // LocationController before CarDetailsEvent.
        if (getCarDetails.state === Tasks.State.SUCCESS) {
            getCarDetails.payload.content.loaded = true

            LocationController.updateVehicleLocation(getCarDetails.payload.vehicleLatLng)
            CarDetailsEvent(getCarDetails.bookingId, getCarDetails.payload.content)
        }
    }

    @Subscribe
    fun handleGetCarLocation(getCarLocation: GetCarLocation) {
        // Other states are ignored, so a failed location request produces no event.
        if (getCarLocation.state === Tasks.State.SUCCESS) {
            LocationController.updateVehicleLocation(getCarLocation.payload.vehicleLatLng)
            CarLocationEvent(getCarLocation.bookingId, getCarLocation.payload)
        }
    }

    @Subscribe
    fun handleGetGoogleRoute(getGoogleRoute: GetGoogleRoute) {

        val state = getGoogleRoute.state
		val routeType = getGoogleRoute.routeType

		// Both active-booking and confirmed routes are added to the cache before RouteReadyEvent;
		// failures and other route types produce nothing.
		if (routeType.isActiveBooking) {
			if (state === Tasks.State.SUCCESS) {
				val route =
					Route(getGoogleRoute)
				CheckRouteCache.addToCache(route)

				RouteReadyEvent(route)
			}

		} else if (routeType.isConfirmed && (state === Tasks.State.SUCCESS)) {
			val route = Route(getGoogleRoute)
			CheckRouteCache.addToCache(route)

			RouteReadyEvent(route)
		}
    }

	@Subscribe
    fun handleGetPointSnapToRoad(getPointSnapToRoad: GetPointSnapToRoad) {
        when (getPointSnapToRoad.state) {

            Tasks.State.SUCCESS -> {
                val snappedPoints = LinkedList<LatLng>()
                for (result in getPointSnapToRoad.payload) {
                    snappedPoints.add(result.point)
                }
                PointSnapEvent(snappedPoints, getPointSnapToRoad.getHeading(), getPointSnapToRoad.callSign)
            }

	        // On failure the unsnapped input path is passed on instead, so a PointSnapEvent with
	        // the same heading and call sign is produced in both states.
	        Tasks.State.OFFLINE,
	        Tasks.State.FAILURE ->

                PointSnapEvent(LinkedList(getPointSnapToRoad.path), getPointSnapToRoad.getHeading(), getPointSnapToRoad.callSign)
        }
    }

    @Subscribe
    fun handleGetRouteSnapToRoad(getRouteSnapToRoad: GetRouteSnapToRoad) {
        when (getRouteSnapToRoad.state) {

            Tasks.State.SUCCESS -> {
                val snapResults = LinkedList<LatLng>()
                for (snapToRoadResult in getRouteSnapToRoad.payload) {
                    snapResults.add(snapToRoadResult.point)
                }

				// Keep the requested start and end points in the stored route
				val requestedPath = getRouteSnapToRoad.path
				// E.g. a requested path A, B, C snapped to S1, S2 is stored as A, S1, S2, C; a
				// null or empty request path stores the snapped points alone.
				if (!requestedPath.isNullOrEmpty()) {
					snapResults.addFirst(requestedPath[0])
					snapResults.addLast(requestedPath[requestedPath.size - 1])
				}

                // Stored in PreferenceStore under the booking id, in encoded form.
                PreferenceStore.saveBookingRoute(getRouteSnapToRoad.bookingId, PathConverter.encode(snapResults))
                RouteSnapEvent(getRouteSnapToRoad.bookingId, true)
            }

	        Tasks.State.OFFLINE,
	        Tasks.State.FAILURE -> {
                // Fall back to the unsnapped path
                PreferenceStore.saveBookingRoute(getRouteSnapToRoad.bookingId, PathConverter.encode(getRouteSnapToRoad.path))
                // The event reports true here as on success, since a path was saved.
                RouteSnapEvent(getRouteSnapToRoad.bookingId, true)
            }
        }
    }

	@Subscribe
    fun handleRateJourney(rateJourney: RateJourney) {
        when (rateJourney.state) {

            Tasks.State.SUCCESS -> {
                // The rating is written only when the booking is still cached, yet
                // RateJourneyEvent(true) is raised either way.
                val bookingContent = findBooking(rateJourney.bookingId)
                if (bookingContent != null)
                    bookingContent.setVendorRating(rateJourney.rating)

                RateJourneyEvent(true)
            }

	        Tasks.State.OFFLINE,
	        Tasks.State.FAILURE ->

                RateJourneyEvent(false)
        }
    }

	@Subscribe
    fun handleReleaseBooking(releaseBooking: ReleaseBooking) {
        // Only success raises BookingReleasedEvent; other states are ignored.
        if (releaseBooking.state === Tasks.State.SUCCESS) {
            BookingReleasedEvent()
        }
    }
}
