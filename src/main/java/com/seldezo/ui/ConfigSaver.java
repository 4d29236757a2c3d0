/*
 * Singleton action that serializes the global config to JSON and stores it under the "config" key
 * through putStringIfAbsent. A JSONException during serialization is logged rather than thrown.
 */
package com.seldezo.ui;

import com.seldezo.core.Action;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppStorage;

import org.json.JSONException;

public final class ConfigSaver
implements Action {
    public static final ConfigSaver INSTANCE;

    static {
        ConfigSaver configSaver;
        INSTANCE = configSaver = new ConfigSaver();
    }

    private ConfigSaver() {
    }

    @Override
    public final void run() {
        AppGlobals.getCoreSettings().logInfo("Saving the config");
        try {
            ((AppStorage)AppStorage.getInstance()).putStringIfAbsent("config", AppGlobals.getConfig().toJson().toString());
        } catch (JSONException e) {
            AppGlobals.getCoreSettings().logError("Failed to save the config", e);
        }
    }
}
