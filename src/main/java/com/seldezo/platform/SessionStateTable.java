package com.seldezo.platform;

/**
 * {@link ObjectTable} under the name the jitter buffer uses for its per-session states.
 */
public class SessionStateTable extends ObjectTable {
}
