/*
 * Shows a full-screen guide once per guide key and closes it when its button is tapped.
 * GuideHelper launches this activity with the key in the "guide" extra. It does so only after
 * checking a static showing flag and a preference that records which guides were already
 * displayed. It marks the key as shown before launching. onDestroy clears the flag so that a later
 * guide can appear.
 */
package com.brineto.gossip.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.Pref;

public class Guide extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String guide = getIntent().getStringExtra("guide");

        // Only a guide_query extra, in any letter case, picks the query layout. Any other value,
        // including a missing extra (null), falls back to the reply layout.
        if (GuideHelper.GUIDE_QUERY.equalsIgnoreCase(guide))
            setContentView(R.layout.guide_query);
        else
            setContentView(R.layout.guide_reply);

        findViewById(R.id.get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Fade transition applied after finish, so the guide leaves the same way it came
                // in.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GuideHelper.dismissGuide();
    }

    public static class GuideHelper {
        public static final String GUIDE_HELPER_PREF = "guide_helper_pref";
        public static final String GUIDE_PUBLISH = "publish";
        public static final String GUIDE_QUERY = "guide_query";
        public static final String GUIDE_SEDD_BARRAGES = "guide_send_barrage";
        public static final String GUIDE_REPLY = "guide_reply";
        /**
         * Process-wide flag that stops a second guide from launching while one is already up.
         */
        private static boolean guide_is_showing = false;

        public static void set(String key, boolean val) {
            Pref.get(GUIDE_HELPER_PREF).put(key, val);
        }

        private static boolean hasNotShow(String key) {
            // Missing keys default to false, so a guide not yet recorded counts as unshown.
            return !Pref.get(GUIDE_HELPER_PREF).getBoolean(key, false);
        }

        public static void dismissGuide() {
            guide_is_showing = false;
        }

        private static void showGuide(Activity context, String guide) {
            // A null activity, as from a fragment that is not attached, makes the call do nothing.
            if (context != null && !guide_is_showing && hasNotShow(guide)) {
                // The key is recorded as shown before the activity starts, so the guide is
                // displayed at most once even if the user leaves it early.
                guide_is_showing = true;
                set(guide, true);
                Intent intent = new Intent(context, Guide.class);
                intent.putExtra("guide", guide);
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }

        public static void showQueryGuide(Fragment fragment) {
            showGuide(fragment.getActivity(), GUIDE_QUERY);
        }

        public static void showReplyGuide(Fragment fragment) {
            showGuide(fragment.getActivity(), GUIDE_REPLY);
        }
    }
}
