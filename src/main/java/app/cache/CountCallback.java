/*
 * Receives either a single count or separate group, favourite and contact counts.
 */
package app.cache;

public interface CountCallback {
	void onCount(int count);
	void onCounts (int groups, int favs, int contacts);
}
