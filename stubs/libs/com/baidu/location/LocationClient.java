// Stand-in for the Baidu location SDK (not served by any registry). The position comes from a setting, not a
// sensor: SharedPreferences file "baidu_location_stub", String keys "latitude", "longitude" (decimal degrees),
// "radius" (metres, default 0) and "city". Without a parsable "latitude"/"longitude" each fix is a failure
// (locType BDLocation.TypeCriteriaException); otherwise locType is BDLocation.TypeNetWorkLocation.
// Fixes are delivered to the listeners on the main thread after start() (repeated every scanSpan ms while
// started when scanSpan >= 1000) and after requestLocation().
package com.baidu.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    public static final String PREFS = "baidu_location_stub";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = readLocation();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(location);
            }
        }
    };

    private final Runnable repeat = new Runnable() {
        public void run() {
            deliver.run();
            if (started && option.scanSpan >= 1000) {
                main.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            main.post(repeat);
        }
    }

    public void stop() {
        started = false;
        main.removeCallbacks(repeat);
        main.removeCallbacks(deliver);
    }

    public boolean isStarted() {
        return started;
    }

    /** Asks for one fix; returns 0 when it is on its way, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        main.post(deliver);
        return 0;
    }

    private BDLocation readLocation() {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String city = p.getString("city", null);
        try {
            double lat = Double.parseDouble(p.getString("latitude", ""));
            double lon = Double.parseDouble(p.getString("longitude", ""));
            String r = p.getString("radius", null);
            float radius = r == null || r.isEmpty() ? 0f : Float.parseFloat(r);
            return new BDLocation(BDLocation.TypeNetWorkLocation, lat, lon, radius, city);
        } catch (NumberFormatException e) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0f, null);
        }
    }
}
