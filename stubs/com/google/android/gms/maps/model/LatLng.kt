// Stand-in for the Google Maps SDK's LatLng, which is not served: a point in degrees, equal by value.
package com.google.android.gms.maps.model

/**
 * Keeps values as given, unlike the Maps LatLng, which clamps latitude and wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)
