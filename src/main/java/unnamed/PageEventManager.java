package unnamed;

/**
 * Records page changes (the main tabs) in the app log.
 */
public final class PageEventManager {
    private static final PageEventManager INSTANCE = new PageEventManager();

    public static PageEventManager getInstance() {
        return INSTANCE;
    }

    public void notifyChanged() {
        BuildEnv.log("PageEventManager", "page changed");
    }
}
