/*
 * Wraps the paywall service in two calls the screen uses: a subscription check, and event
 * registration that never throws.
 */
package com.lorretro.soraai.utils

import android.util.Log
import com.lorretro.soraai.stubs.PaywallService

/** The app's calls to the paywall/billing service. */
object InappHelper {
    /**
     * Passes straight through; any exception from the service reaches the caller.
     */
    fun isUserSubscribed(): Boolean = PaywallService.isSubscribed()

    /** Registers [event] carrying the user's [credits]; a failure of the service is logged, not thrown. */
    fun safeRegister(event: String, credits: Int) {
        // Any Exception is caught and logged under the tag "InappHelper", so a failing paywall
        // call cannot crash the caller.
        try {
            PaywallService.register(event, mapOf("credits" to credits))
        } catch (e: Exception) {
            Log.w("InappHelper", "Could not register $event", e)
        }
    }
}
