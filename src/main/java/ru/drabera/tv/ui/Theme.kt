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
val Black        = Color(0xFF000000)
val ImageBg      = Color(0xFF0E0E0E)
val Bg           = Color(0xFF121212)
val Panel        = Color(0xFF1A1A1A)
val Field        = Color(0xFF1E1E1E)
val Card         = Color(0xFF232A36)
val CardHover    = Color(0xFF2B3442)
val Border       = Color(0xFF2E2E2E)
val BorderStrong = Color(0xFF555555)
val TextBright   = Color(0xFFFFFFFF)
val TextMain     = Color(0xFFE0E0E0)
val Hint         = Color(0xFFB4BCC4)
val TextMuted    = Color(0xFF8F98A0)
val Accent       = Color(0xFF4CAF50)
val AccentDark   = Color(0xFF2E7D32)
val AccentBg     = Color(0xFF1F3A26)
val Warn         = Color(0xFFFF9800)
val WarnBg       = Color(0xFF3A2A14)
val Danger       = Color(0xFFD32F2F)
val DangerText   = Color(0xFFFFCDD2)
val DangerBg     = Color(0xFF4A1F1F)
val Info         = Color(0xFF29B6F6)
val Gold         = Color(0xFFFFD54F)
val Brand        = Color(0xFF7B3FE4)
val BrandLight   = Color(0xFFC9A8FF)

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
            primary = Accent,
            onPrimary = Black,
            background = Bg,
            onBackground = TextBright,
            surface = Panel,
            onSurface = TextBright,
            error = Danger
        ),
        content = content
    )
}
