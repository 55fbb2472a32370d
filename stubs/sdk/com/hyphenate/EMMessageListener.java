// Stand-in for the Hyphenate (Easemob) IM SDK's EMMessageListener (com.hyphenate): hears messages
// that arrive for the signed-in user (on the main thread in the stand-in).
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {
    /** 收到文本消息 */
    void onMessageReceived(List<EMMessage> messages);

    /** 收到透传（命令）消息 */
    void onCmdMessageReceived(List<EMMessage> messages);
}
