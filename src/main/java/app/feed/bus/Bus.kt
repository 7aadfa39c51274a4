/*
 * Wraps one EventBus so that registering or unregistering the same subscriber a second time does
 * nothing instead of failing.
 */
package app.feed.bus

import org.greenrobot.eventbus.EventBus

/** The app's bus: EventBus's default bus, delivering on the posting thread. */
object Bus {
    private val bus: EventBus = EventBus.builder()
        .logNoSubscriberMessages(false)
        .sendNoSubscriberEvent(false)
        .installDefaultEventBus()

    /**
     * EventBus throws when the same object is registered twice, so the check here is what makes
     * repeated registration harmless.
     */
    fun register(subscriber: Any) {
        if (!bus.isRegistered(subscriber))
            bus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        if (bus.isRegistered(subscriber))
            bus.unregister(subscriber)
    }

    fun post(event: Any) = bus.post(event)
}
