/*
 * Checks, through AddressCache's fields and the bus, three things: a chosen favourite stays until
 * reset; a confirmed address is stored and announced once; and after reset, a confirmation neither
 * sets an address nor posts AddressSetEvent.
 */
package app

import app.feed.cache.*
import app.feed.events.*
import com.autocab.premiumapp3.feeddata.*
import com.autocab.premiumapp3.services.*
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Test

class AddressCacheTest : FeedTest() {

    @Test
    fun aFavouriteTakesConfirmedAddressesUntilReset() {
        val home = FavouriteAddress(3, FavouriteAddress.Category.HOME, AppAddress("1 High Street", LatLng(51.5, -0.1)))
        AddressController.instance.favourites.add(home)
        AddressCache.setFavourite(FavouriteAddress.Category.HOME, 3)
        assertSame(home, AddressCache.favouriteAddress)

        val confirmed = AppAddress("2 Low Road", LatLng(51.6, -0.2))
        AddressConfirmedEvent(confirmed)
        assertSame(confirmed, AddressCache.address)
        assertEquals(1, events.count { it is AddressSetEvent })

        // A null id leaves the existing favourite in place, even under another category.
        AddressCache.setFavourite(FavouriteAddress.Category.WORK, null)
        assertSame(home, AddressCache.favouriteAddress)

        AddressCache.reset()
        AddressConfirmedEvent(confirmed)
        assertNull(AddressCache.address)
        assertNull(AddressCache.favouriteAddress)
        assertEquals(1, events.count { it is AddressSetEvent })
        // favourites is a shared singleton list that FeedTest.stop does not clear, so the test
        // empties it here for later tests.
        AddressController.instance.favourites.clear()
    }
}
