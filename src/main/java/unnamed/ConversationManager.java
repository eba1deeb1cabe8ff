package unnamed;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.model.Message;

/**
 * Caches the last IM message of each conversation; the cache is dropped with the session.
 */
public final class ConversationManager {
    private static final ConversationManager INSTANCE = new ConversationManager();
    private final Map<String, Message> lastMessages = new HashMap<>();

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    public synchronized void onMessage(Message message) {
        lastMessages.put(message.getTargetId(), message);
    }

    public synchronized void clearCache() {
        lastMessages.clear();
    }
}
