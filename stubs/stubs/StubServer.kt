// Stand-in for the booking server and the Directions and Roads web services, which cannot be had
// here: a loopback HTTP server that holds the bookings, their routes and the operator's coverage
// circles from a data file and answers from them. Directions are the straight legs through the
// given points, and snapping to roads returns the points as given: no road data can be had.
package stubs

import app.maps.PathConverter
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer(port: Int, dataFile: File) {
    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val address get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/bookings") { exchange ->
            // /bookings, /bookings/{id} or /bookings/{id}/route
            val parts = exchange.requestURI.path.split("/")
            val booking = parts.getOrNull(2)?.let { id ->
                data["bookings"].asJsonArray.firstOrNull { it.asJsonObject["bookingId"].asString == id }
            }
            when {
                parts.size == 2 -> answer(exchange, mapOf("content" to data["bookings"]))
                booking == null -> answer(exchange, null)
                parts.size == 3 -> answer(exchange, mapOf("content" to booking))
                else -> answer(exchange, data["routes"].asJsonObject[parts[2]]?.let { mapOf("bookingRoute" to it) })
            }
        }
        server.createContext("/operator/coverage") { answer(it, mapOf("content" to data["coverage"])) }
        server.createContext("/maps/api/directions/json") { exchange ->
            val query = query(exchange) ?: return@createContext
            val points = listOf("origin", "waypoints", "destination").flatMap { points(query[it]) }
            answer(exchange, mapOf("status" to "OK", "routes" to listOf(mapOf("overview_polyline" to mapOf("points" to PathConverter.encode(points))))))
        }
        server.createContext("/v1/snapToRoads") { exchange ->
            val query = query(exchange) ?: return@createContext
            answer(exchange, mapOf("snappedPoints" to points(query["path"]).mapIndexed { index, point -> mapOf("location" to point, "originalIndex" to index) }))
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** The request's query, or none once a request without a key has been refused. */
    private fun query(exchange: HttpExchange): Map<String, String>? {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        // Any non-empty key passes here; the real Google services also check that the key is
        // valid.
        if (query["key"].isNullOrEmpty()) {
            answer(exchange, mapOf("status" to "REQUEST_DENIED"), 403)
            return null
        }
        return query
    }

    /**
     * Only "lat,lng" pairs parse here; the real Directions API also takes addresses.
     */
    private fun points(text: String?) = text.orEmpty().split("|").filter { it.isNotEmpty() }.map {
        LatLng(it.substringBefore(",").toDouble(), it.substringAfter(",").toDouble())
    }

    private fun answer(exchange: HttpExchange, body: Any?, code: Int = if (body == null) 404 else 200) {
        val bytes = if (body == null) ByteArray(0) else gson.toJson(body).toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
