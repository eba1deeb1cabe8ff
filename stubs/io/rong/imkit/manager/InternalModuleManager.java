package io.rong.imkit.manager;

/**
 * Stand-in for the Rong Cloud IM kit's module manager: there are no kit modules to load.
 */
public class InternalModuleManager {
    private static final InternalModuleManager INSTANCE = new InternalModuleManager();

    public static InternalModuleManager getInstance() {
        return INSTANCE;
    }

    public void onLoaded() {
    }
}
