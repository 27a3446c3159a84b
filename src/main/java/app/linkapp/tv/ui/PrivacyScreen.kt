/*
 * Shows a read-only privacy policy for a TV remote, with a title row, a Back button and a
 * scrolling list of policy sections. On entry, focus goes to Back, and each section can take focus
 * so the D-pad can step through it. Each section is highlighted while it holds focus.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text

/**
 * Read-only privacy policy screen.
 */
@Composable
fun PrivacyScreen(nav: Nav) {
    val backFocus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the screen enters composition, giving the remote a
    // starting focus on Back. runCatching drops any exception from requestFocus, such as when the
    // requester is not yet attached to a node.
    LaunchedEffect(Unit) { runCatching { backFocus.requestFocus() } }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 96.dp, vertical = 40.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the button does not need, which pushes Back
            // to the right edge.
            Column(Modifier.weight(1f)) {
                SectionHeader("Privacy policy", "Version draft-2026-12-15")
            }
            OutlinedButton(onClick = { nav.back() }, modifier = Modifier.focusRequester(backFocus)) {
                Text("Back")
            }
        }
        // The width cap keeps lines readable on a wide screen. verticalScroll lets a policy taller
        // than the screen be read.
        Column(
            Modifier
                .widthIn(max = 900.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each entry is split into heading and body. The per-section focus flag is remembered
            // by its position inside this loop.
            PrivacyPolicy.sections.forEach { (heading, body) ->
                var focused by remember { mutableStateOf(false) }
                // onFocusChanged sits before focusable so it sees this section's own focus, which
                // switches the background to the highlight colour.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused = it.isFocused }
                        .focusable()
                        .background(
                            if (focused) Palette.surfaceHi else Palette.bg,
                            RoundedCornerShape(10.dp),
                        )
                        .padding(12.dp),
                ) {
                    Text(heading, color = Palette.text, style = MaterialTheme.typography.titleMedium)
                    Text(body, color = Palette.muted)
                }
            }
        }
    }
}
