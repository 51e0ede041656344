package com.brineto.gossip.reuse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.brineto.gossip.ui.BaseActivity;
import com.brineto.gossip.utils.Analytics;

/**
 * Hosts the one fragment named in its Intent (see ReusingActivityHelper). The fragment draws its
 * own bar, sets the result through BaseFragment.finish and is asked first on Back.
 */
public class ReusingActivity extends BaseActivity {

    private static final String TAG_FRAGMENT = "reusing_fragment";

    /**
     * Implemented by a hosted fragment that wants Back: true means it handled the key.
     */
    public interface onBackPressedCallback {
        boolean onBackPressed();
    }

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No window content exists yet, so this and a fragment's own requestWindowFeature (in its
        // onCreate, run by executePendingTransactions below) still take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fragment = Fragment.instantiate(this, getIntent().getStringExtra(ReusingActivityHelper.EXTRA_FRAGMENT),
                    getIntent().getBundleExtra(ReusingActivityHelper.EXTRA_ARGUMENTS));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TAG_FRAGMENT).commit();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof onBackPressedCallback
                && ((onBackPressedCallback) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
