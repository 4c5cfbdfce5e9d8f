/*
 * Turns a tap into a callback and draws a white circle at the touch point that grows and then
 * fades. The pointer handler stores the press position and drives two animations in a remembered
 * coroutine scope, and the draw block reads them each frame. A gesture ends when the finger lifts,
 * moves past the slop, or its pointer drops out of the event.
 */
package ru.drabera.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Замена `clickable`: по тапу вызывает [onClick] и рисует поверх элемента
 * белый круг в точке нажатия, который растягивается и затем гаснет.
 */
fun Modifier.tap(onClick: () -> Unit): Modifier = composed {
    // The pointer loop is keyed on Unit and never restarts, so it reads the latest onClick through
    // this state.
    val click = rememberUpdatedState(onClick)
    val point = remember { mutableStateOf<Offset?>(null) }
    val grow = remember { Animatable(0f) }
    val fade = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    pointerInput(Unit) {
        awaitEachGesture {
            // The Initial pass sees the press before child elements, even if they have already
            // consumed it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // With an 8 px touch slop this gives 20 px.
            val slop = viewConfiguration.touchSlop * SLOP_MULT
            point.value = down.position
            // Сразу видимый круг там, где нажали.
            scope.launch { fade.snapTo(0.32f) }
            scope.launch {
                grow.snapTo(0f)
                grow.animateTo(1f, tween(220))
            }
            while (true) {
                // If the event no longer carries the first pointer, the gesture stops without a
                // click.
                val ev = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == down.id } ?: break
                val at = ev.position
                if (!ev.pressed) {
                    if ((at - down.position).getDistance() <= slop) {
                        ev.consume()
                        click.value()
                    }
                    break
                }
                // Палец ушёл дальше slop'а — это уже не тап.
                if ((at - down.position).getDistance() > slop) break
            }
            // Мягко погасить круг по окончании жеста.
            scope.launch { fade.animateTo(0f, tween(300)) }
        }
    }.drawWithContent {
        drawContent()
        val pt = point.value
        val a = fade.value
        if (pt != null && a > 0f) {
            // With CIRCLE_MAX at 88 px and the larger side at 200 px, the radius starts at 39.6 px
            // and grows to 88 px.
            val radius = min(CIRCLE_MAX.toPx(), size.maxDimension * 0.6f) * (0.45f + 0.55f * grow.value)
            drawCircle(color = Color.White.copy(alpha = a), radius = radius, center = pt)
        }
    }
}

private val CIRCLE_MAX = 44.dp

/** Множитель touch slop, после которого жест уже не считается тапом. */
private const val SLOP_MULT = 2.5f
