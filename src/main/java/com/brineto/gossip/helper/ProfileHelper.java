package com.brineto.gossip.helper;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.model.Province;
import com.brineto.gossip.netapi.AreaApi;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;

import java.util.List;

/**
 * Cache of the logged-in user's college and province names (GET /user/local: cName, pName) and of
 * the province list (GET /area/province/list). Getters never wait: they return null until loaded,
 * and a getter call starts the load when none has been started (or the last one failed).
 */
public class ProfileHelper {

    private static String collegeName;
    private static String pName;
    private static List<Province> provinces;
    private static boolean loading;

    /**
     * (Re)loads the cache; called after the user's college changed.
     */
    public static void init() {
        loading = true;
        new UserApi().local(new SilentListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                collegeName = GsonHelper.getString(data.data, "cName", null);
                pName = GsonHelper.getString(data.data, "pName", null);
            }
        });
        if (provinces == null) {
            new AreaApi().province(new SilentListener() {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    provinces = GsonHelper.fromJson(data.data, new TypeToken<List<Province>>() {
                    }.getType());
                }
            });
        }
    }

    /**
     * Forgets the user's college and province, e.g. while a new college is in review.
     */
    public static void clear() {
        collegeName = null;
        pName = null;
        loading = false;
    }

    public static List<Province> getProvinces() {
        loadOnce();
        return provinces;
    }

    public static String getPName() {
        loadOnce();
        return pName;
    }

    public static String getCollegeName() {
        loadOnce();
        return collegeName;
    }

    private static void loadOnce() {
        if (!loading) {
            init();
        }
    }

    /**
     * A background load shows no error; the values stay unknown and the next getter call retries.
     */
    private static class SilentListener extends BaseBrinetoListener {
        @Override
        public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
            loading = false;
        }

        @Override
        public void onError(Request<BrinetoResponse> request, DescribableException error) {
            loading = false;
        }
    }
}
