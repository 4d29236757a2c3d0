package app.cache

/**
 * Result callbacks for an image request; data is the caller's tag.
 */
interface ImageListener {
    fun onImage(data: Any?, contactType: Int, name:String, image: RefCountedHandle)
    fun onNoImage(data: Any?, contactType: Int, name:String)
}
