// Stand-in for the Rong IM kit's CameraInputProvider (io.rong.imkit.widget.provider): the "camera"
// extension entry of the conversation input.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class CameraInputProvider extends InputProvider.ExtendProvider {

    public CameraInputProvider(RongContext context) {
        super(context);
    }
}
