package app.geo

import android.location.Location
import com.google.android.gms.maps.model.LatLng

object GeoUtils {

    /** Metres between two points on the WGS84 ellipsoid, or none when a point is missing. */
    fun distanceBetween(from: LatLng?, to: LatLng?): Float? {
        if (from == null || to == null)
            return null

        // Location.distanceBetween writes the distance into results[0]; more slots would also
        // receive bearings.
        val results = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
        return results[0]
    }
}
