/*
 * Lays out the top of an app detail screen as a row: an icon, then a column that fills the
 * remaining width. The column stacks the title, a metadata line, info pills, a compatibility line,
 * the action buttons and an optional status line. It holds no state of its own; the callbacks,
 * focus requester and primaryFocused state pass unchanged to AppDetailActions. The compact flag
 * shrinks the icon, the gap and the title text.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.Categories

/**
 * Header row for app detail: icon on the left; title, metadata, compatibility, actions and status beside it.
 */
@Composable
internal fun LazyItemScope.AppDetailHeaderContent(
    listing: AppListing,
    compact: Boolean,
    ui: AppDetailUi,
    onSave: () -> Unit,
    onReport: () -> Unit,
    onPrimary: () -> Unit,
    requester: FocusRequester,
    primaryFocused: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is 72 in compact mode and 148 otherwise, and the gap after it shrinks from 32
        // dp to 16 dp to match.
        AppIcon(listing.iconUrl, listing.title, sizeDp = if (compact) 72 else 148)
        Spacer(Modifier.width(if (compact) 16.dp else 32.dp))

        // Weight 1f gives this column all the width left after the icon and gap, so long titles
        // wrap rather than overflow the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                listing.title,
                color = Palette.text,
                fontSize = if (compact) 26.sp else 40.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (compact) 30.sp else 46.sp,
            )
            // Absent parts are dropped before joining, so separators sit only between present
            // ones: a category label and version 2.1 with no store code gives "label  ·  Version
            // 2.1".
            Text(
                listOfNotNull(
                    Categories.label(listing.category),
                    listing.versionName?.let { "Version $it" },
                    listing.storeCode?.let { "Store $it" },
                ).joinToString("  ·  "),
                color = Palette.muted,
                fontSize = 17.sp,
            )

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                AppDetailInfoPills(listing)
            }

            // An incompatibility message takes precedence; the "Works on" line appears only when
            // it is null.
            if (ui.incompatible != null)
                Text(ui.incompatible, color = Palette.warn)
            else
                Text("✓ Works on ${ui.deviceName}", color = Palette.accent, fontSize = 15.sp)

            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AppDetailActions(
                    compact = compact,
                    ui = ui,
                    onSave = onSave,
                    onReport = onReport,
                    onPrimary = onPrimary,
                    requester = requester,
                    primaryFocused = primaryFocused,
                )
            }
            // Shown only when a status is set; statusIsError picks the danger colour over the
            // accent colour.
            if (ui.statusLine != null)
                Text(ui.statusLine, color = if (ui.statusIsError) Palette.danger else Palette.accent)
        }
    }
}
