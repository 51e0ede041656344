package com.brineto.gossip.helper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brineto.gossip.netapi.ApiKeys;
import com.brineto.gossip.netapi.request.ParamBuild;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.Pref;

/**
 * One-shot locating through the Baidu location SDK. Every fix is also kept as request context:
 * "loc" ("lon, lat", read as "poi" by the college match and verification requests) in the common
 * request parameters, and the city for new posts.
 */
public class BaiduLocateHelper {

    public interface LocateListener {
        void onLocate(double latitude, double longitude, String name, float dev);

        void onLocateFailed(int code, String message);
    }

    private static final String PREF = "user_locate";
    private static final String KEY_CITY = "city";

    /**
     * Locates once so that "loc" is in the common request parameters.
     */
    public static void initForCommonParamters() {
        setup(null);
    }

    /**
     * Locates once and reports the fix (or the failure) to listener, which may be null.
     */
    public static void setup(final LocateListener listener) {
        final LocationClient client = new LocationClient(App.get());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                client.stop();
                int type = location == null ? 0 : location.getLocType();
                if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation) {
                    if (listener != null) {
                        listener.onLocateFailed(type, "locate failed, locType " + type);
                    }
                    return;
                }
                ParamBuild.getCommonParams().put(ApiKeys.loc,
                        String.format("%s, %s", location.getLongitude(), location.getLatitude()));
                if (location.getCity() != null) {
                    Pref.get(PREF).put(KEY_CITY, location.getCity());
                }
                if (listener != null) {
                    listener.onLocate(location.getLatitude(), location.getLongitude(), location.getCity(),
                            location.getRadius());
                }
            }
        });
        client.start();
    }

    /**
     * The city of the last fix, or null if the app was never located.
     */
    public static String getCity() {
        return Pref.get(PREF).getString(KEY_CITY, null);
    }
}
