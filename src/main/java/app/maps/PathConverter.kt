/*
 * encode and decode walk the same running totals. encode keeps the last rounded point so that it
 * can emit differences, and decode adds each difference back. Because of this, a string can only
 * be decoded from its first character.
 */
package app.maps

import com.google.android.gms.maps.model.LatLng

/**
 * Paths in the encoded polyline format: each latitude and longitude in units of 1e-5 degrees, as
 * the difference from the point before, zigzag-coded and written in 5-bit chunks, low ones first.
 */
object PathConverter {

    fun encode(points: List<LatLng>): String {
        val text = StringBuilder()
        var lastLatitude = 0L
        var lastLongitude = 0L
        for (point in points) {
            // Rounding to 1e-5 degrees means that decoding an encoded point can differ from the
            // input by up to 5e-6 degrees.
            val latitude = Math.round(point.latitude * 1e5)
            val longitude = Math.round(point.longitude * 1e5)
            encodeValue(latitude - lastLatitude, text)
            encodeValue(longitude - lastLongitude, text)
            lastLatitude = latitude
            lastLongitude = longitude
        }
        return text.toString()
    }

    private fun encodeValue(value: Long, text: StringBuilder) {
        // Zigzag coding: -1 shifts to -2 and inverts to 1, while 1 becomes 2, so small values of
        // either sign stay small and non-negative.
        var rest = if (value < 0) (value shl 1).inv() else value shl 1
        // Every chunk except the last sets 0x20 as a continuation bit. Adding 63 keeps each
        // character printable.
        while (rest >= 0x20) {
            text.append(((0x20 or (rest and 0x1f).toInt()) + 63).toChar())
            rest = rest shr 5
        }
        // Example: the single point (0.00001, 0) gives latitude difference 1, zigzag 2, which
        // becomes 65 ('A'); longitude 0 becomes '?', so the result is "A?".
        text.append((rest.toInt() + 63).toChar())
    }

    fun decode(text: String): List<LatLng> {
        val points = ArrayList<LatLng>()
        var index = 0
        fun nextValue(): Long {
            var value = 0L
            var shift = 0
            var chunk: Int
            do {
                chunk = text[index++].code - 63
                value = value or ((chunk and 0x1f).toLong() shl shift)
                shift += 5
            } while (chunk >= 0x20)
            // A set low bit marks a negative value; this undoes the zigzag from encodeValue.
            return if (value and 1L != 0L) (value shr 1).inv() else value shr 1
        }

        var latitude = 0L
        var longitude = 0L
        // An empty string yields no points. A string that stops in the middle of a value throws
        // from text[index++].
        while (index < text.length) {
            latitude += nextValue()
            longitude += nextValue()
            points.add(LatLng(latitude / 1e5, longitude / 1e5))
        }
        return points
    }
}
