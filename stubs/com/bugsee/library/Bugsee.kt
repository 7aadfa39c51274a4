// Stand-in for the Bugsee crash-report service, which is not served: it keeps the attributes that
// later reports would carry.
package com.bugsee.library

object Bugsee {
    val attributes = HashMap<String, Any?>()

    @JvmStatic
    fun setAttribute(key: String, value: Any?) {
        attributes[key] = value
    }
}
