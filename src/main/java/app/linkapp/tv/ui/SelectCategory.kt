/*
 * Click handler that writes its fixed category key into categoryState each time it is called.
 */
package app.linkapp.tv.ui

import androidx.compose.runtime.MutableState

internal class SelectCategory(
    private val key: String,
    private val categoryState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        categoryState.value = key
    }
}
