/*
 * Holds the address and favourite selection for one address flow in a singleton. setFavourite
 * subscribes it to Bus and stores the favourite, handleAddressConfirm then records the confirmed
 * address, and reset unsubscribes and clears all four fields.
 */
package app.feed.cache

import app.feed.bus.Bus
import app.feed.events.AddressConfirmedEvent
import app.feed.events.AddressSetEvent
import com.autocab.premiumapp3.feeddata.AppAddress
import com.autocab.premiumapp3.feeddata.FavouriteAddress
import com.autocab.premiumapp3.services.AddressController
import org.greenrobot.eventbus.Subscribe

object AddressCache {

	var address: AppAddress? = null
	var favouriteAddress: FavouriteAddress? = null
	var favouriteCategory: FavouriteAddress.Category? = null
	var favouriteId: Long? = null

	fun reset() {
		Bus.unregister(this)

		address = null
		favouriteAddress = null
		favouriteCategory = null
		favouriteId = null
    }

	fun setFavourite(favouriteCategory: FavouriteAddress.Category?, favouriteId: Long?) {
        Bus.register(this)

        this.favouriteCategory = favouriteCategory
        this.favouriteId = favouriteId

		// A null id leaves any favouriteAddress loaded by an earlier call in place.
		if (favouriteId != null)
			favouriteAddress = AddressController.instance.getFavourite(favouriteId)
    }

	@Subscribe
	fun  handleAddressConfirm(addressConfirmed: AddressConfirmedEvent) {
		address = addressConfirmed.address
		AddressSetEvent()
	}
}
