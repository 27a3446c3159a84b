/*
 * Renders one lazy-grid item with a wrapping row that holds a search field, a Search button and
 * one chip per sort order. Typing only writes queryState. Submitting the field or pressing the
 * button calls loadStoreApps with reset = true, passing in every state holder so that the call can
 * refill apps, paging, error, category and focus data. A sort chip only writes sortState and
 * starts no load from this file. Each control gets a fixed key from focusMemory.remembered, while
 * the separate focus instance goes only to loadStoreApps.
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

import app.linkapp.tv.AppContainer
import app.linkapp.tv.data.AppListing
import app.linkapp.tv.data.SavedStore
import app.linkapp.tv.data.SortOrder

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
internal class SearchFilterItem(
    private val focusMemory: FocusMemory,
    private val scope: CoroutineScope,
    private val storeId: String,
    private val container: AppContainer,
    private val verifiedOnly: Boolean,
    private val savedStore: SavedStore?,
    private val focus: FocusMemory,
    private val queryState: MutableState<String>,
    private val apps: SnapshotStateList<AppListing>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pageState: MutableState<Int>,
    private val categoryState: MutableState<String?>,
    private val sortState: MutableState<SortOrder>,
    private val hasMoreState: MutableState<Boolean>,
    private val seenCategories: SnapshotStateList<String>,
    private val focusPlacedState: MutableState<Boolean>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
        TvTextField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            placeholder = "Search apps",
            modifier = focusMemory.remembered(
                modifier = Modifier
                    .width(200.dp)
                    .height(44.dp),
                key = "search",
            ),
            onSubmit = this@SearchFilterItem::onSearchSubmit,
        )
        Button(
            onClick = this@SearchFilterItem::onSearchClick,
            modifier = focusMemory.remembered(
                modifier = Modifier,
                key = "searchBtn",
            ),
        ) { Text("Search") }
        // Chips follow the enum's declaration order, and exactly one is marked selected: the one
        // equal to the current sortState.
        SortOrder.entries.forEach { sortOrder ->
            val label: String = sortOrder.label
            val selected: Boolean = sortState.value == sortOrder
            val tvChipModifier: Modifier = focusMemory.remembered(
                modifier = Modifier,
                key = "sort:${sortOrder.name}",
            )
            TvChip(
                label = label,
                selected = selected,
                modifier = tvChipModifier,
                onClick = { sortState.value = sortOrder },
            )
        }
        }
    }

    /**
     * The arguments match onSearchClick exactly, so pressing Enter in the field and pressing the
     * button give the same reset load.
     */
    private fun onSearchSubmit() {
        loadStoreApps(
            apps = apps,
            scope = scope,
            loadingState = loadingState,
            errorState = errorState,
            pageState = pageState,
            storeId = storeId,
            container = container,
            verifiedOnly = verifiedOnly,
            savedStore = savedStore,
            focus = focus,
            categoryState = categoryState,
            queryState = queryState,
            sortState = sortState,
            hasMoreState = hasMoreState,
            seenCategories = seenCategories,
            focusPlacedState = focusPlacedState,
            reset = true,
        )
    }

    private fun onSearchClick() {
        loadStoreApps(
            apps = apps,
            scope = scope,
            loadingState = loadingState,
            errorState = errorState,
            pageState = pageState,
            storeId = storeId,
            container = container,
            verifiedOnly = verifiedOnly,
            savedStore = savedStore,
            focus = focus,
            categoryState = categoryState,
            queryState = queryState,
            sortState = sortState,
            hasMoreState = hasMoreState,
            seenCategories = seenCategories,
            focusPlacedState = focusPlacedState,
            reset = true,
        )
    }
}
