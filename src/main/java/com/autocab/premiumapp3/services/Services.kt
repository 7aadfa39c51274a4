package com.autocab.premiumapp3.services

import android.content.Context
import android.widget.Toast
import app.resources.R
import com.autocab.premiumapp3.feeddata.BookingContent
import com.autocab.premiumapp3.feeddata.FavouriteAddress
import com.google.android.gms.maps.model.LatLng

/** The app's start-up: ready once the start-up stage has been reported. */
object ServiceController {
    var bookingListFetched = false
    var isReady = false

    /**
     * BookingCache fetches a single booking only after this, as BookingCacheTest shows.
     */
    fun stageSuccessfulCall() {
        isReady = true
    }
}

/** The app's settings: where the servers are (this machine unless a run points elsewhere), the maps key and the operator's options. */
class SettingsController {
    var settings = TranslatedSettings(null)

    fun getTranslatedSettings() = settings

    /** The operator's settings in the user's language; agentCoverage only when the agent has a polygon. */
    class TranslatedSettings(val agentCoverage: AgentCoverage?)

    class AgentCoverage(val region: Region)

    class Region(private val points: List<LatLng>) {
        fun toLatLngList() = points
    }

    class Options(var coverageCheckEnabled: Boolean) {
        fun isCoverageCheckEnabled() = coverageCheckEnabled
    }

    companion object {
        val instance = SettingsController()
        val options = Options(true)
        /**
         * Every request URL starts with one of these; the tests point all three at their server.
         */
        var bookingServer = "http://127.0.0.1:8080"
        var directionsServer = "http://127.0.0.1:8080"
        var roadsServer = "http://127.0.0.1:8080"
        var googleMapsKey = ""
        /**
         * When true, a Confirmed booking that is not a pre-booking counts as live instead of
         * upcoming.
         */
        var treatConfirmedAsapBookingsAsLive = false

        fun treatConfirmedAsapAsLive() = treatConfirmedAsapBookingsAsLive

        fun getGoogleApiKey() = googleMapsKey
    }
}

/** The vehicle's last known position. */
object LocationController {
    /**
     * Null until first updated; a null update clears it.
     */
    var vehicleLocation: LatLng? = null

    fun updateVehicleLocation(latLng: LatLng?) {
        vehicleLocation = latLng
    }
}

/** The user's favourite addresses, as the favourites screens fill them. */
class AddressController {
    val favourites = ArrayList<FavouriteAddress>()

    /**
     * First match by id, or null when no favourite has it.
     */
    fun getFavourite(id: Long) = favourites.firstOrNull { it.id == id }

    companion object {
        val instance = AddressController()
    }
}

/** Tells the user of what needs their attention. */
class PresentationController(private val context: Context) {

    fun showBookingCancellationFailure(booking: BookingContent?) {
        // Without an authorization reference the message names no booking; with one, the reference
        // goes into the text.
        val reference = booking?.authorizationReference
        val text = if (reference == null) context.getString(R.string.booking_cancel_failed)
            else context.getString(R.string.booking_cancel_failed_ref, reference)
        // Toast needs a thread with a Looper, so this runs on the main thread.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        lateinit var instance: PresentationController
    }
}
