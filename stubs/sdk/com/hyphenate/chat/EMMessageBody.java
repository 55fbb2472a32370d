// Stand-in for the Hyphenate (Easemob) IM SDK's EMMessageBody (com.hyphenate.chat): the content of a
// message (text or command).
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
