package com.lorretro.soraai.data

import java.io.Serializable

/**
 * An AI video effect: its name, its cost in credits, its preview image and the aspect ratio of
 * that preview (such as "16:9"). Serializable so that it can travel in an Intent.
 */
data class VideoEffect(
    val name: String,
    val credits: Int,
    val previewUrl: String,
    val aspectRatio: String,
) : Serializable
