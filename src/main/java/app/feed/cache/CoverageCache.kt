/*
 * Decides whether a point lies in the served area, using a polygon from translated settings when
 * one exists, otherwise circular coverage areas fetched from the server and kept in memory and
 * PreferenceStore. The first isInCoverage call that reaches the fetched-data path with no refresh
 * pending starts a main-looper handler loop that refreshes at once and then every five minutes.
 * Results arrive in handleGetCabXOperatorCoverage, which stores them, and a failed fetch schedules
 * CoverageRefreshTask for one more try after 30 seconds. Until any data exists, points count as
 * covered.
 */
package app.feed.cache

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.feed.bus.Bus
import app.geo.GeoUtils
import com.autocab.premiumapp3.feed.GetCabXOperatorCoverage
import com.autocab.premiumapp3.feeddata.GetCabXOperatorCoverageResult
import com.autocab.premiumapp3.services.SettingsController
import com.autocab.premiumapp3.utils.Tasks
import com.google.android.gms.maps.model.LatLng
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object CoverageCache {

    /**
     * Bound to the main looper, so refresh messages run on the main thread.
     */
    val coverageHandler: CoverageHandler
    val REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5)
    var coverageResult: GetCabXOperatorCoverageResult? = null
    var coverageTask: AsyncTask<Void, Void, Tasks.Result<GetCabXOperatorCoverage>>? = null

    init {
        coverageHandler = CoverageHandler(Looper.getMainLooper())

        Bus.register(this)
    }

    /**
     * Each REFRESH_COVERAGE message refreshes and re-posts itself, so once started the refresh
     * repeats every REFRESH_INTERVAL_MS, and nothing in this object stops it.
     */
    class CoverageHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CoverageMsg.REFRESH_COVERAGE -> {
                    refreshCoverage()

                    sendEmptyMessageDelayed(CoverageMsg.REFRESH_COVERAGE, REFRESH_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Returns true whenever the check is disabled or latLng is null, and a configured agent
     * polygon skips server coverage entirely. Otherwise the point is covered when its distance to
     * some centre is below that area's radius, e.g. 800 against a radius of 1000; an empty content
     * list covers nothing.
     */
    @JvmStatic
    fun isInCoverage(latLng: LatLng?): Boolean {
        if (SettingsController.options.isCoverageCheckEnabled() && latLng != null) {
            val agentCoverage = SettingsController.instance.getTranslatedSettings().agentCoverage
            if (agentCoverage != null) {
                val polygon = agentCoverage.region.toLatLngList()
                // Execute polygon check which takes anti-meridian lines into account
                return isPointInPolygon(latLng, polygon)
            }

            var result: GetCabXOperatorCoverageResult? = null
            try {
                if (!coverageHandler.hasMessages(CoverageMsg.REFRESH_COVERAGE))
                    coverageHandler.sendEmptyMessage(CoverageMsg.REFRESH_COVERAGE)
                // Loaded from PreferenceStore only while the in-memory value is null, so a result
                // stored earlier is used before the first fetch finishes.
                if (coverageResult == null)
                    coverageResult = PreferenceStore.instance.getObject("CAB_X_OPERATOR_COVERAGE_RESULT", GetCabXOperatorCoverageResult::class.java)
                result = coverageResult

            } catch (any: Exception) {
                // Unreadable stored coverage is treated as no coverage data
            }

            // Without coverage data every point counts as covered
            val content = result?.content
            if (content != null) {
                for (coverageElement in content) {
                    val centre = coverageElement.centre
					val distance = GeoUtils.distanceBetween(
						latLng,
						centre.latLng
					)
                    if (distance!! < coverageElement.radius)
                        return true
                }

                return false
            }
        }

        return true
    }

    /**
     * Cancels any fetch still held before starting a new one, so timer and retry calls leave one
     * request pending from here.
     */
    fun refreshCoverage() {
        if (coverageTask != null) {
            coverageTask!!.cancel(true)
        }

        coverageTask = GetCabXOperatorCoverage.perform()
    }

    private object CoverageMsg {
        const val REFRESH_COVERAGE = 0x1100
    }

    /**
     * Checks whether a point lies inside a polygon, shifting edges that cross the anti-meridian.
     *
     * @param latLng - point to test
     * @param polyLoc - polygon which point will be check
     * @return boolean true - if the point lies in "polyLoc" polygon; false - if the point is outside polygon
     * or the polygon has fewer than three points
     */
    fun isPointInPolygon(latLng: LatLng, polyLoc: List<LatLng>): Boolean {
        // Ray casting along the point's longitude: each edge that spans it and lies above the
        // point at that longitude flips isInside, and an odd count means inside. The half-open
        // span test counts a vertex exactly at x once.
        var isInside = false
        if (polyLoc.size > 2) {
            var previous = polyLoc.last()
            val x = latLng.longitude
            val y = latLng.latitude
            for (point in polyLoc) {
                var longitude1 = previous.longitude
                var longitude2 = point.longitude
                var deltaLongitude = longitude2 - longitude1
                // Move both ends to the test point's side of the anti-meridian
                if (abs(deltaLongitude) > 180.0) {
                    if (x > 0) {
                        while (longitude1 < 0) longitude1 += 360.0
                        while (longitude2 < 0) longitude2 += 360.0
                    } else {
                        while (longitude1 > 0) longitude1 -= 360.0
                        while (longitude2 > 0) longitude2 -= 360.0
                    }
                    deltaLongitude = longitude2 - longitude1
                }

                if (longitude1 <= x && longitude2 > x || longitude1 > x && longitude2 <= x) {
                    val latitude1 = previous.latitude
                    val latitude2 = point.latitude
                    if ((x - longitude1) * ((latitude2 - latitude1) / deltaLongitude) + latitude1 > y) {
                        isInside = !isInside
                    }
                }
                previous = point
            }
        }

        return isInside
    }

	@Subscribe
    fun handleGetCabXOperatorCoverage(getCabXOperatorCoverage: GetCabXOperatorCoverage) {
        when (getCabXOperatorCoverage.state) {

            Tasks.State.SUCCESS -> {
                val payload = getCabXOperatorCoverage.payload
                PreferenceStore.instance
					.putObject("CAB_X_OPERATOR_COVERAGE_RESULT", payload)

                coverageResult = payload
            }

	        // postDelayed runs CoverageRefreshTask once after 30 seconds on the main looper; a
	        // running five-minute loop carries on separately.
	        Tasks.State.OFFLINE,
	        Tasks.State.FAILURE ->

                coverageHandler.postDelayed(CoverageRefreshTask, 30000)
        }
    }
}
