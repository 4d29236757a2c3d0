/*
 * Opens the user import screen as a contact picker and stores each caller's callback in a map
 * under a request code, which the screen receives as an extra. deliverResult later runs the stored
 * callback for a code, doing nothing for an unknown one, and cancelRequest drops it.
 */
package contact.picker

import android.content.Intent
import app.ptt.addressbook.NamedItem
import com.seldezo.ui.ImportUsersActivity
import com.seldezo.ui.SeldezoBaseApplication

object PendingContactPicker : ContactPicker {
    override fun requestContact(result: (NamedItem?, (ContactPickerStatus) -> Unit)->Unit) {
        // Each request gets its own code so that the result can be routed back to its handler
        lastRequestCode += 10
        pendingRequests[lastRequestCode] = result
        val app = SeldezoBaseApplication.getInstance()
        val activity = ImportUsersActivity.createIntent(app, false, false, "contact_picker_channel")
        activity.putExtra("extra_request_code", lastRequestCode)
        // The activity is started from the application object, not an activity, so Android
        // requires the new-task flag.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(activity)
    }

    fun cancelRequest(requestCode: Int) {
        if (pendingRequests[requestCode] != null) {
            pendingRequests.remove(requestCode)
        }
    }

    fun deliverResult(requestCode: Int, item: NamedItem?, completion: (ContactPickerStatus) -> Unit) {
        pendingRequests[requestCode]?.invoke(item, completion)
    }

    /**
     * Codes start at 10000, so the first request uses 10010.
     */
    private var lastRequestCode: Int = 10000
    private val pendingRequests = HashMap<Int, (NamedItem?, (ContactPickerStatus) -> Unit)->Unit>()
}
