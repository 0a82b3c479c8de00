/*
 * Screen tests that start MainActivity under Robolectric through launchEffect and drive it through
 * Compose semantics. The pick helper stands in for the system photo picker by answering the
 * activity's pending result with a temporary file. The two service singletons keep their lists
 * between tests, so each test starts by clearing them and resetting the subscription. The tests
 * check what is displayed, going back, photo picking, the aspect-ratio fallback, a successful and
 * a failed generation, and the low-credit path.
 */
package com.lorretro.soraai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorretro.soraai.data.ImageAspectRatio
import com.lorretro.soraai.data.VideoEffect
import com.lorretro.soraai.stubs.PaywallService
import com.lorretro.soraai.stubs.VideoGenerationService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall, so that the list composes every row.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class EffectDetailScreenTest {
    /**
     * The empty rule starts no activity of its own. It finds whatever content the ActivityScenario
     * in launchEffect has set.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    /**
     * Without this, tasks and events from earlier tests would leak into the single() and
     * exact-list assertions below.
     */
    @Before
    fun clearServices() {
        VideoGenerationService.tasks.clear()
        PaywallService.events.clear()
        setSubscribed(false)
    }

    /** Only tests may make the paywall stand-in answer paid. */
    private fun setSubscribed(subscribed: Boolean) =
        PaywallService::class.java.getDeclaredField("subscribed").run { isAccessible = true; setBoolean(null, subscribed) }

    /**
     * The effect costs 10 credits and belongs to "user-1". Tests set the balance against that
     * cost, e.g. 4 for too few.
     */
    private fun launch(credits: Int, aspectRatio: String = "16:9") {
        activity = launchEffect(VideoEffect("Anime Dance", 10, "preview.jpg", aspectRatio), credits, "user-1")
    }

    /** Taps [node], answers the picker with [result] and returns the intent that opened it. */
    private fun pick(node: String, result: Int, photo: ByteArray? = null): Intent {
        // The tap must start an activity for result, because nextStartedActivityForResult reads
        // that request.
        compose.onNodeWithContentDescription(node).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The file is created even when there is no photo, but it is only sent when photo is
        // given. Otherwise the result carries no Intent, which is how a cancel is modelled.
        val file = File.createTempFile("photo", ".jpg").apply { photo?.let { writeBytes(it) } }
        shadowOf(activity).receiveResult(request.intent, result, photo?.let { Intent().setData(Uri.fromFile(file)) })
        // Waits for a "Selected" node. After a cancel that node must already exist, so pick with
        // RESULT_CANCELED only works once a photo has been chosen.
        compose.waitUntil(timeoutMillis = 5_000) { compose.onAllNodesWithContentDescription("Selected").fetchSemanticsNodes().isNotEmpty() }
        return request.intent
    }

    @Test
    fun opensEffectWithCostAndBalance() {
        // A balance of 7 against a cost of 10 keeps the two "credits" texts distinct, so each
        // assertion finds one node.
        launch(credits = 7)
        compose.onNodeWithText("Anime Dance").assertExists()
        compose.onNodeWithText("10 credits").assertExists()
        compose.onNodeWithText("7 credits").assertExists()
    }

    @Test
    fun backIconFinishes() {
        launch(credits = 7)
        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedPhotoReplacesPlaceholderAndCancelKeepsIt() {
        launch(credits = 10)
        val request = pick("Add Photo", Activity.RESULT_OK, byteArrayOf(1, 2, 3))
        assertEquals("image/*", request.type)
        compose.onNodeWithText("Add Photo").assertDoesNotExist()
        // Cancelling the second pick must leave the earlier selection in place.
        pick("Selected", Activity.RESULT_CANCELED)
        compose.onNodeWithContentDescription("Selected").assertExists()
    }

    @Test
    fun previewFallsBackToSixteenByNine() {
        // First confirms that a known label resolves. "21:9" below has no entry, so fromString
        // gives null and the preview is expected to use 16:9.
        assertEquals(9f / 16f, ImageAspectRatio.fromString("9:16")?.value)
        launch(credits = 10, aspectRatio = "21:9")
        val size = compose.onNodeWithContentDescription("Preview").fetchSemanticsNode().size
        // 16/9 is about 1.778. Pixel rounding is absorbed by the 0.01 tolerance.
        assertEquals(16f / 9f, size.width.toFloat() / size.height, 0.01f)
    }

    @Test
    fun generateSendsPhotoAndLeaves() {
        launch(credits = 10)
        // Before a photo is picked, the button is expected to be disabled.
        compose.onNodeWithText("Generate Video").assertIsNotEnabled()
        pick("Add Photo", Activity.RESULT_OK, byteArrayOf(1, 2, 3))
        compose.onNodeWithText("Generate Video").performClick()
        // Leaving the screen marks success, so the waits end once the activity is finishing.
        compose.waitUntil(timeoutMillis = 5_000) { activity.isFinishing }
        val task = VideoGenerationService.tasks.single()
        // Expects exactly one task carrying the user, the effect name, version "1.3" as the screen
        // passes it, and the 3 picked bytes.
        assertEquals(listOf("user-1", "Anime Dance", "1.3", 3), listOf(task.userId, task.effect, task.version, task.photoSize))
    }

    @Test
    fun failedGenerationShowsErrorAndKeepsPhoto() {
        launch(credits = 10)
        // An empty file still reads as a valid photo. It is the upload that refuses it, and that
        // refusal's message is expected in the error text.
        pick("Add Photo", Activity.RESULT_OK, ByteArray(0))
        compose.onNodeWithText("Generate Video").performClick()
        compose.waitUntil(timeoutMillis = 5_000) { compose.onAllNodesWithText("Error: The photo is empty").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Selected").assertExists()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tooFewCreditsRegistersOneEventAndGeneratesNothing() {
        // With a balance of 4 against a cost of 10, neither tap may start a task.
        launch(credits = 4)
        pick("Add Photo", Activity.RESULT_OK, byteArrayOf(1))
        compose.onNodeWithText("Generate Video").performClick()
        // The first tap happens while unsubscribed, the second after subscribing. Exactly one
        // event is expected from each, in this order, both carrying the balance of 4.
        setSubscribed(true)
        compose.onNodeWithText("Generate Video").performClick()
        compose.waitForIdle()
        val credits = mapOf("credits" to 4)
        assertEquals(listOf("campaign_trigger" to credits, "credits" to credits), PaywallService.events)
        assertTrue(VideoGenerationService.tasks.isEmpty())
        assertFalse(activity.isFinishing)
    }
}
