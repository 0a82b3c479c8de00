/*
 * Shared Compose building blocks for the effect screen: a full-screen backdrop, a titled cost card
 * whose rows are CostInfoRow lines, and the bottom action button. They hold no state of their own.
 * Callers pass in every text, style and flag, so the same pieces draw both the idle and the
 * generating look.
 */
package com.lorretro.soraai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The screen's backdrop: the theme's background colour behind [content]. */
@Composable
fun Background(content: @Composable () -> Unit) {
    // The fill comes before the content, so the background colour covers the whole screen even
    // when the content is smaller.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        content()
    }
}

/** A card with [title] over the rows in [content]. */
@Composable
fun CostSummaryCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        // The 12dp spacing applies between the title and each row, and between one row and the
        // next.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** A cost card's line: [label] over [subtitle], then [value] in [valueColor] on the right. */
@Composable
fun CostInfoRow(
    label: String,
    subtitle: String,
    value: String,
    style: TextStyle,
    fontWeight: FontWeight,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the label column all the width the value leaves free, so the value stays
        // at the right edge and a long label wraps rather than pushing the value out.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = fontWeight)
            // The style parameter only affects the subtitle. The label always uses bodyMedium with
            // the given weight.
            Text(subtitle, style = style, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The value is always bold bodyMedium, whatever style and fontWeight are passed.
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = valueColor)
    }
}

/** The full-width action button: a spinner and [progressText] while generating, else [label]. */
@Composable
fun GenerateActionButton(
    isGenerating: Boolean,
    isDisabled: Boolean,
    progressText: String,
    label: String,
    onClick: () -> Unit,
) {
    // Only isDisabled turns the button off. isGenerating changes what it shows but not whether it
    // can be tapped, so callers must also pass isDisabled while a generation runs to block a
    // second tap.
    Button(
        onClick = onClick,
        enabled = !isDisabled,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        // While generating, a 20dp spinner, an 8dp gap and the progress text replace the label
        // inside the button's row.
        if (isGenerating) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text(progressText)
        } else {
            Text(label)
        }
    }
}
