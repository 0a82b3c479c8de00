package com.lorretro.soraai.stubs

import java.util.UUID

/**
 * Stand-in for the video-generation service, which can't be had here: it keeps the photos and the
 * tasks it accepted, so a run can see them, and answers with new ids; it generates no video.
 */
object VideoGenerationService {
    data class Task(val id: String, val userId: String, val effect: String, val version: String, val photoSize: Int)

    private val photos = mutableMapOf<String, ByteArray>()
    val tasks = mutableListOf<Task>()

    /** Keeps [photo] and returns its id; an empty photo is refused. */
    fun uploadPhoto(photo: ByteArray): String {
        require(photo.isNotEmpty()) { "The photo is empty" }
        return UUID.randomUUID().toString().also { photos[it] = photo }
    }

    /** Accepts a task that applies [effect] to the uploaded photo [photoId] and returns its id. */
    fun startGeneration(userId: String, effect: String, version: String, photoId: String): String {
        val photo = requireNotNull(photos[photoId]) { "No photo $photoId" }
        return UUID.randomUUID().toString().also { tasks += Task(it, userId, effect, version, photo.size) }
    }
}
