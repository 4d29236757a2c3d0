package app.dispatch

/**
 * Downloads the calls of a [DispatchChannel].
 */
interface CallDownloader {

    /**
     * Called right after a get_calls response has been loaded into the tracker.
     */
    fun startDownload(channel: DispatchChannel)
}
