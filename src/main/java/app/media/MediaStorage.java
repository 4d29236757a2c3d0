package app.media;

import app.history.HistoryManager;
import app.history.MessageRecord;
import app.history.ThumbnailPair;
import app.history.ThumbnailSet;
import app.roster.Contact;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

/**
 * Puts media that a download task fetched into the signed-in account's history; without a client
 * or a history nothing is kept.
 */
public final class MediaStorage {

	private MediaStorage() {
	}

	private static HistoryManager history() {
		ClientCore client = AppGlobals.getClient();
		return (client == null) ? null : client.getHistoryManager();
	}

	/** data holds the voice record's payload and packets, each behind a length header. */
	public static void saveAudio(MessageRecord record, byte[][] data, Contact contact) {
		HistoryManager history = history();
		if (history != null) {
			history.saveDownloadedAudio(record, ThumbnailSet.parse(record, data), contact);
		}
	}

	/** The first response holds the thumbnail, the second the preview. */
	public static void saveImage(MessageRecord record, byte[][] thumbnail, byte[][] preview, Contact contact) {
		HistoryManager history = history();
		if (history != null) {
			history.saveDownloadedImage(record, ThumbnailPair.parse(record, thumbnail, preview), contact);
		}
	}
}
