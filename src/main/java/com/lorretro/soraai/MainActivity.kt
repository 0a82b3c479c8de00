/*
 * Opens the effect screen for an effect, a credit balance and a user id, all read from the
 * launching Intent's extras. An Intent with no usable effect closes the activity before any
 * content is set. Missing credits count as 0, and a missing user id becomes an empty string.
 */
package com.lorretro.soraai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.lorretro.soraai.data.VideoEffect
import com.lorretro.soraai.ui.screens.EffectDetailScreen

/**
 * The start: EffectDetailScreen for the effect, balance and user id in the Intent's extras.
 * History is not part of this app, so leaving for it finishes the activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The String-only getSerializableExtra is deprecated from API 33, which added a typed
        // overload.
        @Suppress("DEPRECATION")
        val effect = intent.getSerializableExtra(EXTRA_EFFECT) as? VideoEffect ?: return finish()
        val credits = intent.getIntExtra(EXTRA_CREDITS, 0)
        val userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        setContent {
            MaterialTheme {
                EffectDetailScreen(effect, credits, userId, onBackClick = ::finish, onNavigateToHistory = ::finish)
            }
        }
    }

    /**
     * These keys must match those the sender puts in the Intent; the tests' launchEffect uses
     * these same constants.
     */
    companion object {
        const val EXTRA_EFFECT = "effect"
        const val EXTRA_CREDITS = "credits"
        const val EXTRA_USER_ID = "userId"
    }
}
