// Stand-in for MdmPolicyManager of Kyocera's device SDK (com.kyocera.mdm), a device vendor's
// library that no registry serves and that its phones supply themselves. It keeps the older
// device-management assignment of the PTT key: the receiver, app and broadcast action it goes to.
package com.kyocera.mdm;

import android.content.ComponentName;

public class MdmPolicyManager {

	private ComponentName pttReceiver;
	private String pttPackage;
	private String pttAction;

	public MdmPolicyManager() {
	}

	public synchronized void setAssignePttApp(ComponentName receiver, String packageName, String action) {
		pttReceiver = receiver;
		pttPackage = packageName;
		pttAction = action;
	}
}
