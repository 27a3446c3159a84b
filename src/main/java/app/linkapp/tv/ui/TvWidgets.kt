/*
 * Provides D-pad-friendly Compose widgets for TV screens: a text field, a chip, and two focus
 * helpers. TvTextField keeps one `editing` flag that decides which of two branches is composed: a
 * clickable Surface card or a BasicTextField. Each branch has its own FocusRequester and
 * LaunchedEffect, and `returnToCard` carries intent from the editor's close path to the card's
 * effect. TvChip only maps Palette colours and borders onto FilterChip states. rememberFocusMemory
 * wraps saveable state in a FocusMemory, and `settle` retries a focus request on a fixed schedule.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.FilterChip
import androidx.tv.material3.FilterChipDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Text-entry field that is also a simple focusable card on the D-pad.
 *
 * Moving focus onto it does not open the keyboard; it only becomes a text field on an explicit
 * SELECT/ENTER.
 *
 *  - Not editing          →  a bordered card showing the current text (or [placeholder]).
 *  - SELECT/ENTER         →  opens the keyboard onto the same slot, with a caret.
 *  - Confirm (IME action) →  hides the keyboard, returns focus to the card and calls [onSubmit].
 *  - D-pad ▲ / ▼, back, escape (on key up) →  hides the keyboard and returns to the card.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onSubmit: () -> Unit = {},
) {
    // Only one branch below exists at a time, so flipping this flag disposes one subtree and
    // recreates the other, along with its remembered state and effects.
    var editing by remember { mutableStateOf(false) }
    // Two requesters are needed because the card and the editor are separate nodes, and each
    // requester is attached only while its branch is composed.
    val cardFocus = remember { FocusRequester() }
    val editFocus = remember { FocusRequester() }
    // This may be null, so the `?.` calls below simply skip showing or hiding the keyboard.
    val keyboard = LocalSoftwareKeyboardController.current
    // After closing, hand focus back to the card.
    var returnToCard by remember { mutableStateOf(false) }

    // Raises `returnToCard` in the same step that ends editing, so the card's effect sees it when
    // the card is recomposed. The focus-loss path in onFocusChanged clears `editing` without this
    // flag, so the card does not pull focus back from wherever the user moved.
    fun commitAndClose() {
        keyboard?.hide()
        returnToCard = true
        editing = false
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (!editing) {
            // The calm card: a real Surface so it focuses and can be activated
            // (SELECT opens the keyboard).
            Surface(
                onClick = { editing = true },
                modifier = Modifier.fillMaxSize().focusRequester(cardFocus),
                shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = Palette.surface,
                    focusedContainerColor = Palette.surfaceHi,
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
                border = ClickableSurfaceDefaults.border(
                    focusedBorder = Border(
                        BorderStroke(3.dp, Palette.text),
                    ),
                ),
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp).fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // An empty value shows the placeholder in the muted colour. For example, ""
                    // gives the placeholder muted, while "abc" gives "abc" in the normal text
                    // colour.
                    Text(
                        text = value.ifEmpty { placeholder },
                        color = if (value.isEmpty()) Palette.muted else Palette.text,
                        maxLines = 1,
                    )
                }
            }
            // Put focus back on the card after editing closes (SELECT→editing→confirm/back →
            // settle on the thing you activated). runCatching swallows a failed focus request.
            LaunchedEffect(Unit) {
                // The effect is keyed on Unit, so it runs once each time the card branch enters
                // composition. On the very first display the flag is false, so the card does not
                // take focus on its own.
                if (returnToCard) {
                    returnToCard = false
                    // The flag is cleared before requesting focus, so a later re-entry of the card
                    // does not repeat the request unless the editor closes through commitAndClose
                    // again.
                    runCatching { cardFocus.requestFocus() }
                }
            }
        } else {
            // This is recreated as false every time editing opens. onFocusChanged reports an
            // unfocused state when it is first attached, before the request below lands, and
            // without this guard that first report would close the editor at once.
            var hadFocus by remember { mutableStateOf(false) }
            // The keyboard opens onto THIS surface (one element, no morph).
            LaunchedEffect(Unit) {
                // Focus goes to the field before the keyboard is shown, so the keyboard opens for
                // this field.
                runCatching { editFocus.requestFocus() }
                keyboard?.show()
            }
            // The field is fully hoisted: it shows only the caller's `value`, so typing changes
            // nothing unless `onValueChange` feeds the new text back.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = TextStyle(color = Palette.text, fontSize = 16.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = { commitAndClose(); onSubmit() },
                    onDone = { commitAndClose(); onSubmit() },
                ),
                cursorBrush = SolidColor(Palette.accent),
                modifier = Modifier
                    .fillMaxSize()
                    .background(Palette.surfaceHi, RoundedCornerShape(10.dp))
                    .border(3.dp, Palette.accent, RoundedCornerShape(10.dp))
                    .focusRequester(editFocus)
                    .onFocusChanged { f ->
                        // Losing focus while editing, after having had it, retreats to the card.
                        if (f.isFocused) hadFocus = true
                        else if (hadFocus && editing) editing = false
                    }
                    .onPreviewKeyEvent { e ->
                        val esc = e.key == Key.Back || e.key == Key.Escape ||
                            e.key == Key.DirectionDown || e.key == Key.DirectionUp
                        // Only the key-up of Back, Escape, Up or Down closes the editor. Both of
                        // their events are consumed by returning true, so the key-down cannot move
                        // focus first; every other key returns false and reaches the field normally.
                        if (esc) {
                            if (e.type == KeyEventType.KeyUp) commitAndClose(); true
                        } else false
                    },
            ) { inner -> inner() }
        }
    }
}

/**
 * A filter/category chip: `surface` at rest, bright `text` when focused, and the accent when
 * selected.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun TvChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // When a chip is both focused and selected, it uses a solid accent fill with accentDark text.
    // When selected but unfocused, it uses the accent at 22% alpha. The border is 1 dp at rest and
    // 2 dp in the text colour whenever focused.
    FilterChip(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        colors = FilterChipDefaults.colors(
            containerColor = Palette.surface,
            contentColor = Palette.muted,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
            selectedContainerColor = Palette.accent.copy(alpha = 0.22f),
            selectedContentColor = Palette.accent,
            focusedSelectedContainerColor = Palette.accent,
            focusedSelectedContentColor = Palette.accentDark,
        ),
        border = FilterChipDefaults.border(
            border = Border(BorderStroke(1.dp, Palette.outline)),
            focusedBorder = Border(BorderStroke(2.dp, Palette.text)),
            selectedBorder = Border(BorderStroke(1.dp, Palette.accent)),
            focusedSelectedBorder = Border(BorderStroke(2.dp, Palette.text)),
        ),
    ) { Text(label, softWrap = false, maxLines = 1) }
}

// Remembers where focus was in a region, backed by saveable state and falling back to [default].
@Composable
fun rememberFocusMemory(default: String): FocusMemory {
    // The state starts as null and holds the last focused key, which the default saver can write
    // to a Bundle, so it survives recreation.
    val st = rememberSaveable { mutableStateOf<String?>(null) }
    // The FocusMemory object itself is not saved, only `st`. Because `remember` has no key, the
    // `default` captured on first composition is kept even if a later call passes a different one.
    return remember { FocusMemory(st, default) }
}

// Bounded settle for re-focusing a remounted control: every 60 ms, up to 12 times, retry only
// until it sticks. `runCatching` makes a failed focus request a no-op.
suspend fun FocusRequester.settle(isFocused: () -> Boolean) {
    // The worst case is 12 × 60 ms = 720 ms, with at most 12 focus requests.
    repeat(12) {
        // The delay comes before the check, so even a control that is already focused waits 60 ms
        // before this returns.
        delay(60)
        if (isFocused()) return
        runCatching { requestFocus() }
    }
}
