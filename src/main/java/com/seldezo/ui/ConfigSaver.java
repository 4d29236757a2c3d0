package com.seldezo.ui;

import com.seldezo.core.Action;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppStorage;

/**
 * Stateless action shared through INSTANCE. Each run serializes the current config and stores it
 * under the "config" key.
 */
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
        ((AppStorage)AppStorage.getInstance()).putStringIfAbsent("config", AppGlobals.getConfig().toJson().toString());
    }
}
