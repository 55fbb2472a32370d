// Stand-in for the Hyphenate (Easemob) IM SDK's EMCmdMessageBody (com.hyphenate.chat): the body of a
// command (pass-through) message, naming its action.
package com.hyphenate.chat;

public class EMCmdMessageBody extends EMMessageBody {
    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }
}
