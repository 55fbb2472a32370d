// Stand-in for the Rong IM kit's InputProvider (io.rong.imkit.widget.provider): an entry of the
// conversation input area; ExtendProvider is one of the extension ("+") entries.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public abstract class InputProvider {
    private final RongContext context;

    public InputProvider(RongContext context) {
        this.context = context;
    }

    public abstract static class ExtendProvider extends InputProvider {

        public ExtendProvider(RongContext context) {
            super(context);
        }
    }
}
