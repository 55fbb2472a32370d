// Stand-in for the Rong IM library's Conversation (io.rong.imlib.model): conversation kinds; the
// name is the path segment used in rong:// conversation Uris.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        GROUP("group");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
