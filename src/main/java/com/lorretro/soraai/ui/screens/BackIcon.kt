/*
 * Draws the auto-mirrored back arrow, which flips in right-to-left layouts, labelled "Back" for
 * accessibility; the screen tests find the arrow by that label.
 */
package com.lorretro.soraai.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The top bar's back arrow. */
@Composable
fun backIcon() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}
