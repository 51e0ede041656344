// Stand-in for the Umeng social SDK (not served by any registry): the image of a share, a file path/URL or a bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    public final String path;
    public final Bitmap bitmap;

    public UMImage(Context context, String path) {
        this.path = path;
        this.bitmap = null;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.path = null;
        this.bitmap = bitmap;
    }
}
