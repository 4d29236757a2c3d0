/*
 * Keeps up to maxSize reference-counted handles keyed by a name plus a numeric type, dropping the
 * least recently stored or read entry once the count is exceeded. Each Entry sits in two sorted
 * lists: entries, ordered by key for lookups, and evicted, ordered by access second then key,
 * whose first element is the next to go. A handle is retained once per list it enters and released
 * once per list it leaves, and all list access happens under the instance lock.
 */
package app.cache;

import android.os.SystemClock;

import app.device.ObjectComparator;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import com.seldezo.core.AudioUtils;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

@SuppressWarnings({"JavaDoc", "UnusedReturnValue"})
public class ObjectCache
{
	public ObjectCache()
	{
	}

	public ObjectCache(int maxSize)
	{
		// Negative sizes clamp to 0, which makes put store nothing; the no-argument constructor
		// keeps the default of 20.
		this.maxSize = (maxSize < 0) ? 0 : maxSize;
	}

	public void put(int type, long version, String name, RefCountedHandle value)
	{
		synchronized (this)
		{
			// Nothing is retained when the name is empty or the cache may hold no entries.
			if (ImageUtils.isEmpty(name) || maxSize <= 0)
				return;

			// The type is appended as decimal digits, so name "abc" with type 3 is stored under
			// "abc3"; remove, removeOutdated and get build the same key.
			name = name + String.valueOf((long)type);
			Entry newValue = null;

			int keyIndex = entries.binarySearch(Entry.getKeyComparator(), name);
			if ((keyIndex >= 0) && (keyIndex < entries.size()))
			{
				Entry key = (Entry)entries.get(keyIndex);
				// The found entry is compared again so only an exact key match is replaced.
				if (Entry.getKeyComparator().compare(key, name) == 0)
				{
					// This releases the reference held by entries; the release after
					// removeSortedMatch drops the one held by evicted.
					key.release();
					entries.remove(keyIndex);
					newValue = (Entry)AudioUtils.removeSortedMatch(Entry.getTimeComparator(), evicted, key);
					if (newValue != null)
						newValue.release();
				}
			}

			// Times are whole seconds of SystemClock.elapsedRealtime, which counts monotonically
			// since boot, so they order entries by recency.
			newValue = new Entry(SystemClock.elapsedRealtime() / 1000, version, name, value);
			// Each successful insert takes its own reference, leaving a stored handle with two
			// references owned by the cache.
			if (AudioUtils.insertIfAbsent(Entry.getKeyComparator(), entries, newValue))
			{
				if (value != null)
					value.retain();
			}

			if (AudioUtils.insertIfAbsent(Entry.getTimeComparator(), evicted, newValue))
			{
				if (value != null)
					value.retain();
			}

			// With maxSize 20 and 21 entries after this put, trimToMax drops the one with the
			// oldest access time.
			trimToMax();
		}
	}

	public void remove(int type, String name)
	{
		synchronized (this)
		{
			if (ImageUtils.isEmpty(name))
				return;

			name = name + String.valueOf((long)type);

			Entry old;
			int keyIndex = entries.binarySearch(Entry.getKeyComparator(), name);
			if ((keyIndex >= 0) && (keyIndex < entries.size()))
			{
				Entry key = (Entry)entries.get(keyIndex);
				if (Entry.getKeyComparator().compare(key, name) == 0)
				{
					key.release();
					entries.remove(keyIndex);
					old = (Entry)AudioUtils.removeSortedMatch(Entry.getTimeComparator(), evicted, key);
					if (old != null)
						old.release();
				}
			}
		}
	}

	// Drops the entry stored under the name when its version differs from the given one.
	public void removeOutdated(int type, long version, String name)
	{
		synchronized (this)
		{
			if (ImageUtils.isEmpty(name) || maxSize <= 0)
				return;

			name = name + String.valueOf((long)type);

			Entry old;
			int keyIndex = entries.binarySearch(Entry.getKeyComparator(), name);
			if ((keyIndex >= 0) && (keyIndex < entries.size()))
			{
				Entry key = (Entry)entries.get(keyIndex);
				// No match, or a match with the same version, leaves the cache unchanged.
				if ((Entry.getKeyComparator().compare(key, name) == 0) && (key.version != version))
				{
					key.release();
					entries.remove(keyIndex);
					old = (Entry)AudioUtils.removeSortedMatch(Entry.getTimeComparator(), evicted, key);
					if (old != null)
						old.release();
				}
			}
		}
	}

	public RefCountedHandle get(int type, long version, String name, BooleanHolder removed)
	{
		// removed starts false and becomes true only when an entry with matching key and
		// acceptable version is found.
		if (removed != null)
			removed.setEnabled(false);

		if (ImageUtils.isEmpty(name))
			return null;

		synchronized (this)
		{
			name = name + String.valueOf((long)type);

			Entry old = null;
			int keyIndex = entries.binarySearch(Entry.getKeyComparator(), name);
			if ((keyIndex >= 0) && (keyIndex < entries.size()))
			{
				Entry key = (Entry)entries.get(keyIndex);
				if (Entry.getKeyComparator().compare(key, name) == 0)
				{
					// Version 0 accepts any stored version; a non-zero mismatch falls through to
					// drop the entry and return null.
					if ((version == 0) || (version == key.version))
					{
						if (removed != null)
							removed.setEnabled(true);

						// The access time changes at most once per second: the entry leaves
						// evicted, gets the new time and is reinserted so the time order stays
						// sorted.
						long t = SystemClock.elapsedRealtime() / 1000;
						if (t != key.time)
						{
							old = (Entry)AudioUtils.removeSortedMatch(Entry.getTimeComparator(), evicted, key);
							if (old != key)
								return old.callback;

							key.time = t;
							AudioUtils.insertIfAbsent(Entry.getTimeComparator(), evicted, key);
						}

						// The caller receives its own retained reference and must release it; the
						// cache keeps its two.
						if (key.callback != null)
							key.callback.retain();

						return key.callback;
					}

					key.release();
					entries.remove(keyIndex);
					old = (Entry)AudioUtils.removeSortedMatch(Entry.getTimeComparator(), evicted, key);
					if (old != null)
						old.release();
				}
			}

			return null;
		}
	}

	public void clear()
	{
		synchronized (this)
		{
			// Each list holds its own reference, so every handle is released once per list before
			// both lists are emptied.
			for (int i = 0; i < entries.size(); i++)
			{
				Entry entry = (Entry)entries.get(i);
				entry.release();
			}

			for (int i = 0; i < evicted.size(); i++)
			{
				Entry entry = (Entry)evicted.get(i);
				entry.release();
			}

			evicted.reset();
			entries.reset();
		}
	}

	public void setMaxSize(int value)
	{
		// A value of 0 empties the cache through trimToMax, while an unchanged value skips
		// trimming.
		if (value < 0)
			value = 0;

		synchronized (this)
		{
			if (maxSize != value)
			{
				maxSize = value;
				trimToMax();
			}
		}
	}

	private int maxSize = 20;
	// evicted is ordered by access second then key, so index 0 is the least recently used entry.
	private ObjectArrayList evicted = new ButtonList();
	// entries is ordered by StringUtils.compareIgnoreCase on keys so binarySearch can find a name.
	private ObjectArrayList entries = new ButtonList();

	private void trimToMax()
	{
		while (maxSize < entries.size())
		{
			// Each pass takes the head of evicted and its twin in entries, releasing once per
			// list, until the count is at most maxSize.
			Entry entry = (Entry)evicted.get(0);
			evicted.remove(0);
			entry.release();
			entry = (Entry)AudioUtils.removeSortedMatch(Entry.getKeyComparator(), entries, entry);
			if (entry != null)
				entry.release();
		}
	}

	private static class Entry
	{
		long time;
		long version;
		String key;
		RefCountedHandle callback;

		Entry(long time, long version, String key, RefCountedHandle callback)
		{
			this.time = time;
			this.version = version;
			this.key = key;
			this.callback = callback;
		}

		void release()
		{
			if (callback != null)
				callback.release();
		}

		static ObjectComparator getTimeComparator()
		{
			// Comparators are created on first use and shared by every cache instance.
			if (timeComparator == null)
				timeComparator = new ObjectComparator()
				{
					@Override
					public int compare(Object lhs, Object rhs)
					{
						long t1 = 0;
						String key1 = "";
						long t2 = 0;
						String key2 = "";

						if (lhs != null)
						{
							if (lhs instanceof Entry)
							{
								Entry obj = (Entry)lhs;
								t1 = obj.time;
								key1 = (obj.key != null) ? obj.key : "";
							}
						}

						if (rhs != null)
						{
							if (rhs instanceof Entry)
							{
								Entry obj = (Entry)rhs;
								t2 = obj.time;
								key2 = (obj.key != null) ? obj.key : "";
							}
						}

						// Entries stamped in the same second are ordered by their keys passed
						// through ImageUtils.toLowerUs.
						if (t1 != t2)
							return (t1 < t2) ? -1 : 1;
						return ImageUtils.toLowerUs(key1).compareTo(ImageUtils.toLowerUs(key2));
					}
				};

			return timeComparator;
		}

		static ObjectComparator getKeyComparator()
		{
			if (keyComparator == null)
				keyComparator = new ObjectComparator()
				{
					@Override
					public int compare(Object lhs, Object rhs)
					{
						String key1 = "";
						String key2 = "";

						if (lhs != null)
						{
							// Accepting a plain String lets binarySearch look up a name without
							// building an Entry.
							if (lhs instanceof Entry)
								key1 = (((Entry)lhs).key != null) ? ((Entry)lhs).key : "";
							else if (lhs instanceof String)
								key1 = String.valueOf(lhs);
						}

						if (rhs != null)
						{
							if (rhs instanceof Entry)
								key2 = (((Entry)rhs).key != null) ? ((Entry)rhs).key : "";
							else if (rhs instanceof String)
								key2 = String.valueOf(rhs);
						}

						return StringUtils.compareIgnoreCase(key1, key2);
					}
				};

			return keyComparator;
		}

		private static ObjectComparator timeComparator;
		private static ObjectComparator keyComparator;
	}
}
