/*
 * Holds the helper that starts MainActivity with its three extras, used by the screen tests, and a
 * runner that renders the screen once and saves it as a PNG. The runner takes its effect, cost,
 * ratio and balance from -D system properties, falling back to fixed defaults.
 */
package com.lorretro.soraai

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorretro.soraai.data.VideoEffect
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the launcher activity with the effect, balance and user in its Intent. */
fun launchEffect(effect: VideoEffect, credits: Int, userId: String): MainActivity {
    // Under Robolectric, onActivity runs at once on the test's main thread, so activity is set
    // before the return below reads it.
    lateinit var activity: MainActivity
    ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_EFFECT, effect)
            .putExtra(MainActivity.EXTRA_CREDITS, credits)
            .putExtra(MainActivity.EXTRA_USER_ID, userId)
    ).onActivity { activity = it }
    return activity
}

/**
 * The README's start command (not a test): the launcher activity in Robolectric with the -D
 * properties' effect and balance, saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Reads -Dname=value. For example, running with -Dcredits=5 shows a balance of 5, and
        // leaving it out shows 25.
        fun arg(name: String, default: String) = System.getProperty(name, default)
        // toInt throws NumberFormatException when cost or credits is not a whole number.
        val effect = VideoEffect(arg("effect", "Anime Dance"), arg("cost", "10").toInt(), "", arg("ratio", "16:9"))
        launchEffect(effect, arg("credits", "25").toInt(), "user-1")
        // The path is relative to the working directory. If no target folder exists there, opening
        // the stream throws FileNotFoundException.
        File("target/screen.png").outputStream().use {
            // captureToImage needs the NATIVE graphics mode set above to draw real pixels. PNG is
            // lossless, so the quality of 100 is ignored.
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
