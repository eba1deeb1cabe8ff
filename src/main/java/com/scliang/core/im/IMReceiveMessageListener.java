/*
 * Receives each incoming IM message that IM hands to its listeners.
 */
package com.scliang.core.im;

import io.rong.imlib.model.Message;

public interface IMReceiveMessageListener {
    void onReceived(Message message);
}
