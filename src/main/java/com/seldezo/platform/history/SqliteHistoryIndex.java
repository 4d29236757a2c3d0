/*
 * Keeps message history in a single SQLite table named items, in a file whose path is a prefix set
 * by deleteEntry with "db" appended. createQuery opens or creates that file, creates the table or
 * adds any missing columns, then reads every row back into MessageItem subclasses chosen by the
 * stored type bit and tallies them in the caller's counters. It must run first, because it is the
 * only place the database field is set; until then the lookup, insert, delete and update methods
 * return null or do nothing. toContentValues is the write side of the row layout that createQuery
 * reads, and the lookup methods build WHERE clauses matching the four indexes made with the table.
 */
package com.seldezo.platform.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import app.history.AlertMessage;
import app.history.AudioMessage;
import app.history.CallHistoryItem;
import app.history.ContactCardMessage;
import app.history.ContactItem;
import app.history.FileMessage;
import app.history.HistoryManager;
import app.history.ImageDiskCache;
import app.history.ImageMessage;
import app.history.MediaMessage;
import app.history.MessageItem;
import app.history.MessageStore;
import app.history.NoticeMessage;
import app.history.HistoryItem;
import app.history.PendingMessage;
import app.history.QueuedMessage;
import app.history.RingBufferFile;
import app.history.SessionHistoryItem;
import app.history.StatusMessage;
import app.history.SystemMessage;
import app.history.TextLinesMessage;
import app.history.VideoMessage;
import app.roster.ChannelUser;
import app.roster.NetworkProfile;
import app.session.Counter;
import app.session.CrashReporter;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.FileLock;
import com.seldezo.platform.ImageUtils;

import java.util.Arrays;

public class SqliteHistoryIndex implements MessageStore {
	/**
	 * Null until createQuery opens the file. close() closes it but leaves the reference in place.
	 */
	private SQLiteDatabase database;
	/**
	 * Prefix for both file names: "db" and "db-journal" are appended to it. It is set only by
	 * deleteEntry, and clear and createQuery return early while it is null.
	 */
	private String basePath;

    @Override
	public void deleteEntry(String path) {
        basePath = path;
        LogKt.logVerbose("(HISTORY) Opening " + basePath);

	}

	@Override
	public void clear() {
		if (basePath == null) {
			return;
		}
		// The database file and its journal are deleted by name. The database field is not
		// touched.
		FileLock.deleteFile(basePath + "db");
		FileLock.deleteFile(basePath + "db-journal");
		
	}

	@Override
	public void close() {
		// Reads the field once into a local, so the null check and the close act on the same
		// reference.
		SQLiteDatabase db = database;
		if (db == null) {
			return;
		}
		db.close();
		
	}

	@Override
	public ObjectArrayList createQuery(Counter text, Counter file, Counter image, Counter other,
                                   Counter video, Counter preview, Counter session) {
		ButtonList items = new ButtonList();
		if (basePath == null) {
			return items;
		}

		// True when the table has to be created. In the create branch it is reused to record
		// whether CREATE TABLE succeeded.
		boolean create = false;
		Cursor cursor = null;
		
		// Open database.
		
		try {
			// Opens read-write and creates the file if it is missing. NO_LOCALIZED_COLLATORS skips
			// Android's locale collator setup for this connection.
			database = SQLiteDatabase.openDatabase(basePath + "db", null, 
					SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index failed to create or open db", ex);
		}

		if (database == null)
		{
			
			// Could not create or open database. Try to delete file and re-create.

			FileLock.deleteFile(basePath + "db");
			// Deleting both files discards all stored history before the second attempt. create is
			// set even if that attempt also fails, and the null check below catches that case.
			FileLock.deleteFile(basePath + "db-journal");
			
			try {
				database = SQLiteDatabase.openDatabase(basePath + "db", null, 
						SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
			catch (Throwable ex) {
				LogKt.logError("(HISTORY) SQLite index failed to create or open db 2", ex);
			}
			create = true;
			
		}
		else {
		
			// Check if table exists.
	
			try {
				// Looks in sqlite_master for a table named items, limited to one row. Either no
				// row or an error leads to creating the table.
				cursor = database.query("sqlite_master", null, "(type='table') AND (name='items')", null, null, null, null, "1");
				if (!(cursor != null && cursor.moveToFirst())) {
					create = true;
				}
			}
			catch (Throwable ex) {
				LogKt.logError("(HISTORY) SQLite index failed to check if table " + "items" + " exists", ex);
				create = true;
			}
			finally {
				closeCursor(cursor);
				cursor = null;
			}
		
		}

		// Reached when even the retry after deleting the files could not open a database.
		if (database == null) {
			
			// Could not open database.
			
			return items;
		}
		
		if (create) {

			// Create table.
			
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sql.append("items");
			sql.append("(");
			sql.append("id TEXT PRIMARY KEY");
			sql.append(",type INTEGER");
			sql.append(",incoming INTEGER");
			sql.append(",ts INTEGER");
			sql.append(",read INTEGER");
			sql.append(",contact_name TEXT");
			sql.append(",contact_type INTEGER");
			sql.append(",codec TEXT");
			sql.append(",offset INTEGER");
			sql.append(",size INTEGER");
			sql.append(",duration INTEGER");
			sql.append(",author TEXT");
			sql.append(",author_full_name TEXT");
			sql.append(",crosslink_id TEXT");
			sql.append(",crosslink_company_name TEXT");
			sql.append(",crosslink_sender_name TEXT");
			sql.append(",subchannel TEXT");
			sql.append(",channel_user TEXT");
			sql.append(",text TEXT");
			
			// The four column groups take their names from MessageItem: 10 INTEGER, 6 INTEGER, 9
			// TEXT and 3 REAL columns. With the 19 fixed columns the table has 47. The same counts
			// are used when checking columns, reading and writing, so they must change together.
			for (int i = 0; i < 10; i++) {
				sql.append(",");
				sql.append(MessageItem.stateToString(i));
				sql.append(" INTEGER");
			}
			
			for (int i = 0; i < 6; i++) {
				sql.append(",");
				sql.append(MessageItem.modeToString(i));
				sql.append(" INTEGER");
			}

			for (int i = 0; i < 9; i++) {
				sql.append(",");
				sql.append(MessageItem.sourceToString(i));
				sql.append(" TEXT");
			}

			for (int i = 0; i < 3; i++) {
				sql.append(",");
				sql.append(MessageItem.formatD(i));
				sql.append(" REAL");
			}
			
			sql.append(")");

			// Stays false if execSQL throws, and the method then returns without creating indexes.
			create = false;
			try {
				database.execSQL(sql.toString());
				create = true;
			}
			catch (SQLException ex) {
				LogKt.logError("(HISTORY) SQLite index failed to create table", ex);
			}
			
			if (!create) {
				return items;
			}

			// Each index starts with one source column and then follows the WHERE order built in
			// queryEntry. Source 1 serves createImageEntry, 4 createAudioEntry, 6 createThumbEntry
			// and 7 createEntry. Indexes are only made here, when the table is created.
			createIndex("idx_sid", 1);
			createIndex("idx_vid", 4);
			createIndex("idx_rsh", 6);
			createIndex("idx_emg", 7);

			// A freshly created table has no entries to read.
			return items;
		}
		else {

			// Check for missing colums.

			try {
				
				// One row (or none) is fetched only to learn the column names, which the cursor
				// reports even for an empty table. If an ALTER TABLE throws, the empty catch skips
				// the remaining checks.
				cursor = database.query("items", null, null, null, null, null, null, "1");
				if (cursor != null) {
					for (int i = 0; i < 10; i++) {
						String n = MessageItem.stateToString(i);
						if (cursor.getColumnIndex(n) < 0) {
							addColumn(n, "INTEGER");
						}
					}
					
					for (int i = 0; i < 6; i++) {
						String n = MessageItem.modeToString(i);
						if (cursor.getColumnIndex(n) < 0) {
							addColumn(n, "INTEGER");
						}
					}

					for (int i = 0; i < 9; i++) {
						String n = MessageItem.sourceToString(i);
						if (cursor.getColumnIndex(n) < 0) {
							addColumn(n, "TEXT");
						}
					}

					for (int i = 0; i < 3; i++) {
						String n = MessageItem.formatD(i);
						if (cursor.getColumnIndex(n) < 0) {
							addColumn(n, "REAL");
						}
					}
					
					// Only these four fixed columns are checked. If another fixed column were
					// absent, getColumnIndexOrThrow below would throw and the read would return an
					// empty list.
					if (cursor.getColumnIndex("author_full_name") < 0) {
						addColumn("author_full_name", "TEXT");						
					}

					if (cursor.getColumnIndex("crosslink_id") < 0) {
						addColumn("crosslink_id", "TEXT");						
					}

					if (cursor.getColumnIndex("crosslink_company_name") < 0) {
						addColumn("crosslink_company_name", "TEXT");						
					}

					if (cursor.getColumnIndex("crosslink_sender_name") < 0) {
						addColumn("crosslink_sender_name", "TEXT");						
					}
				}
			}
			catch (Throwable ex) {}
			finally {
				closeCursor(cursor);
				cursor = null;
			}
			
		}

		// Rows collect in a separate list, and items is filled only after sorting.
		ButtonList list = new ButtonList();
		long now = SystemClock.elapsedRealtime();

		// Create query.

		try {
			// rowid is selected as well so that a row with an empty id can be updated by rowid. A
			// false moveToFirst means the table is empty.
			cursor = database.query("items", new String[] { "rowid", "*" }, null, null, null, null, "ts", null);
			if (cursor == null || !cursor.moveToFirst()) {
				LogKt.logVerbose("(HISTORY) SQLite index read failed (can't obtain cursor)");
				closeCursor(cursor);
				return items;
			}
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index read failed to read entries", ex);
			closeCursor(cursor);
			return items;
		}

        try {
			// Column positions are looked up once, before the loop. A missing column throws here;
			// the outer catch logs it and the result stays empty.
			int ridCol = cursor.getColumnIndexOrThrow("rowid");
            int idCol = cursor.getColumnIndexOrThrow("id");
            int typeCol = cursor.getColumnIndexOrThrow("type");
			int incomingCol = cursor.getColumnIndexOrThrow("incoming");
			int tsCol = cursor.getColumnIndexOrThrow("ts");
			int readCol = cursor.getColumnIndexOrThrow("read");
			int contactNameCol = cursor.getColumnIndexOrThrow("contact_name");
            int contactTypeCol = cursor.getColumnIndexOrThrow("contact_type");
			int draftCol = cursor.getColumnIndexOrThrow("codec");
			int offsetCol = cursor.getColumnIndexOrThrow("offset");
			int sizeCol = cursor.getColumnIndexOrThrow("size");
			int durationCol = cursor.getColumnIndexOrThrow("duration");
			int authorCol = cursor.getColumnIndexOrThrow("author");
			int authorFullNameCol = cursor.getColumnIndexOrThrow("author_full_name");
			int subChannelCol = cursor.getColumnIndexOrThrow("subchannel");
			int userNameCol = cursor.getColumnIndexOrThrow("channel_user");
			int textCol = cursor.getColumnIndexOrThrow("text");
			
			int[] stateCol = new int[10];
			for (int i = 0; i < 10; i++) {
				stateCol[i] = cursor.getColumnIndexOrThrow(MessageItem.stateToString(i));
			}
			
			int[] modeCol = new int[6];
			for (int i = 0; i < 6; i++) {
				modeCol[i] = cursor.getColumnIndexOrThrow(MessageItem.modeToString(i));
			}

			int[] sourceCol = new int[9];
			for (int i = 0; i < 9; i++) {
				sourceCol[i] = cursor.getColumnIndexOrThrow(MessageItem.sourceToString(i));
			}

			int[] formatCol = new int[3];
			for (int i = 0; i < 3; i++) {
				formatCol[i] = cursor.getColumnIndexOrThrow(MessageItem.formatD(i));
			}
			
			// The cursor already sits on the first row, hence do-while. Every continue in this
			// loop jumps to the moveToNext condition, so skipped rows still advance the cursor.
			do {
				int type = -1;
				try {
					type = cursor.getInt(typeCol);
				}
				catch (Throwable ex) { /* ignored */ }
				
				// -1 stays when getInt throws, and that row is skipped.
				if (type < 0) {
					continue;
				}
				
				long ts = 0;
				String id;
				try {
					ts = cursor.getLong(tsCol);
					id = cursor.getString(idCol);
					// A new id is made and written back by rowid, so the next load finds the same
					// id. If that write fails, it is logged and the item still loads with the new
					// id.
					if (ImageUtils.isEmpty(id)) {
						// Generate an id for an entry stored without one and save it
						id = HistoryManager.createId();
						CrashReporter.log2("Empty history ID");
						try {
							ContentValues values = new ContentValues();
							values.put("id", id);
							String rid = cursor.getString(ridCol);
							database.update("items", values, "rowid=?", new String[] { rid });
						}
						catch (Throwable ex) {
							LogKt.logError("(HISTORY) SQLite index failed to update item id " + id, ex);
						}
					}
				}
				catch (Throwable ex) {
					// A row whose ts or id cannot be read is dropped.
					continue;
				}

				try {
					// The column holds what toContentValues wrote from isOutgoing. Nonzero becomes
					// true and is passed to the constructors below.
					boolean incoming = cursor.getInt(incomingCol) != 0;
					MessageItem item;
					
					// Types are single bits, and each builds the class whose getType reports it,
					// so an item reloads as the type it was saved with. 65536 and 131072 both
					// build a CallHistoryItem that keeps the exact type. Type 1 splits on incoming. Any other value, including
					// 0 from a NULL column, is skipped.
					switch (type) {
						case 1:
							item = (incoming) ? new PendingMessage()
									: new QueuedMessage();
							break;
						case 2:
							item = new ContactItem(incoming, null, false, null, 0L, 0, null);
							break;
						case 4:
							item = new SystemMessage(incoming);
							break;
						case 8:
							item = new ImageMessage(incoming);
							break;
						case 16:
							item = new StatusMessage(incoming);
							break;
						case 32:
							item = new FileMessage(incoming);
							break;
						case 64:
							item = new NoticeMessage(incoming);
							break;
						case 128:
							item = new AlertMessage(incoming);
							break;
						case 256:
							item = new HistoryItem(incoming);
							break;
						case 512:
							item = new VideoMessage(incoming);
							break;
						case 1024:
							item = new TextLinesMessage(incoming);
							break;
						case 2048:
							item = new MediaMessage(incoming);
							break;
						case 4096:
							item = new AudioMessage(incoming);
							break;
						case 8192:
							item = new SessionHistoryItem(incoming);
							break;
						case 32768:
							item = new ContactCardMessage();
							break;
						case 65536:
						case 131072:
							item = new CallHistoryItem(incoming, type);
							break;
						default:
							item = null;
							break;
					}
					
					if (item == null) {
						continue;
					}

					// Each setter takes the column that toContentValues fills from the matching
					// getter: read from isMuted, contact_type from isOnline, size from getSpan,
					// duration from getFlagValue, and so on. A change on one side needs the same
					// change on the other.
					item.setSubtitle(id);
					item.setBackoffMillis(cursor.getLong(tsCol));
					item.setSelected(cursor.getInt(readCol) != 0);
					item.setNickname(cursor.getString(contactNameCol));
					item.setFavorite(cursor.getInt(contactTypeCol) != 0);
					item.setDraft(cursor.getString(draftCol));
					item.setOffset(cursor.getInt(offsetCol));
					item.setCode(cursor.getInt(sizeCol));
					item.setCount(cursor.getInt(durationCol));
					// author and author_full_name are combined into one ChannelUser through
					// createTyped.
					item.setSource(ChannelUser.Companion.createTyped(
							cursor.getString(authorCol),
							cursor.getString(authorFullNameCol)));
					item.setSubchannel(cursor.getString(subChannelCol));
					item.setAccountName(cursor.getString(userNameCol));
					item.setTitle(cursor.getString(textCol));

					// Only slots the item reports through isVoice, isAudio, isTextKind or
					// hasKind are read. A slot that fails to read keeps its default.
					for (int i = 0; i < 10; i++) {
						if (item.isVoice(i)) {
							try {
								item.setFlagFor(i, cursor.getInt(stateCol[i]));
							}
							catch (Throwable ex) {
								// Ignored
							}
						}
					}
					
					for (int i = 0; i < 6; i++) {
						if (item.isAudio(i)) {
							try {
								item.setPositionFor(i, cursor.getLong(modeCol[i]));
							}
							catch (Throwable ex) {
								// Ignored
							}
						}
					}

					for (int i = 0; i < 9; i++) {
						if (item.isTextKind(i)) {
							try {
								item.setTextFor(i, cursor.getString(sourceCol[i]));
							}
							catch (Throwable ex) {
								// Ignored
							}
						}
					}
					
					for (int i = 0; i < 3; i++) {
						if (item.hasKind(i)) {
							try {
								item.setValueFor(i, cursor.getDouble(formatCol[i]));
							}
							catch (Throwable ex) {
								// Ignored
							}
						}
					}

					// Only rows that built an item reach this point, so skipped types are not
					// counted. Type 1 counts as text, 2 as file, 8 as image, 512 as video, 4096 as
					// preview and 8192 as session. Any other built type, for example 65536, counts
					// as other.
					switch (type) {
					case 1:
						if (text != null) {
							text.increment();
						}
						break;
					case 2:
						if (file != null) {
							file.increment();
						}
						break;
					case 8:
						if (image != null) {
							image.increment();
						}
						break;
					case 512:
						if (video != null) {
							video.increment();
						}
						break;
					case 4096:
						if (preview != null) {
							preview.increment();
						}
						break;
					case 8192:
						if (session != null) {
							session.increment();
						}
						break;
					default:
						if (other != null) {
							other.increment();
						}
						break;
					}
					
					list.add(item);
				}
				catch (Throwable ex) {
					// Entries that can't be read are skipped
				}
			}
			while (cursor.moveToNext());

			// elapsedRealtime is monotonic, so the logged duration is not affected by changes to
			// the wall clock.
			long elapsed = SystemClock.elapsedRealtime() - now;
			LogKt.logVerbose("(HISTORY) SQLite index reading of " + list.size() + " items took " + elapsed + " ms");
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index read failed to read entries", ex);
		}
		finally {
			closeCursor(cursor);
			cursor = null;
		}

		// Sorted with MessageItem.timeComparator, whatever order the SQL ts ordering produced.
		list.sort(MessageItem.timeComparator());
		items.clear();
		items.addAll(list);
		
		return items;
        
	}

	@Override
	public MessageStore.Entry getEntry(String id) {
		if (database == null || ImageUtils.isEmpty(id)) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = database.query("items", 
					null, 
					"(id=?)",
					new String[] { id },
					null, null, null, "1");

			if (cursor != null && cursor.moveToFirst()) {
				MessageStore.Entry result = new MessageStore.Entry();
				result.path = cursor.getString(cursor.getColumnIndexOrThrow("id"));
				result.size = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
				return result;
			}
		}
		catch (Throwable ex) {
            LogKt.logError("(HISTORY) SQLite index failed to find an entry by id " + id, ex);
			return null;
		}
		finally {
			closeCursor(cursor);
		}
		
		return null;
	}
	
	@Override
	public MessageStore.Entry createEntry(String contactName, boolean contactType, 
			int messageType, int incoming, String messageId) {
		// Nothing is inserted: this finds one row whose source column 7 equals messageId, filtered
		// by type, incoming and contact as described in queryEntry.
		return queryByField(contactName, contactType, 
				messageType, incoming, MessageItem.sourceToString(7), messageId);
	}

	@Override
	public MessageStore.Entry createEntryWithTime(String contactName,
                                                  boolean contactType, int messageType, String channelUser,
                                                  long time) {
		// Matches the author and ts columns with incoming -1, meaning either direction. author is
		// stored normalized to lower case, so channelUser must already be in that form to match.
		// The time goes in as text, which SQLite converts to a number when comparing with the
		// INTEGER ts column.
		return queryEntry(contactName, contactType, 
				messageType, -1, new String[] { "author", "ts" }, new String[] {
				channelUser, Long.toString(time) });
	}

	@Override
	public MessageStore.Entry createImageEntry(String contactName,
                                               boolean contactType, int messageType, int incoming, String imageId) {
		// Same lookup as createEntry, but on source column 1 with imageId.
		return queryByField(contactName, contactType, 
				messageType, incoming, MessageItem.sourceToString(1), imageId);
	}

	@Override
	public MessageStore.Entry createThumbEntry(String contactName,
                                               boolean contactType, int messageType, int incoming, String thumbnailId) {
		// Same lookup on source column 6 with thumbnailId.
		return queryByField(contactName, contactType, 
				messageType, incoming, MessageItem.sourceToString(6), thumbnailId);
	}

	@Override
	public MessageStore.Entry createAudioEntry(String contactName,
                                               boolean contactType, int messageType, int incoming, String voiceId) {
		// Same lookup on source column 4 with voiceId.
		return queryByField(contactName, contactType, 
				messageType, incoming, MessageItem.sourceToString(4), voiceId);
	}
	
	private MessageStore.Entry queryByField(String contactName,
                                            boolean contactType, int messageType, int incoming, String name, String value) {
		// An empty lookup value returns null without a query.
		if (database == null || ImageUtils.isEmpty(value)) {
			return null;
		}
		return queryEntry(contactName, contactType, 
				messageType, incoming, new String[] { name }, new String[] { value });
	}
	
	/**
	 * Field names are joined into the SQL text, so they must be column names. Values are bound as
	 * ? arguments in the same order.
	 */
	private MessageStore.Entry queryEntry(String contactName,
                                          boolean contactType, int messageType, int incoming, String[] fields,
                                          String[] values) {
		// fields must be non-empty and the same length as values, or null is returned.
		if (database == null || fields.length == 0 || values.length != fields.length) {
			return null;
		}
		Cursor cursor = null;
		try {
			// For contactName "x", contactType true, messageType 8, incoming 1 and one field f,
			// the clause is "(f=?) AND (type='8') AND (incoming='1') AND (contact_name=?) AND
			// (contact_type='1')". The arguments are the value, then "x" normalized.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fields.length; i++) {
				String field = fields[i];
				sb.append("(");
				sb.append(field);
				sb.append("=?)");
				if (i < fields.length - 1) {
					sb.append(" AND ");
				}
			}
			
			sb.append(" AND (");
			sb.append("type");
			// A negative messageType matches any of the 17 types that createQuery builds. The
			// quoted numbers compare as integers because of the INTEGER affinity of the type
			// column.
			if (messageType >= 0) {
				sb.append("='");
				sb.append(messageType);
				sb.append("')");
			}
			else {
				sb.append(" IN ('");
				sb.append(1);
				sb.append("','");
				sb.append(8);
				sb.append("','");
				sb.append(2);
				sb.append("','");
				sb.append(512);
				sb.append("','");
				sb.append(4);
				sb.append("','");
				sb.append(16);
				sb.append("','");
				sb.append(32);
				sb.append("','");
				sb.append(64);
				sb.append("','");
				sb.append(128);
				sb.append("','");
				sb.append(256);
				sb.append("','");
				sb.append(1024);
				sb.append("','");
				sb.append(2048);
				sb.append("','");
				sb.append(4096);
				sb.append("','");
				sb.append(32768);
				sb.append("','");
				sb.append(65536);
				sb.append("','");
				sb.append(131072);
				sb.append("','");
				sb.append(8192);
				sb.append("'))");
			}

			sb.append(" AND (");
			sb.append("incoming");
			// A negative incoming accepts both 0 and 1.
			if (incoming >= 0) {
				sb.append("='");
				sb.append(incoming);
				sb.append("')");
			}
			else {
				sb.append(" IN ('0','1'))");
			}
						
			// The contact filter applies only to a non-empty name. The name is normalized the same
			// way toContentValues stores contact_name.
			if (!ImageUtils.isEmpty(contactName)) {
				sb.append(" AND (");
				sb.append("contact_name");
				sb.append("=?) AND (");
				sb.append("contact_type");
				sb.append("='");
				sb.append(contactType ? 1 : 0);
				sb.append("')");
				// The values are copied into a longer array, so the caller's array is left as it
				// is. The appended name binds to the contact_name placeholder, which is the last ?
				// in the clause.
				String[] temp = new String[values.length + 1];
				System.arraycopy(values, 0, temp, 0, values.length);
				values = temp;
				values[values.length - 1] = ImageUtils.toLowerCaseNormalized(contactName);
			}
			
			// With limit 1 and no ORDER BY, SQLite decides which row is returned when several
			// match.
			cursor = database.query("items", 
					new String[] { "id", "ts" }, 
					sb.toString(),
					values,
					null, null, null, "1");

			if (cursor != null && cursor.moveToFirst()) {
				MessageStore.Entry result = new MessageStore.Entry();
				result.path = cursor.getString(cursor.getColumnIndexOrThrow("id"));
				result.size = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
				return result;
			}
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index failed to find an entry by " + Arrays.toString(fields), ex);
			return null;
		}
		finally {
			closeCursor(cursor);
		}

		return null;
	}

	@Override
	public void bindMessage(MessageItem item, RingBufferFile file, ImageDiskCache imageCache) {
		if (database == null) {
			return;
		}

		// Runs before toContentValues, so whatever it sets on the item is written into the new
		// row.
		item.canPlay(file, imageCache);
		
		try {
			// insertOrThrow throws on a duplicate id, because id is the primary key. That error is
			// caught and logged, and nothing is inserted.
			long result = database.insertOrThrow("items", null, toContentValues(item, true, null));
			if (result < 0) {
				LogKt.logWarning("(HISTORY) SQLite index failed to add an item " + item.getId() +
						" (result " + result + ")");
			}
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index failed to add an item " + item.getId(), ex);
		}
	}

	@Override
	public void update(ObjectArrayList items) {
		// Deletes the rows whose ids appear in the list, at most 50 ids per DELETE, inside one
		// transaction. For example, 120 items give statements with 50, 50 and 20 ids.
		if (database == null || items == null || items.empty()) {
			return;
		}

		try {
			database.beginTransaction();
			StringBuffer sb = null;
			final int maxCount = 50;
			int n = 0;
			for (int i = 0; i < items.size(); i++) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				if (n == 0) {
					sb.append("DELETE FROM ");
                    sb.append("items");
					sb.append(" WHERE ");
					sb.append("id");
					sb.append(" IN (");
				}
				else {
					sb.append(",");
				}
				String id = String.valueOf(((MessageItem) items.get(i)).asMessageItem().getId());
				// Doubling single quotes keeps an id containing ' inside its SQL string literal. A
				// null id becomes the text "null".
				sb.append("'").append(id.replace("'", "''")).append("'");
				n++;
				// A batch closes when it reaches 50 ids or at the last item; resetting n makes the
				// next item start a new DELETE.
				if (n == maxCount || i == items.size() - 1) {
					sb.append(")");
					database.execSQL(sb.toString());
					sb = null;
					n = 0; 
				}
			}
			// Reached only if every batch ran. Otherwise endTransaction rolls back all the batches
			// together.
			database.setTransactionSuccessful();
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index failed to delete items", ex);
		}
		finally {
			try {
			    database.endTransaction();
            }
			catch (Throwable ex) { /* ignored */ }
		}
		
    }

	@Override
	public void deleteMessage(MessageItem item) {
		// Rewrites the non-key columns of the row with the item's id. keys=false leaves id, type,
		// incoming and ts unchanged. A result below 1 means no row has that id.
		SQLiteDatabase db = database;
		if (db == null || item == null) {
			return;
		}
		
		try {
			int result = db.update("items", 
					toContentValues(item, false, null), 
					"id=?", 
					new String[] { item.getId() });
			if (result < 1) {
				LogKt.logWarning("(HISTORY) SQLite index failed to update an item " + item.getId() +
						" (item doesn't exist)");
			}
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index failed to update an item " + item.getId(), ex);
		}
	}
	
	/**
	 * Throws on failure. Its only callers are inside createQuery's try block.
	 */
	private void addColumn(String column, String type) {
		database.execSQL("ALTER TABLE items ADD COLUMN " + column + " " + type);
	}

	private void createIndex(String name, int outsideId) {
		
		// A failed index is logged and not thrown, so the table stays usable without it.
		try {
			final StringBuilder sql = new StringBuilder("CREATE INDEX IF NOT EXISTS ");
			sql.append(name);
			sql.append(" ON ");
			sql.append("items");
			sql.append("(");
			sql.append(MessageItem.sourceToString(outsideId));
			sql.append(",type,incoming,contact_name,contact_type,id,ts)");
			database.execSQL(sql.toString());
		}
		catch (Throwable ex) {
			LogKt.logError("(HISTORY) SQLite index failed to create " + name + " index", ex);
		}
		
	}

	private static ContentValues toContentValues(MessageItem item, boolean keys, 
			ContentValues values) {
		ContentValues r = new ContentValues();
		
		// Key columns are written only for inserts; bindMessage passes true and deleteMessage
		// false.
		if (keys) {
			r.put("id", item.getId());
			r.put("type", item.getType());
			r.put("incoming", item.isOutgoing() ? 1 : 0);
			r.put("ts", item.getTimestamp());
		}
		r.put("read", item.isMuted() ? 1 : 0);
		// Names and ids are stored normalized to lower case, which is the form queryEntry compares
		// against.
		r.put("contact_name", ImageUtils.toLowerCaseNormalized(item.getDisplayName()));
		r.put("contact_type", item.isOnline() ? 1 : 0);
		r.put("codec", item.getDraft());
		r.put("offset", item.getOffset());
		r.put("size", item.getSpan());
		r.put("duration", item.getFlagValue());
		
		String name = null;
		String fullName = null;
		ChannelUser file = item.getFile();
		String crosslinkId = null;
		String crosslinkCompanyName = null;
		String crosslinkSenderName = null;
		// The crosslink columns are filled only when the ChannelUser has a location. Otherwise
		// they are stored as null, like every field when getFile returns null.
		if (file != null) {
			name = file.getName();
			fullName = file.getSubtitle();
			NetworkProfile location = file.getLocation();
			if (location != null) {
				crosslinkId = location.getId();
				crosslinkCompanyName = location.getColor();
				crosslinkSenderName = file.getDescription();
			}
		}
		r.put("author", ImageUtils.toLowerCaseNormalized(name));
		r.put("author_full_name", fullName);
		r.put("crosslink_id", ImageUtils.toLowerCaseNormalized(crosslinkId));
		r.put("crosslink_company_name", crosslinkCompanyName);
		r.put("crosslink_sender_name", ImageUtils.toLowerCaseNormalized(crosslinkSenderName));
		r.put("subchannel", ImageUtils.toLowerCaseNormalized(item.getSubchannel()));
		r.put("channel_user", ImageUtils.toLowerCaseNormalized(item.getAccountName()));
		r.put("text", item.getText());
		
		// Every slot in all four groups is written, while createQuery reads back only the slots
		// the item reports as present.
		for (int i = 0; i < 10; i++) {
			r.put(MessageItem.stateToString(i), item.getFlag(i));
		}
		
		for (int i = 0; i < 6; i++) {
			r.put(MessageItem.modeToString(i), item.getPositionFor(i));
		}

		for (int i = 0; i < 9; i++) {
			r.put(MessageItem.sourceToString(i), item.getTextFor(i));
		}

		for (int i = 0; i < 3; i++) {
			r.put(MessageItem.formatD(i), item.getValueFor(i));
		}
		
		return r;
	}
	
	/**
	 * Swallowing close errors keeps the finally blocks that call this from throwing over their own
	 * result.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}

		try {
			cursor.close();
		}
		catch (Throwable ex) { /* ignored */ }
	}

}
