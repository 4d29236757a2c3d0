/*
 * Holds a contact's profile fields and timestamps behind the ContactRecord accessors, with JSON
 * persistence, copying, field-wise equality and a shared sort comparator for subclasses, which
 * supply copy and may override isChannel. The timestamp field steers most behavior: loadJson reads
 * details only when "ts" is positive, toJson writes them only above 1, updateFrom copies another
 * record only when its created time differs from this timestamp, and save clears the details while
 * setting it to 1.
 */
package app.cache;

import com.seldezo.platform.ImageUtils;

import app.contacts.avatar.ContactRecord;
import app.device.ObjectComparator;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.session.JsonUtils;
import app.session.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for contact records.
 */
public abstract class ContactBase implements ContactRecord
{
	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setKey(String value)
	{
		key = value;
	}

	@Override
	public void setNote(String value)
	{
		// setNote and getNote share the website field, the value equals, toJson and toJsonState
		// handle under the "website" key.
		website = value;
	}

	@Override
	public String getNote()
	{
		return website;
	}

	@Override
	public void setGroup(String value)
	{
		// setGroup writes location, the same field getTitle returns and JSON stores as "location".
		location = value;
	}

	@Override
	public String getTitle()
	{
		return location;
	}

	@Override
	public void setTitle(String value)
	{
		// setTitle writes picture, which getEmail returns.
		picture = value;
	}

	@Override
	public String getEmail()
	{
		return picture;
	}

	@Override
	public void setEmail(String value)
	{
		// setEmail writes pictureThumb, which getAvatarUrl returns and isFavorite tests.
		pictureThumb = value;
	}

	@Override
	public String getAvatarUrl()
	{
		return pictureThumb;
	}

	@Override
	public String getPhone()
	{
		return about;
	}

	@Override
	public void setPhone(String value)
	{
		about = value;
	}

	public void setName(String value)
	{
		name = value;
	}

	@Override
	public long getUpdatedTime()
	{
		// created is private, so the value returned here changes only through loadJson, copyTo and
		// clearFields.
		return created;
	}

	@Override
	public long getCreatedTime()
	{
		// getCreatedTime and setCreatedTime use timestamp, the value updateFrom compares and
		// toJson writes as "ts".
		return timestamp;
	}

	@Override
	public void setCreatedTime(long value)
	{
		timestamp = value;
	}

	@Override
	public long getSyncTime()
	{
		// Falls back to timestamp when no positive sync time is set: thumbTime 0 with timestamp
		// 500 gives 500, while thumbTime 700 gives 700.
		return (thumbTime > 0) ? thumbTime : timestamp;
	}

	@Override
	public void setSyncTime(long value)
	{
		thumbTime = value;
	}

	public boolean isChannel()
	{
		return false;
	}

	@Override
	public boolean isFavorite()
	{
		// Any non-empty pictureThumb makes the record a favorite, so a non-empty setEmail also
		// turns isFavorite true.
		return !ImageUtils.isEmpty(pictureThumb);
	}

	@Override
	public void setTags(String[] value)
	{
		languages = value;
	}

	@Override
	public String[] getTags()
	{
		return languages;
	}

	@Override
	public boolean isSaved()
	{
		// isSaved reports hidePicture, which only loadJson and copyTo set.
		return hidePicture;
	}

	@Override
	public void save()
	{
		// The name survives while every other field is dropped; timestamp 1 makes toJson write
		// only "ts", and loadJson, seeing 1 > 0, reads the absent details back as empty strings.
		clearFields();
		timestamp = 1;
	}

	@Override
	public void reset()
	{
		// Unlike save, reset also drops the name and leaves timestamp at 0, so loadJson on its
		// JSON returns false.
		name = null;
		clearFields();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof ContactBase))
			return false;

		ContactBase other = (ContactBase)obj;
		// Two records with negative timestamps are equal whatever their other fields hold.
		if ((timestamp < 0) && (other.timestamp < 0))
			return true;

		// Null and empty strings compare as equal here; name and key take no part in the
		// comparison.
		if (!((location != null) ? location : "").equals((other.location != null) ? other.location : ""))
			return false;

		if (!((website != null) ? website : "").equals((other.website != null) ? other.website : ""))
			return false;

		if (!((about != null) ? about : "").equals((other.about != null) ? other.about : ""))
			return false;

		if (!ImageUtils.stringArraysEqual(languages, other.languages))
			return false;

		if (hidePicture != other.hidePicture)
			return false;

		if (created != other.created)
			return false;

		if (timestamp != other.timestamp)
			return false;

		if (thumbTime != other.thumbTime)
			return false;

		if (!((picture != null) ? picture : "").equals((other.picture != null) ? other.picture : ""))
			return false;

		if (!((pictureThumb != null) ? pictureThumb : "").equals((other.pictureThumb != null) ? other.pictureThumb : ""))
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		return (isChannel() ? "channel " : "user ") + name;
	}

	@Override
	public void copyTo(ContactRecord value)
	{
		// Targets that are not ContactBase are left unchanged without any error.
		if (!(value instanceof ContactBase))
			return;

		ContactBase target = (ContactBase)value;
		target.name = name;
		target.key = key;
		target.location = location;
		target.website = website;
		target.about = about;
		// The languages array is shared by reference, so later changes to its elements show in
		// both records.
		target.languages = languages;
		target.hidePicture = hidePicture;
		target.created = created;
		target.timestamp = timestamp;
		target.thumbTime = thumbTime;
		target.picture = picture;
		target.pictureThumb = pictureThumb;
	}

	// Takes over the other record's data when its timestamp differs.
	public boolean updateFrom(ContactRecord value)
	{
		// Example: timestamp 5 here and 7 on value make value.copyTo(this) overwrite this record
		// and return true; a null value or equal times return false.
		if ((value != null) && (timestamp != value.getCreatedTime()))
		{
			value.copyTo(this);
			return true;
		}

		return false;
	}

	@Override
	public boolean isSameAs(ContactRecord value)
	{
		// Because it delegates to updateFrom, this check may overwrite the record, and it returns
		// true exactly when the timestamps differed.
		return updateFrom(value);
	}

	/**
	 * True for a channel's record; PictureCache takes it as the contact type.
	 */
	@Override
	public boolean isDeleted()
	{
		return isChannel();
	}

	@Override
	public abstract ContactRecord copy();

	@Override
	public Object clone()
	{
		// clone returns the subclass copy instead of going through Object.clone.
		return copy();
	}

	// Internal information.
	protected String name;
	protected String key;
	protected String location;
	protected String website;
	protected String about;
	protected String[] languages;
	protected boolean hidePicture;
	protected String picture;
	protected String pictureThumb;

	/**
	 * timestamp is 0 after clearing, 1 after save and positive once loaded; loadJson and toJson
	 * gate the detail fields on these ranges.
	 */
	protected long timestamp;
	protected long thumbTime;

	private long created;

	protected void clearFields()
	{
		// name is left alone here, so save keeps it and reset clears it separately.
		key = null;
		location = null;
		website = null;
		about = null;
		languages = null;
		hidePicture = false;
		created = 0;
		timestamp = 0;
		thumbTime = 0;
		picture = null;
		pictureThumb = null;
	}

	public static String combineKeys(String key1, String key2)
	{
		// Both keys pass through ImageUtils.toLowerCaseNormalized, then their StringUtils.encode
		// results are joined with nothing between them.
		key1 = ImageUtils.toLowerCaseNormalized(key1);
		key2 = ImageUtils.toLowerCaseNormalized(key2);
		return StringUtils.encode(key1) + StringUtils.encode(key2);
	}

	/**
	 * Deserializes data from JSON format.
	 * @param obj Serialized data.
	 * @return True if data was deserialized successfully, false otherwise.
	 */
	@Override
	public boolean loadJson(JSONObject obj)
	{
		// Every call overwrites timestamp; a missing or non-positive "ts" returns false and leaves
		// the other fields as they were, and name is never read from JSON.
		timestamp = obj.optLong("ts", 0);
		if (timestamp > 0)
		{
			// optString yields empty strings rather than null for absent keys, which equals treats
			// the same as null.
			key = obj.optString("key");
			created = obj.optLong("created", 0);
			location = obj.optString("location");
			website = obj.optString("website");
			about = obj.optString("about");
			languages = JsonUtils.toStringArray(obj.opt("languages"), 7);
			hidePicture = obj.optBoolean("hide_picture");
			thumbTime = obj.optLong("ti", 0);
			picture = obj.optString("picture");
			pictureThumb = obj.optString("picture_thumb");
			return true;
		}

		return false;
	}

	/**
	 * Serializes data into JSON format.
	 * @return Serialized data or null if serialization failed.
	 */
	@Override
	public JSONObject toJson()
	{
		try
		{
			JSONObject obj = new JSONObject();
			// "ts" goes through putIfChanged against 0 while details need a timestamp above 1, so
			// a saved record with timestamp 1 serializes only its timestamp.
			JsonUtils.putIfChanged(obj, "ts", this.timestamp, 0);
			if (this.timestamp > 1)
			{
				JsonUtils.putIfNotEmpty(obj, "key", this.key);
				JsonUtils.putIfNotEmpty(obj, "location", this.location);
				JsonUtils.putIfNotEmpty(obj, "website", this.website);
				JsonUtils.putIfNotEmpty(obj, "about", this.about);
				JsonUtils.putNonEmptyArray(obj, "languages", this.languages);
				// hide_picture is written only when true; loadJson's optBoolean reads a missing
				// key as false.
				if (this.hidePicture)
					obj.put("hide_picture", this.hidePicture);
				JsonUtils.putIfChanged(obj, "created", this.created, 0);
				JsonUtils.putIfChanged(obj, "ti", this.thumbTime, 0);
				JsonUtils.putIfNotEmpty(obj, "picture", this.picture);
				JsonUtils.putIfNotEmpty(obj, "picture_thumb", this.pictureThumb);
			}
			return obj;
		}
		catch (JSONException ignored)
		{
		}

		return null;
	}

	/**
	 * Serializes profile details to JSON format.
	 * @return Serialized details or null if serialization failed.
	 */
	@Override
	public JSONObject toJsonState()
	{
		try
		{
			JSONObject obj = new JSONObject();
			// Unlike toJson these keys skip empty checks; org.json's put with a null value removes
			// the key instead of storing it.
			obj.put("location", this.location);
			obj.put("website", this.website);
			obj.put("about", this.about);
			JsonUtils.putArray(obj, "languages", this.languages);
			return obj;
		}
		catch (JSONException ignored)
		{
		}

		return null;
	}

	/**
	 * Returns comparator that can be used to find and insert records in a sorted list.
	 * @return a comparator that can be used to find and insert contact records in a sorted list.
	 */
	@SuppressWarnings("unused")
	public static ObjectComparator getComparator()
	{
		return comparator;
	}

	/**
	 * Orders non-channel contacts before channels, then by ImageUtils.toLowerCaseNormalized names;
	 * null or unrecognized objects count as non-channels with an empty name.
	 */
	private static final ObjectComparator comparator = new ObjectComparator()
	{
		@Override
		public int compare(Object first, Object second)
		{
			String name1 = "";
			String name2 = "";
			boolean isChannel1 = false;
			boolean isChannel2 = false;

			if (first != null)
				if (first instanceof ContactBase)
				{
					ContactBase contact = (ContactBase)first;
					name1 = contact.name;
					isChannel1 = contact.isChannel();
				}
				else if (first instanceof Contact)
				{
					Contact contact = (Contact)first;
					name1 = contact.getName();
					// For Contact objects the channel flag comes from being a ChannelWithSettings
					// instance rather than from isChannel.
					isChannel1 = (first instanceof ChannelWithSettings);
				}

			if (second != null)
				if (second instanceof ContactBase)
				{
					ContactBase contact = (ContactBase)second;
					name2 = contact.name;
					isChannel2 = contact.isChannel();
				}
				else if (second instanceof Contact)
				{
					Contact contact = (Contact)second;
					name2 = contact.getName();
					isChannel2 = (second instanceof ChannelWithSettings);
				}

			// Example: a user first and a channel second give -1, so the user sorts first whatever
			// the names.
			if (isChannel1 != isChannel2)
				return isChannel2 ? -1 : 1;

			if (name1 == null)
			    name1 = "";
			if (name2 == null)
			    name2 = "";

			return ImageUtils.toLowerCaseNormalized(name1).compareTo(ImageUtils.toLowerCaseNormalized(name2));
		}
	};
}
