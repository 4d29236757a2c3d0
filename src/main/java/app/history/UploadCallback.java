package app.history;

/**
 * UploadTask calls this from finish, at most once per task.
 */
public interface UploadCallback {

	/**
	 * Notifies about upload completion.
	 * @param ok True if upload succeeded.
	 * @param tag File tag reference.
	 */
	void onComplete(boolean ok, MessageRecord tag);
	
}
