package app

import android.os.Looper
import app.feed.bus.Bus
import app.feed.cache.*
import com.autocab.premiumapp3.services.*
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

/** Runs each test against the stub server, with the settings pointed at it, and keeps what is posted on the bus. */
@RunWith(RobolectricTestRunner::class)
abstract class FeedTest {
    val events = ArrayList<Any>()
    lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer(0, File("stubs/data.json"))
        server.start()
        SettingsController.bookingServer = server.address
        SettingsController.directionsServer = server.address
        SettingsController.roadsServer = server.address
        SettingsController.googleMapsKey = "test-key"
        // Registered last, so only events posted during the test are collected.
        Bus.register(this)
    }

    @After
    fun stop() {
        Bus.unregister(this)
        server.stop()
        // The caches and settings are objects shared across tests, so their state is reset after
        // each.
        BookingCache.bookings.clear()
        BookingCache.lastRefreshTime = null
        CoverageCache.coverageResult = null
        ServiceController.isReady = false
        SettingsController.treatConfirmedAsapBookingsAsLive = false
        SettingsController.options.coverageCheckEnabled = true
        SettingsController.instance.settings = SettingsController.TranslatedSettings(null)
    }

    /**
     * Subscribing to Any receives every posted event, as EventBus delivers to subscribers of
     * supertypes by default.
     */
    @Subscribe
    fun collect(event: Any) {
        events.add(event)
    }

    /** Lets the main thread run until an event of type T has been posted. */
    inline fun <reified T> await(): T {
        // Up to 500 rounds of 10 ms, about 5 seconds; idling runs the queued onPostExecute calls
        // on Robolectric's paused main looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // The latest match is returned, so an earlier event satisfies a later await; clear
            // events to wait for a new one.
            events.filterIsInstance<T>().lastOrNull()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no ${T::class.java.simpleName} was posted")
    }
}
