/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws from
 * items[index].
 */
package app.linkapp.tv.ui

/**
 * `key` provider for `items(...)`: maps an index to `key(items[index])`.
 */
internal class KeyedItemLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
