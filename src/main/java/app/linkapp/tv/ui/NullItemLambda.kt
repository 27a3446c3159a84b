/*
 * Key or content-type function that returns null for every item.
 */
package app.linkapp.tv.ui

object NullItemLambda : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
