/*
 * Builds the "mine" settings screen: it inflates the layout, routes taps on its rows to other
 * screens or actions, and fetches the user's verification status from UserApi to restyle the
 * profile row. A status reply is stored through UserUtil, signalled to the app handler and passed
 * to showProfileNotify. The same refresh runs again whenever a screen opened from editProfile
 * returns RESULT_OK. Logout and cache clearing both ask for confirmation first and show a progress
 * dialog. The dialog is dismissed by onResponse after logout, by the AsyncTask after cache
 * clearing, and by the version-check callbacks after an update check.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.helper.CacheHelper;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NavHelper;
import com.brineto.gossip.helper.ShareHelper;
import com.brineto.gossip.helper.UpdateHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

/**
 * Implements UpdateHelper.OnVersionChecked so that UpdateHelper.checkUpdate can report back
 * through onNewVersion or onNoNewVersion.
 */
public class Settings extends BaseFragment implements View.OnClickListener, UpdateHelper.OnVersionChecked {

    private TextView profileContent;
    private View parent;
    private UserApi userapi;
    /**
     * Last status parsed from the server; stays null until the first getVerifyStatus reply
     * arrives.
     */
    private Profile.VerifyStatus verifyStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.settings, container, false);
        userapi = new UserApi();
        profileContent = (TextView) parent.findViewById(R.id.title_text);
        // Every id in this array routes to onClick below, so a new row needs its id here as well
        // as a case there.
        ViewUtil.setChildOnClickListener(parent,
                new int[]{R.id.profile, R.id.invite, R.id.message_settings,
                        R.id.clear_cache, R.id.faq, R.id.feedback, R.id.about_us, R.id.logout, R.id
                        .change_password, R.id.nps,
                        R.id.check_update
                }, this);
        // Starts the network status fetch only after parent and profileContent are assigned,
        // because its callback writes to those views.
        initVerifyStatus();
        return parent;
    }

    private void initVerifyStatus() {
        // Handles only success; on failure the row keeps its layout defaults.
        userapi.getVerifyStatus(new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                verifyStatus = GsonHelper.fromJson(data.data, Profile.VerifyStatus.class);
                // Persists the status so that editProfile, which reads UserUtil.getUserStatus
                // rather than this field, branches on the fresh value.
                UserUtil.saveUserStatus(verifyStatus.status);
                // Both App.get() and handler 0 are null-checked before message 7 is sent, so the
                // status save above still happens when either is missing.
                if (App.get() != null && App.get().getmHandler(0) != null) {
                    App.get().getmHandler(0).sendEmptyMessage(7);
                }
                Analytics.onEvent(getActivity(), "profile_state", new StrPair
                        ("status", UserUtil.getUserStatusString()));
                showProfileNotify();
            }
        });
    }

    /**
     * Maps the status to the text colour, text and notify badge of the profile row; a status that
     * matches none of the cases leaves the row as it was.
     */
    private void showProfileNotify() {
        // The network reply can arrive after the fragment has been detached, and then the views
        // and getActivity() may no longer be usable, so it is skipped.
        if (isAdded()) {
            switch (verifyStatus.status) {
                // Only NORMAL_USER uses gray text and hides the badge; the other three cases all
                // switch to the notify colour and show it.
                case UserUtil.NORMAL_USER:
                    profileContent.setTextColor(ResUtil.getColor(R.color.text_gray));
                    ViewUtil.setTextView(parent, R.id.title_text, ResUtil.getString(R
                            .string.see_myself));
                    ViewUtil.goneView(parent.findViewById(R.id.title_notify), false);
                    break;
                case UserUtil.UNAPPROVED:
                    profileContent.setTextColor(ResUtil.getColor(R.color.title_notify_text_color));
                    ViewUtil.showView(parent.findViewById(R.id.title_notify), false);
                    // Only the two states that ask the user to act (check failed, department not
                    // filled) log the tap-prompt event.
                    Analytics.onEvent(getActivity(), "pro_click_new_mes", new
                            StrPair("profile_state", ResUtil.getString(R.string
                            .school_check_failed)));
                    ViewUtil.setTextView(parent, R.id.title_text, ResUtil.getString(R
                            .string.school_check_failed));
                    break;
                case UserUtil.APPROVED_OR_LOCATION_SUCCEED:
                    profileContent.setTextColor(ResUtil.getColor(R.color.title_notify_text_color));
                    ViewUtil.showView(parent.findViewById(R.id.title_notify), false);
                    Analytics.onEvent(getActivity(), "pro_click_new_mes", new
                            StrPair("profile_state", ResUtil.getString(R
                            .string.department_notfill)));
                    ViewUtil.setTextView(parent, R.id.title_text, ResUtil.getString(R
                            .string.department_notfill));
                    break;
                case UserUtil.APPROVING:
                    profileContent.setTextColor(ResUtil.getColor(R.color.title_notify_text_color));
                    ViewUtil.showView(parent.findViewById(R.id.title_notify), false);
                    ViewUtil.setTextView(parent, R.id.title_text, ResUtil.getString(R
                            .string.college_checking));
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so parent already holds the inflated layout that the action bar
        // is attached to.
        setCustomActionBar(parent, ResUtil.getString(R.string.mine), 0, 0);
    }

    @Override
    public void onClick(final View v) {
        // Ids not handled here are ignored, and no call is made to a superclass handler.
        switch (v.getId()) {
            case R.id.profile:
                editProfile();
                break;
            case R.id.invite:
                ShareHelper helper = new ShareHelper(this);
                helper.invite2Share(v);
                break;
            case R.id.message_settings:
                // Sub-screens open as fragments hosted by ReusingActivityHelper, with no
                // arguments.
                startActivity(ReusingActivityHelper.builder(this)
                        .setFragment(MessageSettings.class, null).build());
                break;
            case R.id.clear_cache:
                clearCache();
                break;
            case R.id.change_password:
                startActivity(ReusingActivityHelper.builder(this)
                        .setFragment(ChangePassword.class, null).build());
                break;
            case R.id.faq:
                NavHelper.openWeb(getActivity(), ResUtil.getString(R.string.faq),
                        "http://www.appsite.example/faq.html");
                break;
            case R.id.nps:
                startActivity(ReusingActivityHelper.builder(this)
                        .setFragment(Nps.class, null).build());
                break;
            case R.id.feedback:
                // Feedback is not opened here; it is only requested by sending message 12 to
                // handler 0, and nothing happens if that handler is missing.
                if (App.get() != null && App.get().getmHandler(0) != null) {
                    App.get().getmHandler(0).sendEmptyMessage(12);
                }
                break;
            case R.id.check_update:
                // The progress dialog shown here is dismissed in onNewVersion or onNoNewVersion
                // once UpdateHelper answers.
                showProgress(null, R.string.check_update);
                UpdateHelper.checkUpdate(this, true);
                break;
            case R.id.about_us:
                startActivity(ReusingActivityHelper.builder(this)
                        .setFragment(AboutUs.class, null).build());
                break;
            case R.id.logout:
                logout();
                break;
        }
    }

    /**
     * The logout request is sent only after the user confirms; its reply comes back to onResponse.
     */
    private void logout() {
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                showProgress(null, null);
                // Passing this fragment as the listener is what routes the server reply to
                // onResponse below.
                userapi.logout(Settings.this);
            }
        };
        DialogUtils.showConfirm(getActivity(), ResUtil.getString(R.string.logout), ResUtil
                .getString(R.string.logout_sure), callback);
    }


    @Override
    public void onResponse(Request<BrinetoResponse> request, BrinetoResponse data) {
        dismissProgressDialog();
        // The phone is read before UserUtil.logout and saved again after it, so whatever logout
        // clears, the stored phone is kept for the next login.
        String phone = UserUtil.getUserPhone();
        UserUtil.logout(App.get(), true);
        UserUtil.saveUserPhone(phone);
    }

    private void clearCache() {
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                doClearCache();
            }
        };
        DialogUtils.showConfirm(getActivity(), ResUtil.getString(R.string.clear_cache), ResUtil
                .getString(R.string.clear_cache_sure), callback);
    }

    /**
     * CacheHelper.clearCache runs in doInBackground, off the main thread. onPostExecute then runs
     * on the main thread, where it closes the progress dialog and shows the toast; the String
     * result is always null and unused.
     */
    private void doClearCache() {
        showProgress(null, R.string.clear_cache);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                CacheHelper.clearCache();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                dismissProgressDialog();
                ToastUtil.toast(Settings.this, R.string.clear_cache_finished);
            }

        };
        task.execute();
    }

    /**
     * Opens the url in whatever app handles ACTION_VIEW; a failure such as no matching activity is
     * logged instead of propagating.
     */
    private void launchBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            L.e(e);
        }
    }

    private void editProfile() {
        Analytics.onEvent(getActivity(), "set_click_profile");
        Bundle args = new Bundle();
        // Records under the current phone number that this user has opened the profile settings.
        Pref.get("my_count_setting")
                .put(UserUtil.getUserPhone(), true);
        // Routes by the stored status. For example, NORMAL_USER opens Profile with
        // init_profile=true and APPROVED_OR_LOCATION_SUCCEED opens it with false; any other status
        // opens CheckIdentity with empty args.
        switch (UserUtil.getUserStatus()) {
            case UserUtil.NORMAL_USER:
                args.putBoolean("init_profile", true);
                startActivityForResult(ReusingActivityHelper.builder(this)
                        .setFragment(Profile.class, args).build(), 103);
                break;
            case UserUtil.APPROVED_OR_LOCATION_SUCCEED:
                args.putBoolean("init_profile", false);
                startActivityForResult(ReusingActivityHelper.builder(this)
                        .setFragment(Profile.class, args).build(), 103);
                break;
            default:
                startActivityForResult(ReusingActivityHelper.builder(this)
                        .setFragment(CheckIdentity.class, args).build(), 121);
                break;

        }
    }


    /**
     * requestCode is not checked, so a RESULT_OK from either the Profile (103) or the
     * CheckIdentity (121) launch triggers the same status refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip the status refresh.
        if (resultCode == Activity.RESULT_OK) {
            userapi.getVerifyStatus(new BaseBrinetoListener() {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse
                        data) {
                    super.onRequestSucceed(request, data);
                    verifyStatus = GsonHelper.fromJson(data.data, Profile.VerifyStatus.class);
                    // Unlike initVerifyStatus, this refreshes the row before saving the status and
                    // sends no analytics event.
                    showProfileNotify();
                    UserUtil.saveUserStatus(verifyStatus.status);
                    if (App.get() != null && App.get().getmHandler(0) != null) {
                        App.get().getmHandler(0).sendEmptyMessage(7);
                    }
                }
            });
        }
    }

    @Override
    public void onNewVersion(UpdateHelper.Version vs, boolean isForce) {
        UpdateHelper.showNewVersion(getActivity(), vs, isForce);
        dismissProgressDialog();
    }

    @Override
    public void onNoNewVersion() {
        // Passing a null version lets UpdateHelper show its no-update result through the same
        // dialog path.
        UpdateHelper.showNewVersion(getActivity(), null, false);
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as page 6 with the shared currentPageHelper each time it becomes
        // visible.
        currentPageHelper.setCurrentPage(6);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
