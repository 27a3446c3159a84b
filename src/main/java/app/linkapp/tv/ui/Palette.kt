/*
 * Holds the colour tokens as one shared object of Compose Color values, each built from a fixed
 * hexadecimal constant that callers read by name.
 */
package app.linkapp.tv.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens used across the UI.
 */
object Palette {
    val bg          = Color(0xFF110828)
    val surface     = Color(0xFF1F1442)
    val surfaceHi   = Color(0xFF2C1F5A)
    val text        = Color(0xFFFFFFFF)
    val muted       = Color(0xFFC9BBFF)
    val accent      = Color(0xFF9D7BFF)
    val accentDark  = Color(0xFF160B33)
    val pink        = Color(0xFFFF5FA2)
    /**
     * ink has the same value as accentDark, but the two are separate fields, so editing one leaves
     * the other unchanged.
     */
    val ink         = Color(0xFF160B33)
    val warn        = Color(0xFFFFB547)
    val danger      = Color(0xFFFF6B8B)
    val outline     = Color(0xFF433573)
    val violet      = Color(0xFF6D3BFF)
    val subtle      = Color(0xFF8A7CB8)
    val active      = Color(0xFF5EE0A0)
}
