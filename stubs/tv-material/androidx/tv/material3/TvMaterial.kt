/*
 * Stand-in for androidx.tv:tv-material, which no registry here serves: only the members Limbo TV
 * calls (Button, ButtonDefaults.colors, MaterialTheme, Text, darkColorScheme), each handing on to
 * androidx.compose.material3.
 */
package androidx.tv.material3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.material3.Button as M3Button
import androidx.compose.material3.ButtonDefaults as M3ButtonDefaults
import androidx.compose.material3.MaterialTheme as M3Theme
import androidx.compose.material3.Text as M3Text
import androidx.compose.material3.darkColorScheme as m3DarkColorScheme

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = M3ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) = M3Button(onClick = onClick, modifier = modifier, colors = colors, content = content)

object ButtonDefaults {
    // Takes only the resting container and content colors and returns Material 3 ButtonColors;
    // tv-material's version also takes focused, pressed and disabled colors, so in this stub a
    // button keeps the same colors when it gains focus or is pressed.
    @Composable
    fun colors(containerColor: Color, contentColor: Color): ButtonColors =
        M3ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor)
}

/** Text outside a button takes the scheme's onBackground, as on a TV surface. */
@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    M3Theme(colorScheme = colorScheme) {
        CompositionLocalProvider(LocalContentColor provides colorScheme.onBackground, content = content)
    }

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) = M3Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, textAlign = textAlign,
    letterSpacing = letterSpacing, maxLines = maxLines, overflow = overflow)

fun darkColorScheme(
    primary: Color, onPrimary: Color, background: Color, onBackground: Color,
    surface: Color, onSurface: Color, error: Color,
): ColorScheme = m3DarkColorScheme(primary = primary, onPrimary = onPrimary, background = background,
    onBackground = onBackground, surface = surface, onSurface = onSurface, error = error)
