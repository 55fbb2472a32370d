// Stand-in for the Umeng share SDK's UMediaObject (com.umeng.socialize.media): shared media and its
// kind.
package com.umeng.socialize.media;

public interface UMediaObject {

    enum MediaType {
        IMAGE,
        WEBPAGE
    }

    MediaType getMediaType();
}
