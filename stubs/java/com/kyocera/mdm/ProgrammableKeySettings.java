// Stand-in for ProgrammableKeySettings of Kyocera's device SDK (com.kyocera.mdm), a device vendor's
// library that no registry serves and that its phones supply themselves. It keeps the programmable
// key assignment that the app asks for: which app and broadcast the PTT key goes to, and whether
// the camera key sends its custom intent.
package com.kyocera.mdm;

public class ProgrammableKeySettings {

	private String pttPackage;
	private String pttAction;
	private boolean pttEnabled;
	private boolean customCameraKeyIntent;

	public ProgrammableKeySettings() {
	}

	public synchronized void setAssignePttApp(String packageName, String action, boolean enabled) {
		pttPackage = packageName;
		pttAction = action;
		pttEnabled = enabled;
	}

	public synchronized void setCustomCameraKeyIntentEnabled(boolean enabled) {
		customCameraKeyIntent = enabled;
	}
}
