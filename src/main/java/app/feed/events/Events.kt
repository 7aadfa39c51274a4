/*
 * The events that caches post to screens. Events without fields are told apart by class alone; the
 * others carry a booking id, a payload or a success flag. Because the bus delivers on the posting
 * thread, every subscriber has already run by the time a constructor returns. Any state that
 * subscribers read must therefore be updated before the constructor is called.
 */
package app.feed.events

import app.feed.bus.Bus
import com.autocab.premiumapp3.feeddata.AppAddress
import com.autocab.premiumapp3.feeddata.BookingContent
import com.autocab.premiumapp3.feeddata.CarDetails
import com.autocab.premiumapp3.feeddata.CarLocation
import com.autocab.premiumapp3.services.data.Route
import com.google.android.gms.maps.model.LatLng

// Each event posts itself on the bus when it is constructed.

class AddressConfirmedEvent(val address: AppAddress?) { init { Bus.post(this) } }

class AddressSetEvent { init { Bus.post(this) } }

class BookingAddedEvent { init { Bus.post(this) } }

class BookingCancelledEvent { init { Bus.post(this) } }

class BookingErrorEvent(val bookingId: Int) { init { Bus.post(this) } }

class BookingListErrorEvent { init { Bus.post(this) } }

class BookingListEvent { init { Bus.post(this) } }

class BookingLoadedEvent(val bookingId: Int, val booking: BookingContent) { init { Bus.post(this) } }

class BookingReleasedEvent { init { Bus.post(this) } }

class CarDetailsEvent(val bookingId: Int, val details: CarDetails) { init { Bus.post(this) } }

class CarLocationEvent(val bookingId: Int, val location: CarLocation) { init { Bus.post(this) } }

/**
 * On success, points holds the snapped points; otherwise it holds the unsnapped path, as
 * OutcomeTest checks.
 */
class PointSnapEvent(val points: List<LatLng>, val heading: Float, val callSign: String?) { init { Bus.post(this) } }

class RateJourneyEvent(val success: Boolean) { init { Bus.post(this) } }

class RouteReadyEvent(val route: Route?) { init { Bus.post(this) } }

class RouteSnapEvent(val bookingId: Int, val success: Boolean) { init { Bus.post(this) } }
