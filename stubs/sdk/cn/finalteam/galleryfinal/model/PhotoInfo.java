/*
 * Stand-in for the third-party gallery picker (cn.finalteam.galleryfinal), model.PhotoInfo:
 * one picked photo, handed back to the caller (Serializable) in the picker's result.
 * Written from the app's callers only.
 */
package cn.finalteam.galleryfinal.model;

import java.io.Serializable;

public class PhotoInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String photoPath;

    public PhotoInfo(String photoPath) {
        this.photoPath = photoPath;
    }

    /** Absolute path of the picked image file. */
    public String getPhotoPath() {
        return photoPath;
    }
}
