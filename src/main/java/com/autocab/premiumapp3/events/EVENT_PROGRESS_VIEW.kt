package com.autocab.premiumapp3.events

import app.feed.bus.Bus

/** Asks the progress view to change its state; posts itself on the bus when constructed. */
class EVENT_PROGRESS_VIEW(val status: Status) {

    enum class Status { PROGRESS_WAITING_DISMISS }

    /**
     * Subscribers run before the constructor returns.
     */
    init {
        Bus.post(this)
    }
}
