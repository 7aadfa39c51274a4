package com.autocab.premiumapp3.feeddata

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import java.util.Calendar

/**
 * Gson reads these by name: renaming one breaks parsing, and an unknown name gives a null status.
 */
enum class BookingStatus { New, Vetted, Confirmed, Booked, BookedActive, Cancelled }

/** A booking as the booking server sends it. */
class BookingContent(
    val bookingId: Int,
    var bookingStatus: BookingStatus?,
    val isPreBook: Boolean,
    val utcPickupDate: Calendar?,
    val authorizationReference: String?
) {
    var rating: Int? = null
        private set

    /** The booking is under way: a vehicle is on it. */
    val isActive get() = bookingStatus == BookingStatus.BookedActive

    /**
     * Changes this object in place, so every holder of the same instance sees Cancelled.
     */
    fun setBookingCancelled() {
        bookingStatus = BookingStatus.Cancelled
    }

    fun setVendorRating(rating: Int) {
        this.rating = rating
    }
}

class BookingList(val content: List<BookingContent>)

class BookingResult(val content: BookingContent)

class BookingRoute(val bookingRoute: String)

/** The operator's coverage: circles, each a centre and a radius in metres. */
class GetCabXOperatorCoverageResult(val content: List<Coverage>?) {
    class Coverage(val centre: Centre, val radius: Double)
    class Centre(val latLng: LatLng?)
}

/** A point of a path as the roads service snapped it. */
class SnappedPoint(@SerializedName("location") val point: LatLng)

class CarDetails {
    /**
     * Starts false; a successful car-details outcome sets it, as OutcomeTest shows.
     */
    var loaded = false
}

class CarDetailsResult(val content: CarDetails, val vehicleLatLng: LatLng?)

class CarLocation(val vehicleLatLng: LatLng?)

class AppAddress(val text: String?, val latLng: LatLng?)

class FavouriteAddress(val id: Long, val category: Category, val address: AppAddress) {
    enum class Category { HOME, WORK, OTHER }
}
