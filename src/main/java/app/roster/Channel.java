/*
 * Wraps a channel name and timestamp as a sortable item. It serialises only the name, under the
 * "name" key, and converts a JSON array through JsonUtils.toStringList using that same key.
 */
package app.roster;

import app.session.JsonUtils;
import app.session.ObjectArrayList;
import app.session.SortableItem;
import app.text.TextBuilders;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel extends SortableItem {
	public Channel(String name, long timestamp) {
		super(name, timestamp);
	}

	public static ObjectArrayList fromJsonArray(JSONArray array) {
		return JsonUtils.toStringList(array, "name");
	}

	public JSONObject toJson() {
		return JsonUtils.newJsonObject("name", this.getName());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = TextBuilders.newBuilderWith("channel ");
		sb.append(this.name);
		return sb.toString();
	}
}
