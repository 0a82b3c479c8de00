/*
 * Lists the allowed preview shapes and maps a "w:h" label back to its entry.
 */
package com.lorretro.soraai.data

/** The aspect ratios an effect's preview can have, with value as width per unit of height. */
enum class ImageAspectRatio(val label: String, val value: Float) {
    LANDSCAPE_16_9("16:9", 16f / 9f),
    PORTRAIT_9_16("9:16", 9f / 16f),
    SQUARE("1:1", 1f),
    LANDSCAPE_4_3("4:3", 4f / 3f),
    PORTRAIT_3_4("3:4", 3f / 4f);

    /**
     * The match is exact, so "9:16" gives PORTRAIT_9_16 (value 0.5625), while "21:9" and " 16:9"
     * give null.
     */
    companion object {
        /** The ratio written as [text], or null for any text that names none of them. */
        fun fromString(text: String): ImageAspectRatio? = entries.find { it.label == text }
    }
}
