package app.collections

/**
 * Adds the item unless the list already holds it.
 */
fun <T> MutableList<T>.addToList(item: T) {
    if (!contains(item)) {
        add(item)
    }
}
