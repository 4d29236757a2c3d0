package app.cache

/**
 * Result callbacks for an image request; data is the caller's tag.
 */
interface ImageListener {
    fun onImage(data: Any?, contactType: Int, name:String, image: RefCountedHandle)
    fun onNoImage(data: Any?, contactType: Int, name:String)

    /**
     * For a request whose result nobody waits for: both results are dropped.
     */
    object None : ImageListener {
        override fun onImage(data: Any?, contactType: Int, name: String, image: RefCountedHandle) {}
        override fun onNoImage(data: Any?, contactType: Int, name: String) {}
    }
}
