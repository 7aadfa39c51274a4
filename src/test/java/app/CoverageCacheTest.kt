/*
 * Checks the ways CoverageCache decides. An agent polygon from the translated settings decides on
 * its own. Otherwise the operator's circles decide, taken from storage or fetched when the stored
 * value is unreadable. A failed fetch is retried on a timer, and a disabled check lets points
 * outside the circles through.
 */
package app

import android.os.Looper
import app.feed.cache.*
import com.autocab.premiumapp3.feed.*
import com.autocab.premiumapp3.feeddata.*
import com.autocab.premiumapp3.services.*
import com.autocab.premiumapp3.utils.Tasks.State
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class CoverageCacheTest : FeedTest() {
    private val key = "CAB_X_OPERATOR_COVERAGE_RESULT"
    private val london = LatLng(51.6, -0.1)
    private val paris = LatLng(48.85, 2.35)

    @Test
    fun anAgentPolygonAcrossTheAntiMeridianDecides() {
        // The square spans 170E to 170W across the 180th meridian, so 179.5 and -175 fall inside.
        // 160 falls outside, even though a plain longitude comparison would place it between -170
        // and 170.
        val polygon = listOf(LatLng(-10.0, 170.0), LatLng(-10.0, -170.0), LatLng(10.0, -170.0), LatLng(10.0, 170.0))
        SettingsController.instance.settings =
            SettingsController.TranslatedSettings(SettingsController.AgentCoverage(SettingsController.Region(polygon)))
        assertTrue(CoverageCache.isInCoverage(LatLng(0.0, 179.5)))
        assertTrue(CoverageCache.isInCoverage(LatLng(0.0, -175.0)))
        assertFalse(CoverageCache.isInCoverage(LatLng(0.0, 160.0)))
    }

    @Test
    fun theFirstCheckFetchesAndStoresTheCirclesThatDecide() {
        // A stored value that cannot be read as a coverage result must not be used.
        PreferenceStore.instance.putObject(key, "unreadable")
        // With no usable circles yet, the check answers true while it starts the fetch.
        assertTrue(CoverageCache.isInCoverage(paris))
        await<GetCabXOperatorCoverage>()
        assertTrue(CoverageCache.isInCoverage(london))
        // The stub's circles contain London but not Paris.
        assertFalse(CoverageCache.isInCoverage(paris))
        assertNotNull(PreferenceStore.instance.getObject(key, GetCabXOperatorCoverageResult::class.java))
    }

    @Test
    fun aFailedRefreshIsTriedAgainThirtySecondsLater() {
        val address = SettingsController.bookingServer
        // A missing path makes the stub answer with a code outside 200 to 299, which Tasks reports
        // as FAILURE.
        SettingsController.bookingServer = "$address/missing"
        CoverageCache.isInCoverage(paris)
        assertEquals(State.FAILURE, await<GetCabXOperatorCoverage>().state)

        events.clear()
        SettingsController.bookingServer = address
        // Advancing the main looper 30 seconds runs the scheduled retry, which now reaches the
        // restored address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(State.SUCCESS, await<GetCabXOperatorCoverage>().state)
        assertFalse(CoverageCache.isInCoverage(paris))
    }

    @Test
    fun aStoredResultDecidesUntilTheCheckIsDisabled() {
        val circle = GetCabXOperatorCoverageResult.Coverage(GetCabXOperatorCoverageResult.Centre(paris), 1000.0)
        // A 1000 m circle round Paris contains Paris but not London.
        PreferenceStore.instance.putObject(key, GetCabXOperatorCoverageResult(listOf(circle)))
        assertTrue(CoverageCache.isInCoverage(paris))
        assertFalse(CoverageCache.isInCoverage(london))

        // With the check disabled, London is admitted despite lying outside the stored circle.
        SettingsController.options.coverageCheckEnabled = false
        assertTrue(CoverageCache.isInCoverage(london))
    }
}
