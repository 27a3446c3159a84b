/*
 * Sort choices, each pairing a short key string with a display label.
 */
package app.linkapp.tv.data

enum class SortOrder(val key: String, val label: String) {
    UPDATED("updated", "Recently updated"),
    POPULAR("popular", "Most installed"),
    LIKED("liked", "Most liked"),
    NAME("name", "Name A-Z"),
}
