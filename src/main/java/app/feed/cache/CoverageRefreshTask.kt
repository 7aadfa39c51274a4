/*
 * Runnable that starts a new coverage fetch through CoverageCache.refreshCoverage.
 */
package app.feed.cache

object CoverageRefreshTask : Runnable {
    override fun run() {
        CoverageCache.refreshCoverage()
    }
}
