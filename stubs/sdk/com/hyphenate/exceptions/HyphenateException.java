// Stand-in for the Hyphenate (Easemob) IM SDK's HyphenateException (com.hyphenate.exceptions):
// a server call of the IM client failed.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {

    public HyphenateException(String message) {
        super(message);
    }
}
