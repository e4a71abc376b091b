/*
 * Carries one image's id, dates, paths and a selection flag between screens, and compares items by
 * imagePath alone.
 */
package com.bravonor.browser.enitiy;

import java.io.Serializable;

/**
 * 传递图片信息的载体
 */
public class ImageItem implements Serializable {
    public long imageId;
    public long date;
    public String thumbnailPath;//缩略图路径
    public String imagePath;
    public String dateString;

    public boolean isSelected = false;

    /**
     * Two items with the same imagePath are equal whatever their ids, dates or isSelected, which
     * keeps this consistent with hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        ImageItem item = (ImageItem) o;
        if (item.imagePath.equals(this.imagePath)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return imagePath.hashCode();
    }
}
