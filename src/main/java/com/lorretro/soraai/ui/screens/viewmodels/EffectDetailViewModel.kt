/*
 * Keeps the chosen photo and its bytes, then uploads them and starts a generation. All the state
 * the screen reads is Compose state that only this class writes. updateSelectedImage must finish
 * successfully before generateEffect can succeed, because generateEffect works only from the bytes
 * that updateSelectedImage stored. Blocking work runs on the IO dispatcher, while state changes
 * stay in the caller's coroutine.
 */
package com.lorretro.soraai.ui.screens.viewmodels

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorretro.soraai.data.VideoEffect
import com.lorretro.soraai.stubs.VideoGenerationService
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Holds the chosen photo and sends it to the video-generation service. */
class EffectDetailViewModel(application: Application) : AndroidViewModel(application) {
    var selectedImage by mutableStateOf<Uri?>(null)
        private set
    var isImageLoading by mutableStateOf(false)
        private set
    var isGenerating by mutableStateOf(false)
        private set
    var uploadStatus by mutableStateOf("")
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * This is not Compose state. A failed read leaves the earlier bytes and selectedImage as they
     * were, because the assignment only happens once the read succeeds.
     */
    private var imageBytes: ByteArray? = null

    /** Reads the photo at [uri] off the main thread; it becomes the selection once read. */
    fun updateSelectedImage(uri: Uri) {
        viewModelScope.launch {
            isImageLoading = true
            try {
                // openInputStream can give null, and that becomes an IOException. readBytes loads
                // the whole photo into memory. An empty file gives an empty array, not null, so it
                // is accepted here.
                imageBytes = withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IOException("No data at $uri")
                // Set only after the bytes are stored, so a shown selection always has bytes
                // behind it.
                selectedImage = uri
            } catch (e: IOException) {
                errorMessage = "Could not read the photo: ${e.message}"
            } finally {
                isImageLoading = false
            }
        }
    }

    /** Uploads the photo and starts the generation; the result holds the service's task id. */
    suspend fun generateEffect(userId: String, effect: VideoEffect, version: String): Result<String> {
        // A new attempt clears the last error, so the screen stops showing it while this attempt
        // runs.
        isGenerating = true
        errorMessage = null
        return try {
            // error() throws IllegalStateException. The general catch below turns it into a failed
            // Result with "No photo selected".
            val photo = imageBytes ?: error("No photo selected")
            uploadStatus = "Uploading photo..."
            // The upload's id feeds startGeneration, so the two calls must run in this order.
            val photoId = withContext(Dispatchers.IO) { VideoGenerationService.uploadPhoto(photo) }
            uploadStatus = "Starting generation..."
            Result.success(withContext(Dispatchers.IO) {
                VideoGenerationService.startGeneration(userId, effect.name, version, photoId)
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage = e.message ?: "Generation failed"
            Result.failure(e)
        } finally {
            // Runs on success, failure and cancellation, so the button never stays stuck in its
            // generating state.
            isGenerating = false
            uploadStatus = ""
        }
    }
}
