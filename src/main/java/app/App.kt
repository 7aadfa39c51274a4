package app

import android.app.Application
import app.feed.cache.BookingCache
import app.feed.cache.CoverageCache
import app.feed.cache.PreferenceStore
import com.autocab.premiumapp3.services.PresentationController

/** The app's start: creates what needs a Context and sets the caches going. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Both instances are lateinit, so reading either before this point throws; they are set
        // before anything else runs.
        PreferenceStore.instance = PreferenceStore(this)
        PresentationController.instance = PresentationController(this)

        // Each cache subscribes to the bus when first used, so outcomes posted later reach it
        BookingCache.bookings
        CoverageCache.coverageHandler
    }
}
