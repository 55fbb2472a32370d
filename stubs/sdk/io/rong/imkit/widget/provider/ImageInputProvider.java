// Stand-in for the Rong IM kit's ImageInputProvider (io.rong.imkit.widget.provider): the "picture"
// extension entry of the conversation input.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class ImageInputProvider extends InputProvider.ExtendProvider {

    public ImageInputProvider(RongContext context) {
        super(context);
    }
}
