/*
 * Edits the user's college, department and gender and submits them to the server. initProfile
 * fires two requests: a level request for the cm flag and a detail request. The detail response
 * fills the views, the ProfileData to be submitted, and the loaded cId, dId and sex. Clicks change
 * gender directly, pick a department from a list cached per college, or open another screen to
 * change college, and that screen's result reloads the detail. Save checks the views and ids
 * before sending, and the success callback updates the stored user status. Any difference from the
 * loaded values makes back ask for confirmation.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.helper.CollegeHelper;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.ProfileHelper;
import com.brineto.gossip.model.College;
import com.brineto.gossip.model.Dao;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.CollegeApi;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.VerificationCollege;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.io.Serializable;
import java.util.List;

public class Profile extends BaseFragment implements View.OnClickListener, ReusingActivity.onBackPressedCallback{

    private View parent;
    /**
     * Set from the init_profile argument. It picks the title and the set of analytics event names,
     * and is passed along with the submit request.
     */
    private boolean initProfile;
    /**
     * The values that will be submitted. They are filled from the detail response and then changed
     * by the user's choices.
     */
    private ProfileData profile = new ProfileData();
    private TextView deparText;
    private UserApi userapi;
    private CollegeApi collegeapi;
    /**
     * The visibility of these icons is the on-screen gender state that save validates.
     */
    private ImageView isBoy, isGirl;
    /**
     * Values from the last successful detail load. Edits are compared against them to set sexChanged,
     * collegeChanged and departmentChanged.
     */
    private int cId, dId, sex;
    /**
     * Read from the level response and false until that response arrives. When true, it bypasses
     * the canModify restriction and sends college edits to SuggestCollege.
     */
    private boolean cm;
    /**
     * Department lists keyed by college id. Only non-empty lists are stored, so an empty response
     * is fetched again on the next tap.
     */
    private SparseArray<List<CollegeHelper.Department>> cachedDepartmetData;
    private boolean sexChanged = false;
    private boolean collegeChanged = false;
    private boolean departmentChanged = false;
    /**
     * Departments shown in the last picker; the picker's click handler indexes into this list by
     * position.
     */
    private List<CollegeHelper.Department> list;
    private TextView collegeEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.profile, container, false);
        collegeEditor = (TextView) parent.findViewById(R.id.college_edit);
        isBoy = (ImageView) parent.findViewById(R.id.is_boy);
        isGirl = (ImageView) parent.findViewById(R.id.is_girl);
        deparText = (TextView) parent.findViewById(R.id.department);
        TextView notifyTitle = (TextView) parent.findViewById(R.id.notify_title);
        ViewUtil.setChildOnClickListener(parent, new int[]{
                R.id.department, R.id.save, R.id.college_edit, R.id.boy, R.id.girl
        }, this);

        cachedDepartmetData = new SparseArray<List<CollegeHelper.Department>>();
        userapi = new UserApi();
        collegeapi = new CollegeApi();
        // The field takes no focus, so it is not typed into here. Its text is only set from the
        // detail response, and taps go to onClick.
        collegeEditor.setFocusable(false);
        initProfile();
        hideKeyboardAtStart();
        // The title's bottom margin is 4% of the screen height, using integer math: 1920 px gives
        // 7680 / 100 = 76 px.
        DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) notifyTitle.getLayoutParams();
        lp.bottomMargin = dm.heightPixels * 4 / 100;
        notifyTitle.setLayoutParams(lp);
        return parent;
    }

    private void initProfile() {
        // Both requests start together and can finish in either order; only the detail callback
        // dismisses the progress dialog.
        showProgress(null, null);
        userapi.level(new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                // A missing cm value falls back to false.
                cm = GsonHelper.getBoolean(data.data.getAsJsonObject(), "cm", false);
            }
        });
        userapi.detail(new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                Detail detail = GsonHelper.fromJson(data.data, Detail.class);
                // cId is still 0 on the first load, so collegeChanged is only set on a reload. It
                // compares the new college against the previously loaded one.
                if (cId > 0) {
                    collegeChanged = (cId != detail.cid);
                }
                // Copies the server values into the submit model, so saving without edits sends
                // the loaded values.
                profile.college.collegeId = detail.cid;
                profile.college.collegeName = detail.cName;
                profile.departmentId = detail.did;
                profile.canModify = detail.canModify;
                profile.gender = detail.sex;
                // These events fire on every load, including reloads after a college change. Sex 0
                // is logged with one label and any other value with the other.
                Analytics.onEvent(getActivity(), "pro_set_college", new StrPair("college_name", detail.cName));
                Analytics.onEvent(getActivity(), "pro_set_college_department", new StrPair("college_department_name", detail.dName));
                Analytics.onEvent(getActivity(), "pro_set_sex", new StrPair("sex_type", detail.sex == 0 ? "女" : "男"));
                Analytics.onEvent(getActivity(), "pro_change_college_confirm", new StrPair("state", detail.canModify ? "allow" : "forbidden"));
                if (!TextUtils.isEmpty(detail.cName)) {
                    ViewUtil.setTextView(parent, R.id.college_edit, detail.cName);
                } else {
                    ViewUtil.setTextView(parent, R.id.college_edit, "");
                }

                // The visible icon is the gender marker that save checks. A sex other than 0 or 1
                // hides both icons, so save is refused until the user picks one.
                switch (detail.sex) {
                    case 0:
                        ViewUtil.showView(isGirl, false);
                        ViewUtil.goneView(isBoy, false);
                        break;
                    case 1:
                        ViewUtil.goneView(isGirl, false);
                        ViewUtil.showView(isBoy, false);
                        break;
                    default:
                        ViewUtil.goneView(isGirl, false);
                        ViewUtil.goneView(isBoy, false);
                        break;
                }

                if (!TextUtils.isEmpty(detail.dName)) {
                    deparText.setText(detail.dName);
                } else {
                    deparText.setText("");
                    deparText.setHint(ResUtil.getString(R.string.input_you_department));
                }
                dismissProgressDialog();
                // The loaded values are stored last, after the collegeChanged comparison above has
                // used the old cId.
                cId = detail.cid;
                dId = detail.did;
                sex = detail.sex;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments, initProfile stays false.
        if (getArguments() != null) {
            initProfile = getArguments().getBoolean("init_profile", false);
        }
        if (initProfile) {
            setCustomActionBarText(parent, ResUtil.getString(R.string.complete_profile), R.drawable.back, R.string.submit);
        } else {
            setCustomActionBarText(parent, ResUtil.getString(R.string.profile), R.drawable.back, R.string.submit);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
            case R.id.save:
                // Checks run in order and stop at the first failure: college text, then department
                // text, then a visible gender icon.
                if (TextUtils.isEmpty(collegeEditor.getText())) {
                    ToastUtil.toastError(this, R.string.empty_college_name);
                    return;
                }
                if (TextUtils.isEmpty(deparText.getText())) {
                    ToastUtil.toastError(this, R.string.empty_department_name);
                    return;
                }
                if (isBoy.getVisibility() != View.VISIBLE && isGirl.getVisibility() != View.VISIBLE) {
                    ToastUtil.toastError(this, R.string.empty_sex);
                    return;
                }

                // Even when the checks pass, saving needs canModify from the detail or the cm
                // flag; otherwise only the cannot-modify notice appears.
                if (!profile.canModify && !cm) {
                    showCannotModDialog();
                } else {
                    save();
                }
                break;
            case R.id.left:
                onBackPressed();
                break;
            case R.id.college_edit:
                if (!profile.canModify && !cm) {
                    showCannotModDialog();
                } else {
                    // With cm, the college is picked in SuggestCollege. Without it, the user must
                    // first confirm the modify-limit warning, and then VerificationCollege opens
                    // with type 1. Both paths use request code 120, so onActivityResult reloads
                    // afterwards.
                    if (cm) {
                        Bundle b = new Bundle();
                        b.putBoolean("cm", true);
                        startActivityForResult(ReusingActivityHelper.builder(this)
                                .setFragment(SuggestCollege.class, b).build(), 120);
                    } else {
                        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                Intent intent = new Intent(getActivity(), VerificationCollege.class);
                                intent.putExtra("type", 1);
                                startActivityForResult(intent, 120);
                            }
                        };
                        DialogUtils.showConfirm(getActivity(),
                                ResUtil.getString(R.string.modify_limit_title),
                                ResUtil.getString(R.string.modify_limit), callback);
                    }
                }
                break;
            case R.id.department:
                // Looks up the list for the college currently held in profile. On a miss the list
                // is fetched, and the picker opens from the response.
                list = cachedDepartmetData.get(profile.college.collegeId);
                if (list == null || list.isEmpty()) {
                    requestDepartments(profile.college.collegeId);
                } else {
                    showDepartments();
                }
                break;
            case R.id.boy:
                ViewUtil.showView(isBoy, false);
                ViewUtil.goneView(isGirl, false);
                // sexChanged is true only when the new choice differs from the sex loaded from the
                // server.
                if (sex == 1) {
                    sexChanged = false;
                } else {
                    sexChanged = true;
                }
                profile.gender = 1;
                break;
            // Mirrors the boy case, setting gender 0 and comparing against the loaded sex.
            case R.id.girl:
                ViewUtil.showView(isGirl, false);
                ViewUtil.goneView(isBoy, false);
                if (sex == 0) {
                    sexChanged = false;
                } else {
                    sexChanged = true;
                }
                profile.gender = 0;
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The callback adds nothing beyond the base behaviour; the dialog offers a single confirm
     * button.
     */
    private void showCannotModDialog() {
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
            }
        };
        DialogUtils.showSingleConfirm(getActivity(),
                ResUtil.getString(R.string.cannot_modify_title),
                ResUtil.getString(R.string.cannot_modify), callback);
    }

    private void save() {
        // complete() needs non-zero college and department ids, which is checked separately from
        // the texts that onClick looked at.
        if (profile.complete()) {
            Context context = getActivity();
            // Only the event-name prefix differs between the two branches: inf_ when editing, pro_
            // when completing the profile.
            if (!initProfile) {
                Analytics.onEvent(context, "inf_set_school", new StrPair("school_name", profile.college.collegeName));
                Analytics.onEvent(context, "inf_set_college", new StrPair("college_name", ViewUtil.getTextViewText(parent, R.id.department)));
                Analytics.onEvent(context, "inf_set_sex", new StrPair("sex_type", profile.gender == 0 ? "女" : "男"));
            } else {
                Analytics.onEvent(context, "pro_set_school", new StrPair("school_name", profile.college.collegeName));
                Analytics.onEvent(context, "pro_set_college", new StrPair("college_name", ViewUtil.getTextViewText(parent, R.id.department)));
                Analytics.onEvent(context, "pro_set_sex", new StrPair("sex_type", profile.gender == 0 ? "女" : "男"));
            }
            showProgress(null, null);
            // The response comes back to this fragment's onRequestSucceed below.
            userapi.profile(profile.college.collegeId, profile.departmentId, profile.gender, initProfile, this);
        } else {
            ToastUtil.toastError(this, R.string.profile_uncomplete);
        }
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        dismissProgressDialog();
        Analytics.onEvent(getActivity(), "pro_submit_success");
        // The status from the response, defaulting to 0, is saved first; the check below may then
        // overwrite it with NORMAL_USER.
        UserUtil.saveUserStatus(GsonHelper.getInt(data.data.getAsJsonObject(), "status", 0));
        // Message 7 is sent to handler 0 only when the app and that handler both exist.
        if (App.get() != null && App.get().getmHandler(0) != null) {
            App.get().getmHandler(0).sendEmptyMessage(7);
        }
        ToastUtil.toast(this, R.string.info_uploaded);
        Dao.clear(College.class);
        ProfileHelper.init();
        if (null != profile) {
            // Both ids non-zero marks the user as a normal user, e.g. college 12 with department
            // 3. A zero in either id leaves the status taken from the response.
            if (profile.departmentId != 0 && profile.college.collegeId != 0) {
                UserUtil.saveUserStatus(UserUtil.NORMAL_USER);
            }
        }
        finish(Activity.RESULT_OK, new Intent());
    }
    
    /**
     * Gson fills these fields by name from the detail response; sex 0 and 1 select the girl and
     * boy icons.
     */
    public static class Detail implements Serializable{
        private static final long serialVersionUID = 4544761763032795057L;
        protected static final String KEY = "profile,detail";

        public int cid;
        public int did;
        public int sex;
        public String cName;
        public String dName;
        public boolean canModify;
        public boolean cs;
    }

    public static class VerifyStatus implements Serializable {
        protected static final String KEY = "profile,verifyStatus";
        public int status;
        public Detail detail;

        /**
         * Inside VerifyStatus, the name Detail refers to this inner class, not to Profile.Detail.
         */
        public class Detail implements Serializable {
            public int cid;
            public String campus;
            public String image;
            public String cName;
            public String message;

        }
    }

    /**
     * The submit model. Gender defaults to 0, which is the same value the girl choice sets.
     */
    private class ProfileData {
        public CollegeHelper.College college = new CollegeHelper.College();
        public int departmentId;
        public int gender = 0;
        public boolean canModify;

        public boolean complete() {
            // Gender is not checked here because 0 is a valid choice.
            return college.collegeId != 0 && departmentId != 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result code, including cancel, reloads the profile. That reload also updates
        // collegeChanged.
        switch (resultCode) {
            default:
                initProfile();
        }
    }

    private void requestDepartments(int collegeId) {
        ViewUtil.hideKeyboard(collegeEditor);
        showProgress(null, null);
        // The listener captures collegeId, so the result is cached under the college it was
        // requested for even if the profile's college changes in the meantime.
        collegeapi.department(collegeId, new BaseBrinetoListener(this) {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                list = GsonHelper.parseList(data.data,
                        new TypeToken<List<CollegeHelper.Department>>() {}.getType());
                // The picker is shown before caching. A null or empty list opens no picker and is
                // not cached.
                showDepartments();
                if (list != null && !list.isEmpty()) {
                    cachedDepartmetData.put(collegeId, list);
                }
            }
        });
    }

    private void showDepartments() {
        if (list != null && !list.isEmpty()) {
            // Names are built in list order, so the picker's which index maps straight back into
            // list.
            String[] items = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                items[i] = list.get(i).departmentName;
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    profile.departmentId = list.get(which).departmentId;
                    // departmentChanged tracks whether the choice differs from the department loaded
                    // from the server.
                    if (profile.departmentId != dId) {
                        departmentChanged = true;
                    } else {
                        departmentChanged = false;
                    }
                    // The chosen name replaces the text and turns green to mark it as picked.
                    ViewUtil.setTextView(parent, R.id.department, list.get(which).departmentName);
                    ViewUtil.setTextViewTextColor(parent, R.id.department, ResUtil.getColor(R.color.green));
                }
            };
            DialogUtils.showItemsDialog(getActivity(), null, items, listener);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed: if anything changed it asks before finishing, otherwise it
        // finishes at once.
        if (sexChanged || collegeChanged || departmentChanged) {
            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    finish();
                }
            };
            DialogUtils
                    .showConfirm(getActivity(),
                            ResUtil.getString(R.string.close),
                            ResUtil.getString(R.string.profile_close_sure),
                            callback);
        } else {
            finish();
        }
        return true;
    }
}
