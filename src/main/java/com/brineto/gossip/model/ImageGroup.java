package com.brineto.gossip.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of local images (paths), shown in the image picker.
 */
public class ImageGroup {

    private String dirName;
    private List<String> images = new ArrayList<String>();

    public ImageGroup() {
    }

    public ImageGroup(String dirName, List<String> images) {
        this.dirName = dirName;
        this.images = images;
    }

    public String getDirName() {
        return dirName;
    }

    public List<String> getImages() {
        return images;
    }

    public int getImageCount() {
        return images == null ? 0 : images.size();
    }

    /**
     * Path of the first image (the folder's cover), or null when there is none.
     */
    public String getFirstImgPath() {
        return getImageCount() == 0 ? null : images.get(0);
    }
}
