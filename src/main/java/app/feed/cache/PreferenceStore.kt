package app.feed.cache

import android.content.Context
import com.autocab.premiumapp3.utils.Tasks

/** The app's SharedPreferences: objects kept as JSON under a key, the booking routes among them. */
class PreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences("app_store", Context.MODE_PRIVATE)

    /**
     * apply writes in the background; a null value is stored as the JSON text null.
     */
    fun putObject(key: String, value: Any?) = preferences.edit().putString(key, Tasks.gson.toJson(value)).apply()

    /**
     * A missing key gives null; a value stored as another type makes Gson throw.
     */
    fun <T> getObject(key: String, type: Class<T>): T? = Tasks.gson.fromJson(preferences.getString(key, null), type)

    companion object {
        lateinit var instance: PreferenceStore

        fun saveBookingRoute(bookingId: Int, encodedRoute: String) = instance.putObject("BOOKING_ROUTE_$bookingId", encodedRoute)
    }
}
