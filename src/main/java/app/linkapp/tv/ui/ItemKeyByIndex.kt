/*
 * Turns a list index into a key by applying key to items[index].
 */
package app.linkapp.tv.ui

class ItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
