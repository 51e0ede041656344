package com.brineto.gossip.reuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builds the Intent that opens ReusingActivity with one fragment:
 * builder(fragment or context).setFragment(cls, args).build().
 */
public class ReusingActivityHelper {

    static final String EXTRA_FRAGMENT = "reusing_fragment";
    static final String EXTRA_ARGUMENTS = "reusing_arguments";

    private final Context context;
    private Class<? extends Fragment> fragment;
    private Bundle args;

    private ReusingActivityHelper(Context context) {
        this.context = context;
    }

    /**
     * Uses the fragment's activity, so the caller can start it with the fragment's
     * startActivityForResult and get the result back there.
     */
    public static ReusingActivityHelper builder(Fragment fragment) {
        return new ReusingActivityHelper(fragment.getActivity());
    }

    public static ReusingActivityHelper builder(Context context) {
        return new ReusingActivityHelper(context);
    }

    /**
     * args (may be null) become the fragment's arguments.
     */
    public ReusingActivityHelper setFragment(Class<? extends Fragment> fragment, Bundle args) {
        this.fragment = fragment;
        this.args = args;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, ReusingActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragment.getName());
        if (args != null) {
            intent.putExtra(EXTRA_ARGUMENTS, args);
        }
        // A context that is no activity (the application, a receiver) can only start a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
