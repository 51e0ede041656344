/*
 * Links the signed-in user to a college, found from the device location or entered by hand.
 * BaiduLocateHelper is given this activity as its LocateListener. onLocate asks CollegeApi.nearby
 * for colleges and caches the position, and the shared listener shows one of three panels by
 * result count. Picking a college updates the profile. Manual entry goes through SuggestCollege
 * (request 119) or the student ID upload (request 118), and onActivityResult routes their results.
 * A separate location client only moves the map's my-location marker, and the successful paths end
 * in launchMain.
 */
package com.brineto.gossip.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ZoomControls;

import com.android.volley.Request;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.LocalCollegeAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.fragment.SuggestCollege;
import com.brineto.gossip.fragment.UploadStudentIDCard;
import com.brineto.gossip.helper.BaiduLocateHelper;
import com.brineto.gossip.helper.CollegeHelper;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.ProfileHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.CollegeApi;
import com.brineto.gossip.netapi.InfoApi;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.DisplayUtil;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class VerificationCollege extends BaseActivity implements View.OnClickListener, BaiduLocateHelper.LocateListener {
    /**
     * True until the map's first location fix arrives; only that fix recenters the map.
     */
    private boolean isFirstLoc = true;
    /**
     * Read from the launching intent and passed on to SuggestCollege and UploadStudentIDCard as
     * their isRegister argument.
     */
    private boolean isRegister;
    /**
     * Set when the manual form is opened from a SuggestCollege cancel that carries data; while it
     * is true, back reopens SuggestCollege instead of leaving.
     */
    private boolean backToSuggest;
    /**
     * True only while the manual college-name field holds text. It decides whether back asks for
     * confirmation and whether submit sends the form. Each result panel and each fresh form clears
     * it.
     */
    private boolean userInput;
    private LocationClient mLocClient;
    private EditText collegeEditor;
    private EditText collegeCampus;
    /**
     * Preference store "user_locate" holding the last reported area name, longitude, latitude and
     * deviation as strings, reused to repeat the nearby query.
     */
    private Pref userLocate;
    private CollegeApi collegeapi;
    private MapView mMapView;
    private BaiduMap mBaiduMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and lets the layout resize when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        BaiduLocateHelper.initForCommonParamters();
        App.get().activities.add(this);
        setContentView(R.layout.verification_college);
        final View parent = findViewById(R.id.container);
        collegeapi = new CollegeApi();
        isRegister = getIntent().getBooleanExtra("isRegister", false);
        initMap();
        // Assigned before BaiduLocateHelper.setup, because onLocate writes the position into this
        // store.
        userLocate = Pref.get("user_locate");
        BaiduLocateHelper.setup(this);
        ViewUtil.setChildOnClickListener(parent, new int[]{
                R.id.fill_college_self,
                R.id.input_college_info,
                R.id.fill_college_self_many,
                R.id.other_method
        }, this);
        setCustomActionBarText(ResUtil.getString(R.string.verification_college), R.drawable.back, 0);

        // A positive type extra (ResetPassword passes 1) is logged as the register-and-login
        // referrer; any other value, including a missing extra, is logged as the profile referrer.
        if (getIntent().getIntExtra("type", 0) > 0) {
            Analytics.onEvent(this, "check_page_referrer", new StrPair("page", "register_and_login"));
        } else {
            Analytics.onEvent(this, "check_page_referrer", new StrPair("page", "profile"));

        }
    }


    private void initMap(){
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Starts at zoom level 16; rotation and overlook gestures are then turned off so the map
        // stays flat.
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(16));
        UiSettings mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setOverlookingGesturesEnabled(false);
        // The map view's third child is taken as its zoom control widget and hidden.
        ZoomControls zoomControls = (ZoomControls) mMapView.getChildAt(2);
        zoomControls.hide();
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        LocationListenner myListener = new LocationListenner();
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a fix every 1000 ms, so LocationListenner keeps updating the marker while the
        // client runs; onDestroy stops it.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * Shared callback for the nearby queries from onLocate, onLocateFailed and the retry in
     * onActivityResult. A failed response and a request error are both handled as an empty list,
     * so the no-college panel is shown.
     */
    BaseBrinetoListener listener = new BaseBrinetoListener() {
        @Override
        public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
            super.onRequestSucceed(request, data);
            // Parses the response data as a list of College and logs its size as result_num before
            // the panels are switched.
            List<CollegeHelper.College> nearbyColleges = GsonHelper.parseList(data.data, new TypeToken<List<CollegeHelper.College>>() {
            }.getType());
            Analytics.onEvent(VerificationCollege.this, "result_num", new StrPair("count", String.valueOf(nearbyColleges.size())));
            handleCollege(nearbyColleges);
        }
        @Override
        public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
            super.onRequestFailed(request, data);
            handleCollege(new ArrayList<CollegeHelper.College>());
            Analytics.onEvent(VerificationCollege.this, "check_college_state", new StrPair("state", "null"));

        }
        @Override
        public void onError(Request<BrinetoResponse> request, DescribableException error) {
            super.onError(request, error);
            handleCollege(new ArrayList<CollegeHelper.College>());
            Analytics.onEvent(VerificationCollege.this, "check_college_state", new StrPair("state", "null"));
        }

    };



    /**
     * Hides the initial empty page, the manual form and the other two result panels, then shows
     * one: no_college for 0 results, one_college for 1, and many_college for 2 or more.
     */
    private void handleCollege(List<CollegeHelper.College> nearbyColleges) {
        switch (nearbyColleges.size()) {
            case 0:
                ViewUtil.goneView(findViewById(R.id.empty_page), false);
                ViewUtil.goneView(findViewById(R.id.upload_location), false);
                ViewUtil.goneView(findViewById(R.id.many_college), false);
                ViewUtil.goneView(findViewById(R.id.one_college), false);
                ViewUtil.showView(findViewById(R.id.no_college), false);
                break;
            case 1:
                ViewUtil.goneView(findViewById(R.id.empty_page), false);
                ViewUtil.goneView(findViewById(R.id.upload_location), false);
                ViewUtil.goneView(findViewById(R.id.no_college), false);
                ViewUtil.goneView(findViewById(R.id.many_college), false);
                ViewUtil.showView(findViewById(R.id.one_college), false);
                showOnlyOneCollege(nearbyColleges);
                break;
            default:
                ViewUtil.goneView(findViewById(R.id.empty_page), false);
                ViewUtil.goneView(findViewById(R.id.upload_location), false);
                ViewUtil.goneView(findViewById(R.id.no_college), false);
                ViewUtil.goneView(findViewById(R.id.one_college), false);
                ViewUtil.showView(findViewById(R.id.many_college), false);
                showManyCollege(nearbyColleges);
        }
    }

    private void showManyCollege(final List<CollegeHelper.College> colleges) {
        // Clears userInput because the manual form is no longer shown, so back leaves without
        // asking.
        userInput = false;
        ListView collegeListView = (ListView) findViewById(R.id.college_list_view);
        LocalCollegeAdapter adapter = new LocalCollegeAdapter(this);
        adapter.updateList(colleges);
        ViewGroup.LayoutParams params = collegeListView.getLayoutParams();
        // With more than three colleges the list is capped at 140dp plus 2px and scrolls; with 5
        // colleges it stays that height, with 2 it wraps its content.
        if (colleges.size() > 3) {
            params.height = DisplayUtil.dip2px(this, 140) + 2;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        collegeListView.setLayoutParams(params);
        collegeListView.setAdapter(adapter);
        // A tap sends the tapped college straight to updateUserProfile, with no confirmation
        // first.
        collegeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CollegeHelper.College college = (CollegeHelper.College) parent.getItemAtPosition(position);
                Analytics.onEvent(VerificationCollege.this, "choose_college");
                updateUserProfile(college.collegeId, college.collegeName);

            }
        });
    }


    /**
     * Needs at least one college in the list; handleCollege calls this only when the list size is
     * 1. The button shows that college's name and submits it when tapped.
     */
    private void showOnlyOneCollege(final List<CollegeHelper.College> colleges) {
        userInput = false;
        Button collegeName = (Button) findViewById(R.id.college_name);
        collegeName.setText(colleges.get(0).collegeName);
        collegeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserProfile(colleges.get(0).collegeId, colleges.get(0).collegeName);
            }
        });

    }

    private void updateUserProfile(final long collegeId, final String collegeName) {

        new UserApi().profile(collegeId, 0, -1, false, new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                // Status is read from the response object with a default of 0 and stored before
                // the application handler is messaged.
                final int status = GsonHelper.getInt(data.data.getAsJsonObject(), "status", 0);
                ProfileHelper.init();
                UserUtil.saveUserStatus(status);
                // The null checks skip the message when the application or its handler 0 is not
                // available.
                if (App.get() != null && App.get().getmHandler(0) != null) {
                    App.get().getmHandler(0).sendEmptyMessage(7);
                }
                // For these two statuses the flag stored under the user's phone in
                // "my_count_setting" is set to false.
                if (status == UserUtil.UNAPPROVED || status == UserUtil.APPROVED_OR_LOCATION_SUCCEED) {
                    Pref.get("my_count_setting").put(UserUtil.getUserPhone(), false);
                }
                Analytics.onEvent(VerificationCollege.this, "check_submit_success");
                final DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        super.onPositive(dialog);
                        Analytics.onEvent(VerificationCollege.this, "check_submit_confirm");
                        launchMain();
                    }
                };
                // The dialog is skipped when the activity is already finishing, because the
                // response can arrive after the user has left.
                if (!isFinishing()) {
                    DialogUtils.showSingleConfirm(VerificationCollege.this,
                            "注册成功", ResUtil.getString(R.string.verify_succeed_notify,collegeName) ,
                            callback);
                }

            }
        });

    }

    /**
     * Switches to the manual entry form. It hides the result panels, shows upload_location, and
     * gives the action bar a submit button on the right, which onClick handles. A non-empty cName
     * fills the name field with the cursor placed at its end.
     */
    private void uploadLocation(String cName) {
        userInput = false;
        ViewUtil.goneView(findViewById(R.id.many_college), false);
        ViewUtil.goneView(findViewById(R.id.one_college), false);
        ViewUtil.goneView(findViewById(R.id.empty_page), false);
        ViewUtil.goneView(findViewById(R.id.no_college), false);
        ViewUtil.showView(findViewById(R.id.upload_location), false);


        collegeEditor = (EditText) findViewById(R.id.input_college_name);
        collegeEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text in the name field enables submit and the back confirmation; emptying
                // the field turns both off.
                userInput = !(TextUtils.isEmpty(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View uploadLayout = findViewById(R.id.upload_location);
        // Tapping the form background closes the keyboard of the name field.
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.hideKeyboard(collegeEditor);
            }
        });

        collegeCampus = (EditText) findViewById(R.id.college_campus);
        if (!TextUtils.isEmpty(cName)) {
            collegeEditor.setText(cName);
            collegeEditor.setSelection(cName.length());
        }


        setCustomActionBarText(ResUtil.getString(R.string.fill_college), R.drawable.back, R.string.submit);
    }

    /**
     * Receives the response to the manual verifyUser submission, which passes this activity as
     * listener. It logs the result as under review, and confirming the dialog opens the main
     * screen.
     */
    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        Analytics.onEvent(VerificationCollege.this, "input_submit_success", new StrPair("status", "inreview"));
        final DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                Analytics.onEvent(VerificationCollege.this, "input_submit_confirm", new StrPair("status", "inreview"));
                launchMain();
            }
        };
        DialogUtils.showSingleConfirm(this, "提交成功", ResUtil.getString(R.string.college_and_campus_notify), callback);

    }


    @Override
    public void onLocate(double latitude, double longitude, String name, float dev) {
        // Sends the nearby query first, then caches the position as strings in user_locate so that
        // onActivityResult can repeat the same query without a new fix.
        collegeapi.nearby(name, String.valueOf(longitude), String.valueOf(latitude), String.valueOf(dev), listener);
        userLocate.put("areaName", name);
        userLocate.put("lon", String.valueOf(longitude));
        userLocate.put("lat", String.valueOf(latitude));
        userLocate.put("dev", String.valueOf(dev));

    }

    @Override
    public void onLocateFailed(int code, String message) {
        L.i(code,message);
        // Without a position the nearby query still runs, with a null area and empty coordinates,
        // so the panels are filled from whatever the server returns.
        collegeapi.nearby(null, "", "", "", listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left action bar button goes back; when the name field holds text it first asks
            // the user to confirm.
            case R.id.left:
                if (userInput) {
                    DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                        @Override
                        public void onPositive(DialogInterface dialog) {
                            super.onPositive(dialog);
                            onBackPressed();
                        }
                    };
                    DialogUtils.showConfirm(this, ResUtil.getString(R.string.close), ResUtil.getString(R.string.verify_close_sure), callback);
                } else {
                    onBackPressed();
                }
                break;
            case R.id.right:
                // Submits the typed name and campus only when the name is non-empty; the campus
                // may be empty, and the response arrives in onRequestSucceed.
                if (userInput) {
                    Analytics.onEvent(VerificationCollege.this, "input_fillout_college", new StrPair("college_name", collegeEditor.getText().toString()));
                    Analytics.onEvent(VerificationCollege.this, "input_fillout_district", new StrPair("district_name", collegeCampus.getText().toString()));
                    Analytics.onEvent(VerificationCollege.this, "input_submit",new StrPair("status", "inreview"));

                    new InfoApi().verifyUser("", 0L, collegeEditor.getText().toString(), collegeCampus.getText().toString(), VerificationCollege.this);
                } else {
                    ToastUtil.toastError(this, R.string.empty_college_name);
                }

                break;
            // The three manual-entry buttons all open SuggestCollege and differ only in the
            // result_num they log: 1, n or 0.
            case R.id.fill_college_self:
                Analytics.onEvent(VerificationCollege.this, "input_college_click", new StrPair("result_num", String.valueOf(1)));
                inputCollege();
                break;
            case R.id.fill_college_self_many:
                Analytics.onEvent(VerificationCollege.this, "input_college_click", new StrPair("result_num", "n"));
                inputCollege();
                break;
            case R.id.input_college_info:
                Analytics.onEvent(VerificationCollege.this, "input_college_click", new StrPair("result_num", String.valueOf(0)));
                inputCollege();
                break;
            // Opens the student ID upload under request code 118; a SuggestCollege cancel without
            // data repeats the same launch.
            case R.id.other_method:
                Analytics.onEvent(this, "other_method");
                Bundle args = new Bundle();
                args.putBoolean("isRegister", isRegister);
                startActivityForResult(ReusingActivityHelper.builder(this).setFragment(UploadStudentIDCard.class, args).build(), 118);
                break;

            default:
                super.onClick(v);
        }
    }


    /**
     * Clears backToSuggest before reopening suggestions, so a back press does not loop into
     * SuggestCollege again; request code 119 routes its result to onActivityResult.
     */
    private void inputCollege() {
        backToSuggest = false;
        Bundle args = new Bundle();
        args.putBoolean("isRegister", isRegister);
        startActivityForResult(ReusingActivityHelper.builder(this).setFragment(SuggestCollege.class, args).build(), 119);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests 118 and 119 are handled here without calling super; all other codes go to the
        // base class. For 118 only RESULT_OK acts, and a cancel leaves the screen as it was.
        switch (requestCode) {
            case 118:
                if (resultCode == RESULT_OK) {
                    launchMain();
                }
                break;
            case 119:
                switch (resultCode) {
                    case RESULT_OK:
                        launchMain();
                        break;
                    case RESULT_CANCELED:
                        // a returned college name means the user wants to enter it manually
                        if(data!=null)
                        {
                            // Set before the form opens, so back from the form returns to
                            // SuggestCollege.
                            backToSuggest = true;
                            uploadLocation(data.getStringExtra("cName"));
                        }
                        else
                        {
                            // A cancel without data goes on to the student ID upload and is logged
                            // as the same other_method event as the button.
                            Analytics.onEvent(this, "other_method");
                            Bundle args = new Bundle();
                            args.putBoolean("isRegister", isRegister);
                            startActivityForResult(ReusingActivityHelper.builder(this).setFragment(UploadStudentIDCard.class, args).build(), 118);
                        }
                        break;
                    default:
                        // Any other result code restores the original title and repeats the nearby
                        // query from the cached user_locate values, or with empty strings when
                        // nothing was cached.
                        setCustomActionBarText(ResUtil.getString(R.string.verification_college), R.drawable.back, 0);
                        collegeapi.nearby(userLocate.getString("areaName", ""), userLocate.getString("lon", ""),
                                userLocate.getString("lat", ""), userLocate.getString("dev", ""), listener);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Finishes after starting MainActivity, so this screen does not stay on the back stack behind
     * it.
     */
    private void launchMain() {
        startActivity(new Intent(VerificationCollege.this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the manual form was reached from SuggestCollege, back reopens the suggestions
        // instead of closing the activity.
        if (backToSuggest) {
            inputCollege();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 定位SDK监听函数
     */
    private class LocationListenner implements BDLocationListener {

        /**
         * Runs for each fix from the client started in initMap, about once a second. Each fix
         * updates the my-location marker, using its radius as the accuracy. Only the first fix,
         * guarded by isFirstLoc, animates the map to center on it.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored, and so is any fix that arrives when there is no map view.
            if (location == null || mMapView == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and turns off the my-location layer before destroying the map
        // view, so no fix reaches a destroyed map.
        dismissProgressDialog();
        mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        super.onDestroy();

    }


    @Override
    protected void onPause() {
        // The map view and analytics follow the activity lifecycle: they pause before the base
        // class pauses and resume before it resumes.
        mMapView.onPause();
        Analytics.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        Analytics.onResume(this);
        super.onResume();
    }
}
