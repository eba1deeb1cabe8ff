package io.rong.imlib.model;

/**
 * Stand-in for the Rong Cloud IM client: the body of a message. Each message kind extends it.
 */
public abstract class MessageContent {
}
