package io.rong.imlib.model;

/**
 * Stand-in for the Rong Cloud IM client: a conversation, here only its kinds.
 */
public class Conversation {

    public enum ConversationType {
        PRIVATE, GROUP, SYSTEM
    }
}
