/*
 * Single-method callback interface; implementers receive each Message passed to videoMessage.
 */
package com.hyphenate.agora;

import com.hyphenate.chat.Message;

public interface IVideoMessage {

    void videoMessage(Message msg);

}
