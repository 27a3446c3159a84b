/*
 * Renders the "All" category chip. It shows as selected only while categoryState is null, and
 * clicking it clears categoryState to null. Its focus key is the fixed string "cat:all".
 */
package app.linkapp.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class AllCategoryChip(
    private val focusMemory: FocusMemory,
    private val categoryState: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        TvChip(
            label = "All",
            selected = categoryState.value == null,
            modifier = focusMemory.remembered(
                modifier = Modifier,
                key = "cat:all",
            ),
            onClick = { categoryState.value = null },
        )
    }
}
