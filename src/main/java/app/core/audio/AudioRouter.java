/*
 * Declares an audio routing session on top of ButtonBridge.Session, with operations for choosing
 * among Route values, volume, mute and speaker state, a queue of SortableName items, the input
 * source, and posting Runnables to the UI thread or for later.
 */
package app.core.audio;

import app.audio.events.SortableName;

import com.seldezo.core.bluetooth.AudioOutput;
import com.seldezo.core.bluetooth.ButtonBridge;
import com.seldezo.pttbuttons.Connection;

import java.util.List;

public interface AudioRouter extends ButtonBridge.Session {
	void setEnabled(boolean enabled);
	boolean isBusy2();
	Route getRoute();
	boolean isConnected();
	void activateRoute();
	void startRoute();
	void disableRoutes();
	void enableRoutes();
	void resetRoute();
	void acquireFocus();
	void closeRoute();
	void setVolume(int volume);
	int getVolume();
	void stop();
	void refreshRoutes();
	void notifyRouteChanged();
	void runOnUi(Runnable action);
	void runLater(Runnable action);
	void pausePlayback();
	void setQueue(List<SortableName> queue);
	void addItems(List<SortableName> items);
	void clearQueue();
	void addItem(SortableName item);
	void removeItem(SortableName item);
	void flushQueue();
	void selectItem(SortableName item);
	SortableName getCurrentItem();
	boolean isPlaying();
	int getIndex();
	int getItemCount();
	void setMuted(boolean muted);
	void setInputSource(Connection source);
	int getState2();
	void setSpeakerOn(boolean on);
	boolean isSpeakerOn();
	String getNameAt(int index);
	int getMode();
	void setNames(List<String> names);
	String getLabel();
	/** Whether the Bluetooth headset route is ready. */
	boolean isActive2();

	/**
	 * Each constant overrides toString to give a lower-case label, so text such as "bluetooth"
	 * differs from name() and cannot be passed back to Route.valueOf, which expects the upper-case
	 * constant name.
	 */
	public enum Route {
		BLUETOOTH {
			@Override
			public String toString() {
				return "bluetooth";
			}
		},
		EARPIECE {
			@Override
			public String toString() {
				return "earpiece";
			}
		},
		WEARABLE {
			@Override
			public String toString() {
				return "wearable";
			}
		},
		SPEAKER {
			@Override
			public String toString() {
				return "speaker";
			}
		},
		/** No route is open. */
		NONE {
			@Override
			public String toString() {
				return "none";
			}
		}
	}
	AudioOutput[] getRoutes(boolean includeAll);
	
	void clearSelection();
	void reapplyRoute();
	void clearRoutes();
}
