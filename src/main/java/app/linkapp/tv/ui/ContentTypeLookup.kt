/*
 * Turns a per-item contentType function into an index-based one by calling it on items[index].
 */
package app.linkapp.tv.ui

/** `contentType` provider for `items(...)` (cf. [KeyedItemLookup]). */
internal class ContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
