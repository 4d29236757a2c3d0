package com.seldezo.platform.addressbook;

import android.annotation.SuppressLint;

/**
 * Simple name formatter.
 */
@SuppressLint({"NewApi", "NewApi"})
public class SimpleNameFormatter extends NameFormatter {

}
