package io.rong.imkit.manager;

/**
 * Stand-in for the Rong Cloud IM kit's module manager: it only records that the modules are loaded.
 */
public class InternalModuleManager {
    private static final InternalModuleManager INSTANCE = new InternalModuleManager();

    private boolean loaded;

    public static InternalModuleManager getInstance() {
        return INSTANCE;
    }

    public void onLoaded() {
        loaded = true;
    }
}
