/*
 * A message content type that holds one text string, set once when it is built and never changed.
 */
package com.scliang.core.im;

import io.rong.imlib.model.MessageContent;

/**
 * A plain text IM message.
 */
public class TextMessage extends MessageContent {
    private final String content;

    public TextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
