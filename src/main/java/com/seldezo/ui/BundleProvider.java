/*
 * Supplies a Bundle for a given integer; implementations decide what the number selects.
 */
package com.seldezo.ui;

import android.os.Bundle;

public interface BundleProvider
{
	public Bundle getBundle(int number);
}
