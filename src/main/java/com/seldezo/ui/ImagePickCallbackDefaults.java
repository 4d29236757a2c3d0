package com.seldezo.ui;

/**
 * Default bodies of UiUtils.ImagePickCallback's optional members, as ImagePickUtils is for
 * ListViews.ImagePickCallback.
 */
public final class ImagePickCallbackDefaults {

	private ImagePickCallbackDefaults() {
	}

	public static void attachMenu(UiUtils.ImagePickCallback callback, ContextMenu menu) {
	}

	public static void detachMenu(UiUtils.ImagePickCallback callback, ContextMenu menu) {
	}

	/**
	 * Returns false for every callback, including null.
	 */
	public static boolean isAvailable(UiUtils.ImagePickCallback callback) {
		return false;
	}
}
