/*
 * Plain mutable holder with public fields and no validation.
 */
package com.norromex.show.default_;

/**
 * 一个表情包：id、标题、图标地址和下载地址。
 */
public class StickerPackage {
    public String id;
    public String title;
    public String iconUrl;
    public String downloadUrl;
}
