package app.dispatch.call.ui

/**
 * In charge of controlling when to manage the presenter's accessibility to each handler as well
 * as to notify when the views can be mounted to the handler.
 */
interface PresenterHolder<T : DispatchController> {
    /**
     * Called on the chosen holder after every update, including when the presenter is unchanged.
     */
    fun detach()
    fun getPresenter(): T?
    fun setPresenter(presenter: T?)
}
