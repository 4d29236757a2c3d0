package com.seldezo.core.cache

/**
 * Tree node: parent links upward, firstChild links downward.
 */
interface IconNode {
    fun getName(): String?
    var path: String
    fun getLabel(): String?
    val parent: IconNode?
    val isLoaded: Boolean
    val firstChild: IconNode?
    val size: Long
    val descriptor: DrawableSource?

    /** Adds a reference and returns this node. */
    fun retain(): IconNode

    /** Drops a reference; dropping the last one frees the image. */
    fun release(): IconNode?
}
