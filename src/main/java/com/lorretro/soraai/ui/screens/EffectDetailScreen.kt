/*
 * Renders the detail page for one video effect. The page shows a cost summary comparing the
 * effect's credit price with the user's balance, a photo picker card, a preview of the effect, and
 * any error from the view model. EffectDetailScreen keeps no state of its own beyond a coroutine
 * scope and the picker launcher. The selected image, loading, generating, upload-status and error
 * values are all read from EffectDetailViewModel, and the picker writes back through
 * updateSelectedImage. Tapping the bottom button sends the user to add credits when the balance
 * falls short; otherwise it starts generation and opens history on success. PhotoUploadSection and
 * EffectPreviewSection are stateless cards driven only by their parameters.
 */
package com.lorretro.soraai.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.lorretro.soraai.data.ImageAspectRatio
import com.lorretro.soraai.data.VideoEffect
import com.lorretro.soraai.ui.components.CostInfoRow
import com.lorretro.soraai.ui.components.CostSummaryCard
import com.lorretro.soraai.ui.components.GenerateActionButton
import com.lorretro.soraai.ui.components.Background
import com.lorretro.soraai.ui.screens.viewmodels.EffectDetailViewModel
import com.lorretro.soraai.utils.InappHelper
import com.pneurs.soraai.R
import kotlinx.coroutines.launch

/**
 * credits is the user's current balance, compared against effect.credits, and userId is passed
 * straight into generateEffect. The default viewModel() resolves the view model from the current
 * ViewModelStoreOwner, so its selection and progress survive recomposition of this function.
 */
@Composable
fun EffectDetailScreen(
    effect: VideoEffect,
    credits: Int,
    userId: String,
    onBackClick: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onAddMoreCredits: () -> Unit = {},
    viewModel: EffectDetailViewModel = viewModel(),
) {
    // The scope is tied to this composition, so a generation coroutine launched from it is
    // cancelled if the screen leaves composition before the result arrives.
    val scope = rememberCoroutineScope()
    // PickVisualMedia delivers a null Uri when the user backs out of the picker; the let then
    // skips the update, so a photo chosen earlier stays selected.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { viewModel.updateSelectedImage(it) }
    }

    // An equal balance counts as enough: with an effect costing 10 credits, a balance of 10 passes
    // and a balance of 9 does not.
    val hasEnoughCredits = credits >= effect.credits
    // Credits are deliberately not part of this check, so a user who is short can still tap the
    // button and be routed to add credits. The button is disabled only until a photo is picked and
    // while a generation is running.
    val isGenerateEnabled = viewModel.selectedImage != null && !viewModel.isGenerating

    // Tapping the button runs one of two paths: with too few credits it registers an event and
    // asks the caller to open the credits flow; otherwise it starts generation.
    val handleGenerate: () -> Unit = {
        if (!hasEnoughCredits) {
            // The event key is chosen by subscription status, and both keys carry the current
            // balance.
            if (InappHelper.isUserSubscribed())
                InappHelper.safeRegister("credits", credits)
            else
                InappHelper.safeRegister("campaign_trigger", credits)

            // This runs after the event is registered in either branch, and no generation is
            // attempted on this path.
            onAddMoreCredits()
        } else {
            scope.launch {
                // generateEffect suspends and returns a Kotlin Result, and the third argument is
                // passed as this fixed string.
                val result = viewModel.generateEffect(userId, effect, "1.3")
                // On failure nothing navigates, so the user stays here, where the error item at
                // the end of the list shows whatever errorMessage the view model holds.
                if (result.isSuccess) {
                    onNavigateToHistory()
                }
            }
        }
    }

    // The Scaffold, its container and the top bar are all transparent, so the Background
    // composable's drawing shows behind the whole page.
    Background {
        // The top bar's insets are zeroed, and the content insets cover only the horizontal and
        // bottom safe-drawing sides. As a result, no status-bar padding is added at the top by
        // this screen.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            effect.name,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBackClick) {
                            backIcon()
                        }
                    },
                    windowInsets = WindowInsets(top = 0.dp),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent
                    )
                )
            },
            bottomBar = {
                GenerateActionButton(
                    isGenerating = viewModel.isGenerating,
                    isDisabled = !isGenerateEnabled,
                    progressText = viewModel.uploadStatus,
                    label = stringResource(R.string.generate_video),
                    onClick = handleGenerate
                )
            },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets.safeDrawing.only(
                WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom
            )
        ) { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The cost card comes first and holds two rows: the effect's price and the user's
                // available balance, both formatted through the same credits string.
                item {
                    CostSummaryCard(stringResource(R.string.cost_estimate_title)) {
                        CostInfoRow(
                            label = stringResource(R.string.effect_cost_label),
                            subtitle = stringResource(R.string.effect_cost_subtitle),
                            value = stringResource(R.string.credits_format, effect.credits),
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium
                        )
                        // The balance row turns the theme's error colour when the balance is below
                        // the effect's price, matching the same hasEnoughCredits check that
                        // decides the button path.
                        val remainingColor = if (hasEnoughCredits) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                        CostInfoRow(
                            label = stringResource(R.string.available_credits_label),
                            subtitle = stringResource(R.string.available_credits_subtitle),
                            value = stringResource(R.string.credits_format, credits),
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            valueColor = remainingColor
                        )
                    }
                }
                // Photo Upload Section
                item {
                    // The whole card is the tap target. The picker is launched with the ImageOnly
                    // filter, so videos cannot be chosen as the source photo.
                    PhotoUploadSection(
                        selectedImage = viewModel.selectedImage,
                        isLoading = viewModel.isImageLoading,
                        onSelectPhoto = {
                            imagePicker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        }
                    )
                }

                // Effect Preview Section
                item {
                    // The preview URL is loaded by AsyncImage in the section below, and the box is
                    // sized from the effect's aspect string.
                    EffectPreviewSection(
                        videoUrl = effect.previewUrl,
                        aspectRatio = effect.aspectRatio
                    )
                }


                // Error Message
                viewModel.errorMessage?.let { message ->
                    item {
                        // This item is added to the list only while errorMessage is non-null. It
                        // uses a fixed prefix and a hard-coded red rather than the theme's error
                        // colour.
                        Text(
                            text = "Error: $message",
                            color = Color.Red,
                            modifier = Modifier.padding(8.dp),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * The card shows one of three states: the chosen photo, a spinner while isLoading is true, or an
 * add-photo placeholder. Tapping anywhere on it calls onSelectPhoto.
 */
@Composable
private fun PhotoUploadSection(
    selectedImage: Uri?,
    isLoading: Boolean,
    onSelectPhoto: () -> Unit,
) {
    val cardBackgroundColor = Color.White
    val textColorPrimary = MaterialTheme.colorScheme.onSurface

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelectPhoto),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackgroundColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(20.dp)
        ) {
            Text(
                "Upload Photo",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = textColorPrimary
            )
            Spacer(modifier = Modifier.height(16.dp))

            // A selected image wins over isLoading: once selectedImage is non-null, the spinner is
            // never shown even if loading is still true.
            if (selectedImage != null) {
                // Fit keeps the whole photo visible inside the 200dp-tall box, so a photo whose
                // shape differs from the box leaves empty bands instead of being cut.
                AsyncImage(
                    model = selectedImage,
                    contentDescription = "Selected",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Fit
                )
            } else {
                // The placeholder is shorter than the image box, so the card grows from 160dp to
                // 200dp of content once a photo is selected.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .background(Color.Gray.copy(alpha = 0.1f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // While loading, the spinner replaces both the icon and the label rather
                        // than appearing beside them.
                        if (isLoading) {
                            CircularProgressIndicator()
                        } else {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = "Add Photo",
                                modifier = Modifier.size(40.dp),
                                tint = Color.Gray
                            )
                            Text(
                                "Add Photo",
                                color = Color.Gray,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The card shows a fixed title above the effect's preview image. Its height follows the width and
 * the parsed aspect ratio, not the image's own size.
 */
@Composable
private fun EffectPreviewSection(
    videoUrl: String,
    aspectRatio: String,
) {
    val cardBackgroundColor = Color.White
    val textColorPrimary = MaterialTheme.colorScheme.onSurface

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackgroundColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(20.dp)
        ) {
            Text(
                "Effect Preview",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = textColorPrimary
            )
            Spacer(modifier = Modifier.height(16.dp))

            // An aspect string that fromString does not recognise falls back to 16:9.
            val targetAspectRatio = ImageAspectRatio.fromString(aspectRatio)?.value
                ?: ImageAspectRatio.LANDSCAPE_16_9.value

            // Crop fills the box of the computed ratio completely. A preview whose shape differs
            // from the effect's stated ratio has its edges trimmed instead of being letterboxed.
            AsyncImage(
                model = videoUrl,
                contentDescription = "Preview",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(targetAspectRatio)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
