// Stand-in for the Baidu map SDK (not served by any registry): gesture switches of a BaiduMap (plain state).
package com.baidu.mapapi.map;

public class UiSettings {

    boolean rotateGesturesEnabled = true;
    boolean overlookingGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGesturesEnabled = enabled;
    }
}
