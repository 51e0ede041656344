/*
 * Lets the user pick a college from a list that follows what they type, sends that choice to the
 * server, and reports the outcome to the hosting activity through finish results. An empty text
 * box shows the server's top list. Any other text asks for suggestions, and a reply is shown only
 * when its echoed keyword equals the keyword the request sent. Tapping a row either submits the
 * typed name, or runs one of two request chains for a listed college, chosen by the cm argument.
 * Those chains close the screen only after the user confirms a dialog, and back always ends with
 * RESULT_FIRST_USER.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.LocalCollegeAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.CollegeHelper;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.ProfileHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.SuggestResult;
import com.brineto.gossip.netapi.CollegeApi;
import com.brineto.gossip.netapi.InfoApi;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.List;

public class SuggestCollege extends BaseFragment implements ReusingActivity.onBackPressedCallback, AdapterView.OnItemClickListener {
    private LocalCollegeAdapter adapter;
    private CollegeApi          collegeapi;
    private EditText            collegeName;
    /**
     * Created with the fragment, so the same watcher instance is attached to the text box each
     * time the view is built.
     */
    private CollegeTextWatcher  collegeTextWatcher = new CollegeTextWatcher();
    private View                parent;
    /**
     * Read from the "cm" argument, defaulting to false. When true, a tapped college goes straight
     * to the profile update and skips the match check.
     */
    private boolean cm;
    /**
     * Consulted only after a failed match, to choose between the RESULT_OK dialog and the
     * plain-close dialog.
     */
    private boolean isRegister;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.suggest_college, container, false);
        // Only the clear view gets this fragment as its click listener here.
        ViewUtil.setChildOnClickListener(parent, new int[] { R.id.clear }, this);
        // With no arguments, both flags stay false, so a tapped college takes the match path and,
        // on mismatch, the non-register dialog.
        if (getArguments() != null) {
            cm = getArguments().getBoolean("cm", false);
            isRegister = getArguments().getBoolean("isRegister");
        }
        // Must be set before the watcher is attached and before initSuggestCollege runs, because
        // both reach collegeapi.
        collegeapi = new CollegeApi();
        collegeName = (EditText) parent.findViewById(R.id.suggest_college);
        collegeName.addTextChangedListener(collegeTextWatcher);
        // Focusing the box here, together with SOFT_INPUT_STATE_VISIBLE in onActivityCreated,
        // brings the keyboard up when the screen opens.
        collegeName.requestFocus();
        ListView listView = (ListView) parent.findViewById(R.id.search_list);
        adapter = new LocalCollegeAdapter(getActivity(), true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Any change in scroll state hides the keyboard, so browsing the list does not leave half
        // of it covered.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ViewUtil.hideKeyboard(collegeName);
            }

        });
        // Loads the top list once at start, so the list is filled before the user types anything.
        initSuggestCollege();
        return parent;
    }

    /**
     * Each text change sends its own request, with no delay or batching. Typing "abc" one letter
     * at a time sends suggest requests for "a", "ab" and "abc". Deleting back to empty reloads the
     * top list.
     */
    private class CollegeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The whole current content is tested, not only the changed range. This is why
            // clearing the box returns to the top list.
            if (TextUtils.isEmpty(s.toString())) {
                initSuggestCollege();
            } else {
                requestColleges(s.toString());
            }
        }

    }

    /**
     * Parses the reply's data as a list of College and replaces the adapter's contents with it.
     * Unlike requestColleges, there is no keyword check here.
     */
    private void initSuggestCollege() {
        collegeapi.topList(new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                List<CollegeHelper.College> suggestCollege = GsonHelper.parseList(data.data,
                        new TypeToken<List<CollegeHelper.College>>() {
                        }.getType());
                if (adapter == null) {
                    adapter = new LocalCollegeAdapter(getActivity(), true);
                }
                adapter.updateList(suggestCollege);
            }
        });
    }

    /**
     * The keyword is captured so it can be compared with the keyword the server echoes back.
     */
    private void requestColleges(final String keyword) {
        collegeapi.suggest(keyword, new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                SuggestResult suggestCollege = GsonHelper.fromJson(data.data, SuggestResult.class);
                // The comparison ignores case. A request for "Abc" whose reply echoes "abc" is
                // shown, while an echo of "ab" is dropped and leaves the list as it was.
                if (keyword.equalsIgnoreCase(suggestCollege.keyword)) {
                    showSuggestColleges(suggestCollege.result);
                }
            }
        });
    }

    /**
     * A null result leaves the current list untouched, rather than clearing it.
     */
    private void showSuggestColleges(List<CollegeHelper.College> list) {
        if (list != null) {
            adapter.updateList(list);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the keyboard to be visible when the window takes focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setCustomActionBarText(parent, ResUtil.getString(R.string.fill_college), R.drawable.back, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewUtil.hideKeyboard(collegeName);
        // This parameter named parent hides the parent field, so the adapter and items come from
        // the clicked AdapterView.
        LocalCollegeAdapter adapter = (LocalCollegeAdapter) parent.getAdapter();
        // The case where the list holds exactly one row, the tap is on it, and the adapter reports
        // suggest mode. This row is not read as a College; the typed text is used instead.
        if (position == 0 && parent.getCount() == 1 && adapter.isSuggest()) {
            if (!TextUtils.isEmpty(collegeName.getText().toString())) {
                // Sends only the typed name, with empty or zero values for the other arguments. On
                // success, the name goes back under "cName" with RESULT_CANCELED. If the request
                // fails, nothing here reacts and the screen stays open.
                new InfoApi().verifyUser("", 0, collegeName.getText().toString(), "",
                        new BaseBrinetoListener() {
                            @Override
                            public void onRequestSucceed(Request<BrinetoResponse> request,
                                    BrinetoResponse data) {
                                super.onRequestSucceed(request, data);
                                Intent args = new Intent();
                                args.putExtra("cName", collegeName.getText().toString());
                                finish(Activity.RESULT_CANCELED, args);
                            }
                        });
            } else {
                // With nothing typed, the screen closes without result data.
                finish();
            }
        } else {
            // Any other row is read as a College. Its id and name drive the requests that follow.
            final CollegeHelper.College college = (CollegeHelper.College) parent.getItemAtPosition(position);
            // The analytics status records whether the box was empty ("none") or held text
            // ("inputing") when the row was tapped.
            if (TextUtils.isEmpty(collegeName.getText().toString())) {
                Analytics.onEvent(getActivity(), "input_suggest_click", new StrPair("college_name", college.collegeName), new StrPair("status", "none"));
            } else {
                Analytics.onEvent(getActivity(), "input_suggest_click", new StrPair("college_name", college.collegeName), new StrPair("status", "inputing"));
            }
            // The progress dialog names the chosen college. It stays up until one of the callbacks
            // below dismisses it.
            showProgress(null, ResUtil.getString(R.string.click_suggest_college__notify, college.collegeName));
            if (cm) {
                // With cm set, the profile update is sent for the college at once, with no match
                // request first.
                new UserApi().profile(college.collegeId, 0, -1, false, new BaseBrinetoListener() {

                    @Override
                    public void onError(Request<BrinetoResponse> request, DescribableException error) {
                        super.onError(request, error);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onRequestFailed(Request<BrinetoResponse> request,
                            BrinetoResponse data) {
                        super.onRequestFailed(request, data);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request,
                            BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        dismissProgressDialog();
                        // The user status is read from the reply's "status" field, and a missing
                        // field counts as 0.
                        int status = GsonHelper.getInt(data.data.getAsJsonObject(), "status", 0);
                        UserUtil.saveUserStatus(status);
                        // The handler message is sent only when both App.get() and its handler are
                        // non-null, so a missing handler just skips the notice.
                        if (App.get() != null && App.get().getmHandler(0) != null) {
                            App.get().getmHandler(0).sendEmptyMessage(7);
                        }
                        // 这里状态变了就重置一把
                        if (status == UserUtil.UNAPPROVED || status == UserUtil.APPROVED_OR_LOCATION_SUCCEED) {
                            Pref.get("my_count_setting").put(UserUtil.getUserPhone(), false);
                        }
                        // RESULT_OK is delivered only after the user presses the dialog's positive
                        // button.
                        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                finish(Activity.RESULT_OK);
                            }
                        };
                        DialogUtils.showSingleConfirm(
                                getActivity(),
                                "注册成功",
                                ResUtil.getString(R.string.verify_succeed_notify,
                                        college.collegeName), callback);
                    }
                });
            } else {
                // Without cm, the college is first checked with match. The reply's boolean decides
                // whether the profile update or the manual verification request follows.
                collegeapi.match(college.collegeId, new BaseBrinetoListener() {

                    @Override
                    public void onError(Request<BrinetoResponse> request, DescribableException error) {
                        super.onError(request, error);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onRequestFailed(Request<BrinetoResponse> request,
                            BrinetoResponse data) {
                        super.onRequestFailed(request, data);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request,
                            BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        // The progress dialog is dismissed before the follow-up request. Neither
                        // follow-up request shows progress again.
                        dismissProgressDialog();
                        // 先matchupate，然后request
                        if (GsonHelper.getBoolean(data.data.getAsJsonObject(), "status", false)) {
                            // 验证通过
                            Analytics.onEvent(getActivity(), "input_submit", new StrPair("status", "match"));
                            // This profile request overrides only the success callback, so its
                            // failure gives the user no feedback.
                            new UserApi().profile(college.collegeId, 0, -1, false, new BaseBrinetoListener() {

                                @Override
                                public void onRequestSucceed(Request<BrinetoResponse> request,
                                        BrinetoResponse data) {
                                    super.onRequestSucceed(request, data);
                                    Analytics.onEvent(getActivity(), "input_submit_success", new StrPair("status", "match"));
                                    int status = GsonHelper.getInt(data.data.getAsJsonObject(), "status", 0);
                                    // The profile helper is initialised before the new status is
                                    // saved. The cm path does not do this step.
                                    ProfileHelper.init();
                                    UserUtil.saveUserStatus(status);
                                    if (App.get() != null
                                            && App.get().getmHandler(0) != null) {
                                        App.get().getmHandler(0).sendEmptyMessage(7);
                                    }
                                    // 这里状态变了就重置一把
                                    if (status == UserUtil.UNAPPROVED
                                            || status == UserUtil.APPROVED_OR_LOCATION_SUCCEED) {
                                        Pref.get("my_count_setting").put(UserUtil.getUserPhone(),
                                                false);
                                    }
                                    DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                                        @Override
                                        public void onPositive(DialogInterface dialog) {
                                            super.onPositive(dialog);
                                            Analytics.onEvent(getActivity(), "input_submit_confirm", new StrPair("status", "match"));
                                            finish(Activity.RESULT_OK);
                                        }
                                    };
                                    DialogUtils.showSingleConfirm(
                                            getActivity(),
                                            "注册成功",
                                            ResUtil.getString(R.string.verify_succeed_notify,
                                                    college.collegeName), callback);
                                }
                            });
                        } else {
                            // 验证失败需要用户继续上传照片进行验证用户信息
                            Analytics.onEvent(getActivity(), "input_submit", new StrPair("status", "mismatch"));
                            // On mismatch, the college name is sent for verification, with the
                            // other arguments empty or zero, as in the typed-name case above.
                            new InfoApi().verifyUser("", 0, college.collegeName, "",
                                    new BaseBrinetoListener() {

                                        @Override
                                        public void onRequestSucceed(
                                                Request<BrinetoResponse> request, BrinetoResponse data) {
                                            super.onRequestSucceed(request, data);
                                            // The cached profile is cleared once the verification
                                            // request succeeds, before either dialog is shown.
                                            ProfileHelper.clear();
                                            Analytics.onEvent(getActivity(), "input_submit_success", new StrPair("status", "mismatch"));
                                            // A registering user gets RESULT_OK after the confirm.
                                            // Otherwise, the screen closes with plain finish() and
                                            // no result.
                                            if (isRegister) {
                                                DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                                                    @Override
                                                    public void onPositive(DialogInterface dialog) {
                                                        super.onPositive(dialog);
                                                        finish(Activity.RESULT_OK);
                                                    }
                                                };
                                                DialogUtils.showSingleConfirm(getActivity(),
                                                        "提交成功",
                                                        "小秘书会尽快对你的信息进行审核，先逛逛吧，还可上传一张可证明学生身份的照片进行验证", callback);
                                            } else {
                                                DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                                                    @Override
                                                    public void onPositive(DialogInterface dialog) {
                                                        super.onPositive(dialog);
                                                        Analytics.onEvent(getActivity(), "input_submit_confirm", new StrPair("status", "mismatch"));
                                                        finish();
                                                    }
                                                };
                                                // The message falls back to the generic wording "该校"
                                                // when the college has no name.
                                                DialogUtils.showSingleConfirm(
                                                        getActivity(),
                                                        "验证未通过",
                                                        "根据地理位置定位，你不在"
                                                                + (college.collegeName == null ? "该校"
                                                                        : college.collegeName)
                                                                + "内，请上传照片进行验证", callback);
                                            }
                                        }
                                    });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the view with id left is handled here; every other id goes to the base class.
        switch (v.getId()) {
            case R.id.left:
                onBackPressed();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Returns true so the activity treats the back press as consumed. RESULT_FIRST_USER lets the
     * caller tell backing out apart from the OK and CANCELED outcomes above.
     */
    @Override
    public boolean onBackPressed() {
        ViewUtil.hideKeyboard(collegeName);
        finish(Activity.RESULT_FIRST_USER);
        return true;
    }

}
