package app.feed.cache

import com.autocab.premiumapp3.feeddata.BookingContent
import com.google.common.base.Predicate

/** Matches the bookings that pruning removes: those that are neither live nor upcoming. */
object BookingRemovalPredicate : Predicate<BookingContent> {
    /**
     * Kept as a Guava Predicate so Guava's filtering helpers can prune with it.
     */
    override fun apply(input: BookingContent) = BookingCache.isInactive(input)
}
