package com.seldezo.ui;

/**
 * Default bodies of ListViews.ImagePickCallback's optional members, as ImagePickUtils is for
 * ListViews.ImagePickCallback.
 */
public final class ImagePickCallbackDefaults {

	private ImagePickCallbackDefaults() {
	}

	public static void attachMenu(ListViews.ImagePickCallback callback, ContextMenu menu) {
	}

	public static void detachMenu(ListViews.ImagePickCallback callback, ContextMenu menu) {
	}

	/**
	 * Returns false for every callback, including null.
	 */
	public static boolean isAvailable(ListViews.ImagePickCallback callback) {
		return false;
	}
}
