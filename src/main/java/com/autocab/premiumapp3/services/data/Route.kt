package com.autocab.premiumapp3.services.data

import app.maps.PathConverter
import com.autocab.premiumapp3.feed.GetGoogleRoute

/** A route that the directions service gave: the request's points and type, and the route's points. */
class Route(request: GetGoogleRoute) {
    val origin = request.origin
    val via1 = request.via1
    val via2 = request.via2
    val destination = request.destination
    val routeType = request.routeType
    /**
     * payload is lateinit, so building a Route from a request whose answer was never read throws;
     * a malformed payload throws too.
     */
    val points = PathConverter.decode(request.payload)
}
