package com.lorretro.soraai.stubs

/**
 * Stand-in for the paywall/billing service, which is not rebuilt. It answers unpaid (no
 * subscription) and keeps each event registered with it, with its values, so a run can see them.
 */
object PaywallService {
    private var subscribed = false
    val events = mutableListOf<Pair<String, Map<String, Any>>>()

    fun isSubscribed(): Boolean = subscribed

    fun register(event: String, values: Map<String, Any>) {
        events += event to values
    }
}
