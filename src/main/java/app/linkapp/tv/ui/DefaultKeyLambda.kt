package app.linkapp.tv.ui

/**
 * Default per-item lambda for `items(...)`: returns `null` for every item.
 */
internal object DefaultKeyLambda : (Any?) -> Nothing? { override fun invoke(v: Any?): Nothing? = null }
