// Stand-in for the Rong IM kit's RongIM (io.rong.imkit): the kit's entry point; keeps the input
// extension providers chosen for each conversation type.
package io.rong.imkit;

import java.util.HashMap;
import java.util.Map;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;

public class RongIM {
    private static final RongIM INSTANCE = new RongIM();

    private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> extensionProviders =
            new HashMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>();

    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public synchronized void resetInputExtensionProvider(Conversation.ConversationType type,
                                                         InputProvider.ExtendProvider[] providers) {
        extensionProviders.put(type, providers);
    }
}
