// Stand-in for the Hyphenate (Easemob) IM SDK's EMOptions (com.hyphenate.chat): client options given
// to EMClient.init. The stand-in has none to set.
package com.hyphenate.chat;

public class EMOptions {
}
