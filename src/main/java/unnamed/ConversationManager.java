package unnamed;

/**
 * The app's cache of IM conversations. This build keeps none, so there is nothing to drop with the session.
 */
public final class ConversationManager {
    private static final ConversationManager INSTANCE = new ConversationManager();

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    public void clearCache() {
    }
}
