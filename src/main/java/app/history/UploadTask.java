/*
 * Fetches a message record's media over HTTP, stores it through MediaStorage and reports the
 * outcome to an UploadCallback. start requests fileId. Audio is saved straight away. For an image,
 * when fileId equals the record's MIME type, the response is kept as chunks and file.getLocation()
 * is requested next. One error triggers one re-request of the same address. A second error, or a
 * null response, ends with false.
 */
package app.history;

import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.media.MediaStorage;
import app.roster.Contact;
import app.session.Counter;

public class UploadTask {

	public UploadTask(MessageRecord file, String url, Contact type, UploadCallback callback) {
		this.file = file;
		this.fileId = url;
		this.target = type;
		this.callback = callback;
	}
	
	protected UploadTask() {
		this.file = null;
		this.fileId = null;
		this.target = null;
		this.callback = null;
	}
	
	public void start() {
		sendUpload(file, fileId, target);
	}
	
	private void sendUpload(final MessageRecord file, final String fileId, final Contact target) {
		final HttpRequestClient request = new HttpRequestClient();
		request.setListener(new Callback() {
			@Override
			public void onSuccess(Link head, byte[][] data) {
				request.setListener(null);
				if (data == null) {
					finish(false);
					return;
				}
				
				String type = file.getMessageType();
				if (type.equals("audio")) {
					MediaStorage.saveAudio(file, data, target);
					finish(true);
				} else if (type.equals("image")) {
					// The first response is stored and the second location is requested next.
					if (fileId.equals(file.getMimeType())) {
						file.setChunks(data);
						sendUpload(file, file.getLocation(), target);						
					} else {
						MediaStorage.saveImage(file, file.getChunks(), data, target);
						finish(true);
					}
				}
			}
	
			
			@Override
			public void onError(Link head, int code, String data) {
				request.setListener(null);
				int count;
				// The counter is shared by every request of this task, so an error on the first
				// image request leaves no retry for the second.
				synchronized (retries) {
					retries.increment();
					count = retries.getValue();
				}
				// A single retry is made.
				if (count > 1) {
					finish(false);
				} else {
					sendUpload(file, fileId, target);
				}
			}
		});
		request.sendControl(fileId, null, true, true, null);
	}
	
	protected void finish(boolean ok) {
		UploadCallback callback = this.callback;
		// callback is cleared after the first report, so later finish calls do nothing.
		if (callback != null) {
			callback.onComplete(ok, file);
			this.callback = null;
		}
	}
	
	private final MessageRecord file;
	private final String fileId;
	private final Contact target;
	private final Counter retries = new Counter(0);
	private UploadCallback callback;
	
}
