/*
 * Parses a '#'-separated string of tagged segments into contact, naming and server fields plus an
 * ordered list of items, then hands those items out one at a time through a cursor. Each segment's
 * first character is its tag and the rest is its value, and removePrefix picks which tag set
 * applies. A caller loops with hasMore, getCurrentItem and next, and parse returns an object only
 * when at least one item was found.
 */
package com.seldezo.core;

import java.util.ArrayList;
import java.util.List;

public class ConnectionParams
{
    /**
     * Example with removePrefix false: "cabc#lx-y#q#s1-2" gives contact "abc", items ["x.y"] and
     * server "1.2", while "q" is skipped as too short. Null or empty input gives null, and so does
     * input with no item segment.
     */
    public static ConnectionParams parse(String value, boolean removePrefix) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String[] parts = value.split("#");
        ConnectionParams params = new ConnectionParams();
        for (String s : parts) {
            if (s == null || s.length() < 2) {
                continue;
            }
            char c = s.charAt(0);
            // With removePrefix true only the tags c, d, u and w count, with 'w' feeding the item
            // list; r, s, p, l and any other tag are ignored.
            if (removePrefix) {
                switch (c) {
                    case 'c':
                        params.contact = decodeValue(s);
                        break;
                    case 'd':
                        params.displayName = decodeValue(s);
                        break;
                    case 'u':
                        params.url = decodeValue(s);
                        break;
                    case 'w':
                        params.addItem(decodeValue(s));
                        break;
                }
                continue;
            }
            switch (c) {
                case 'c':
                    params.contact = decodeValue(s);
                    break;
                case 'l':
                    params.addItem(decodeValue(s));
                    break;
                case 'r':
                    params.region = decodeValue(s);
                    break;
                case 's':
                    params.server = decodeValue(s);
                    break;
                case 'p':
                    params.phone = decodeValue(s);
                    break;
                case 'u':
                    params.url = decodeValue(s);
                    break;
            }
        }
        if (params.items == null) {
            return null;
        }
        return params;
    }

    /**
     * Drops the one-character tag and turns every '-' in the rest into '.'.
     */
    private static String decodeValue(String s) {
        return s.substring(1).replace('-', '.');
    }

    private String contact;

    private String displayName;

    private int index = 0;

    private List<String> items;

    private String phone;

    private String region;

    private String server;

    private String url;

    public String getContact() {
        return contact;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Requires a non-null items list, which parse guarantees for every object it returns; past the
     * end it gives null rather than throwing.
     */
    public String getCurrentItem() {
        return index >= this.items.size() ?
                null : this.items.get(this.index);
    }

    public String getPhone() {
        return phone;
    }

    public String getRegion() {
        return region;
    }

    public String getServer() {
        return server;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasMore() {
        return items != null && items.size() > index;
    }

    public void next() {
        index++;
    }

    private void addItem(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(name);
    }
}
