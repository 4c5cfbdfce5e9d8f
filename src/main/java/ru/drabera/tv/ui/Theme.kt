/*
 * Supplies the app's dark color palette and a theme wrapper that rescales every dp and sp so a
 * layout drawn for a 960×540 canvas fits the real screen. LimboTheme turns display metrics into a
 * replacement Density, then LimboColors maps the palette onto the TV Material dark scheme. Sizes
 * match the design only inside LimboTheme.
 */
package ru.drabera.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

// Design canvas dimensions — every size and font is authored in this 960×540 space.
const val DESIGN_W = 960f
const val DESIGN_H = 540f

// Palette.
val black        = Color(0xFF000000)
val imageBg      = Color(0xFF0E0E0E)
val bg           = Color(0xFF121212)
val panel        = Color(0xFF1A1A1A)
val field        = Color(0xFF1E1E1E)
val card         = Color(0xFF232A36)
val cardHover    = Color(0xFF2B3442)
val border       = Color(0xFF2E2E2E)
val borderStrong = Color(0xFF555555)
val textBright   = Color(0xFFFFFFFF)
val textMain     = Color(0xFFE0E0E0)
val hint         = Color(0xFFB4BCC4)
val textMuted    = Color(0xFF8F98A0)
val accent       = Color(0xFF4CAF50)
val accentDark   = Color(0xFF2E7D32)
val accentBg     = Color(0xFF1F3A26)
val warn         = Color(0xFFFF9800)
val warnBg       = Color(0xFF3A2A14)
val danger       = Color(0xFFD32F2F)
val dangerText   = Color(0xFFFFCDD2)
val dangerBg     = Color(0xFF4A1F1F)
val info         = Color(0xFF29B6F6)
val gold         = Color(0xFFFFD54F)
val brand        = Color(0xFF7B3FE4)
val brandLight   = Color(0xFFC9A8FF)

@Composable
fun LimboTheme(content: @Composable () -> Unit) {
    // Fit the 960×540 canvas into the actual screen: "fit" = contain, so scale by the
    // SMALLER axis ratio and use it as the density.
    val dm = LocalContext.current.resources.displayMetrics
    // Taking max and min treats the display as landscape even if the metrics report it in
    // portrait.
    val longSide = maxOf(dm.widthPixels, dm.heightPixels)      // landscape
    val shortSide = minOf(dm.widthPixels, dm.heightPixels)
    // On 1920×1080 both ratios are 2.0. On 1280×800 they are 1.333 and 1.481, so scale is 1.333
    // and the canvas fills the width with spare height.
    val scale = minOf(longSide / DESIGN_W, shortSide / DESIGN_H)
    // A fontScale of 1 makes sp equal dp here, so text scales with layout and ignores the system
    // font size.
    CompositionLocalProvider(LocalDensity provides Density(scale, 1f)) {
        LimboColors(content)
    }
}

@Composable
private fun LimboColors(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            onPrimary = black,
            background = bg,
            onBackground = textBright,
            surface = panel,
            onSurface = textBright,
            error = danger
        ),
        content = content
    )
}
