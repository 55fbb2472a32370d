// Stand-in for the Rong IM kit's RongContext (io.rong.imkit): the kit's shared context, handed to
// the input providers.
package io.rong.imkit;

public class RongContext {
    private static final RongContext INSTANCE = new RongContext();

    private RongContext() {
    }

    public static RongContext getInstance() {
        return INSTANCE;
    }
}
