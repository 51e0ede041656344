/*
 * Shows a paged feed of posts for one tag, lets the user open, share or report it, and lets them
 * publish into it. The "type" argument picks the kind of tag, and for the school kind "isSex"
 * further changes the popup and the texts used. onCreateView reads the arguments, builds the list
 * and adapter, and starts a refresh; feed pages come back through the two loadData overloads.
 * After a page loads while popupWindow is still null, initTagInfo fetches the tag's details and
 * builds the title popup, which is either a department chooser that rewrites tId and reloads, or a
 * share and info panel. Publishing runs through a second popup whose choices start screens that
 * chain back through onActivityResult under request codes 105, 106, 107 and 109.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.DepartmentAdapter;
import com.brineto.gossip.adapter.FeedsAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.helper.ShareHelper;
import com.brineto.gossip.model.Department;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.netapi.CollegeApi;
import com.brineto.gossip.netapi.TagApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.FileUtil;
import com.brineto.gossip.utils.PackageUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ScreenShotUtils;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.listvews.CustomListView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.List;

/**
 *
 * 3 地点=place
 */
public class TagDetail extends BaseFeedsFragment {

    /**
     * Serves the feed pages, the tag info request and the report request; loadData recreates it if
     * it is null.
     */
    private TagApi api;
    /**
     * Used only to fetch the department list for the school chooser.
     */
    private CollegeApi collegeApi;
    /**
     * Id of the tag being shown. The department chooser overwrites it before reloading, and the
     * share buttons use it to name the screenshot file, as tId + ".png".
     */
    private long tId;
    private int type;// 组织为0，好友圈为1，话题为2
    /**
     * Camera output target. It gets a fixed name under the external cache dir, so each capture
     * overwrites the last one, and it must exist before result 106 is accepted.
     */
    private File takePhotoFile;// 拍照存储的文件
    /**
     * Publish-method popup, built once in onCreateView by initCreateNewPopupWindow and shown from
     * the right action-bar button.
     */
    private PopupWindow pCreateNewWindow;
    private LayoutInflater mLayoutInflater;
    /**
     * Title popup; it stays null until the tag info or the department list arrives. Its null check
     * in loadData decides whether the info request is sent again, and both hide methods dismiss
     * this same window.
     */
    private PopupWindow popupWindow;
    /**
     * Set when the info request succeeds; the department chooser reads its name to rebuild the
     * title.
     */
    private TagInfo tagInfo;
    /**
     * Title passed in by the caller. When present it takes priority over the tag name from the
     * server, and topic posts also send it as the tag name.
     */
    private String content;
    private View actionBar;
    /**
     * Passed unchanged to the info and school feed requests.
     */
    private String other;
    /**
     * Title arrow from the action bar, looked up again on every setCustomActionBar call with a
     * non-empty title; it flips up when the popup opens and down on any touch inside it.
     */
    private ImageView arrow;
    /**
     * For the school type it swaps the department chooser for the info panel, and it makes the
     * panel and shares use the sub* fields of TagInfo.
     */
    private boolean isSex;
    /**
     * Share service for the two Weixin buttons, given its handlers by configPlatforms in
     * onCreateView.
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Without arguments tId and type stay 0 and content stays null. The inflater is kept because
     * the popups are inflated later, from network callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            tId = getArguments().getLong("tagId");
            type = getArguments().getInt("type");
            other = getArguments().getString("other");
            content = getArguments().getString("content");
            isSex = getArguments().getBoolean("isSex");
        }
        parent = inflater.inflate(R.layout.fragment_tag, container, false);
        actionBar = parent.findViewById(R.id.actionbar);
        // A passed-in title is shown right away; otherwise a generic string is used until
        // initTagInfo can replace it with the tag name.
        if (content != null) {
            setCustomActionBar(content, R.drawable.back, R.drawable.bg_send);
        } else {
            setCustomActionBar(ResUtil.getString(R.string.tag_detail), R.drawable.back, R.drawable.bg_send);
        }
        mLayoutInflater = inflater;
        api = new TagApi();
        collegeApi = new CollegeApi();
        customListView = (CustomListView) parent.findViewById(R.id.list_view);
        customListView.setOnRefreshListener(this);
        customListView.setOnLoadListener(this);
        customListView.setOnItemClickListener(this);
        // School feeds get the adapter variant with a college header, which initTagInfo fills
        // later through setCollegeHeader.
        if (type == NewsHelper.SCHOOL) {
            adapter = new FeedsAdapter(this, inflater, FeedsAdapter.HEADER_TYPE_COLLEGE);
        } else {
            adapter = new FeedsAdapter(this, inflater);
        }
        customListView.setAdapter(adapter);
        // The loading view is shown before the first request, so the callbacks can swap it for the
        // list, the empty text or the failed view.
        showLoading();
        onRefresh();

        // The share handlers are registered here, before any share button can be pressed.
        configPlatforms();

        // Must be set before the publish popup is built, because its camera option hands this file
        // to the camera app.
        takePhotoFile = new File(App.get().getExternalCacheDir(), "take_photo_image.jpg");
        initCreateNewPopupWindow();
        return parent;
    }

    /**
     * Requests pages of 20 and turns the reply into list updates. The refresh flag picks between
     * replacing the list and appending to it.
     */
    @Override
    protected void loadData(long nid, long t, long time, int page, boolean refresh) {
        int len = 20;
        loadData(nid, t, len, time, page, new BaseBrinetoListener(this) {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                if (parent != null && data != null) {
                    // currentPage only moves forward on a non-null reply, so a failed request
                    // leaves the page number where it was.
                    currentPage++;
                    // The reply is expected to be an object holding a "news" array and an "isEnd"
                    // boolean.
                    JsonArray newsJson = data.data.getAsJsonObject().getAsJsonArray("news").getAsJsonArray();
                    boolean isEnd = data.data.getAsJsonObject().get("isEnd").getAsBoolean();
                    List<News> news = GsonHelper.fromJson(newsJson, new TypeToken<List<News>>() {
                    }.getType());
                    if (news == null) {
                        L.e("news is null");
                    } else {
                        if (customListView == null) {
                            customListView = (CustomListView) parent.findViewById(R.id.list_view);
                        }
                        // When isEnd is true, load-more is switched off so the list stops asking
                        // for more pages.
                        customListView.setCanLoadMore(!isEnd);
                        // A refresh replaces the whole list and ends the pull spinner. A load-more
                        // appends and ends the footer spinner. Ending the wrong one would leave
                        // the other spinning.
                        if (refresh) {
                            adapter.updateList(news);
                            customListView.onRefreshComplete();
                        } else {
                            adapter.addList(news, customListView);
                            customListView.onLoadMoreComplete();
                        }

                        // The empty text appears only when the adapter has no rows after the
                        // update, so an empty load-more page keeps the list already shown.
                        if (adapter.getCount() > 0) {
                            showListView();
                            noInit = true;
                        } else {
                            showEmpty(ResUtil.getString(R.string.empty_text));
                        }
                        // Tag info is requested after the first page that parses. For the school
                        // chooser the popup only exists once the department list has arrived, so
                        // until then each later page sends the info request again.
                        if (popupWindow == null) {
                            initTagInfo();
                        }
                    }
                }
            }

            // Ends whichever spinner this request started. The failed view replaces the screen
            // only when nothing is listed yet, so rows already shown stay visible.
            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                if (refresh) {
                    customListView.onRefreshComplete();
                } else {
                    customListView.onLoadMoreComplete();
                }
                if (adapter == null || adapter.getCount() == 0) {
                    showLoadFailed();
                }
            }

            // A transport error is handled the same way as a failed reply.
            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException error) {
                super.onError(request, error);
                if (refresh) {
                    customListView.onRefreshComplete();
                } else {
                    customListView.onLoadMoreComplete();
                }
                if (adapter == null || adapter.getCount() == 0) {
                    showLoadFailed();
                }
            }
        });
    }

    /**
     * Parses the tag info and builds the title popup from it. School tags get the department
     * chooser unless isSex is set; they also get the college header either way. Every other type
     * gets the info and share panel. A failed reply builds no popup, so a later page load asks
     * again.
     */
    private void initTagInfo() {
        api.info(tId, type, other, new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                tagInfo = GsonHelper.fromJson(data.data, TagInfo.class);
                switch (type) {
                    case NewsHelper.SCHOOL:
                        if (isSex) {
                            initTopicPopView(tagInfo);
                        }else {
                            initCollegePopView();
                        }
                        adapter.setCollegeHeader(tagInfo);
                        break;
                    default:
                        initTopicPopView(tagInfo);
                        break;
                }
                // The server's tag name becomes the title only when the caller gave no title of
                // its own.
                if (content == null && tagInfo != null && tagInfo.getTn() != null) {
                    setCustomActionBar(tagInfo.getTn(), R.drawable.back, R.drawable.bg_send);
                }
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                ToastUtil.toastError(TagDetail.this, R.string.tag_not_exist);
            }
        });
    }

    /**
     * Ids above 1000000 are reduced by integer division before the department lookup, for example
     * 1234567 / 1000 = 1234; ids at or below 1000000 are used as they are.
     */
    private void initCollegePopView() {
        if (tId > 1000000) {
            initDepartments(tId / 1000);
        } else {
            initDepartments(tId);
        }
    }

    /**
     * When the department list arrives, it builds a dropdown popup whose rows change the feed in
     * place.
     */
    private void initDepartments(long id) {
        collegeApi.department(id, new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                List<Department> departments = GsonHelper.fromJson(data.data, new TypeToken<List<Department>>() {
                }.getType());
                View popupView = mLayoutInflater.inflate(R.layout.popupwindow_department, null);
                // Full width, with a height that wraps the list. onClick shows it as a dropdown
                // under the action bar.
                popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A non-null background is what lets outside touches and the back key dismiss the
                // popup.
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setFocusable(true);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                // Any touch flips the arrow back down. Returning false lets the popup still handle
                // the touch, including dismissing it.
                popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        arrow.setBackgroundResource(R.drawable.icon_arrows_down);
                        return false;
                    }
                });
                ListView departmentListview = (ListView) popupView.findViewById(R.id.department_listview);
                DepartmentAdapter departmentAdapter = new DepartmentAdapter(mLayoutInflater, departments);
                departmentListview.setAdapter(departmentAdapter);
                departmentListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Row 0 returns to the whole tag. For example, a tId of 1234567 becomes
                        // 1234 again; a tId at or below 1000000 is kept. The title goes back to
                        // the tag name and the feed reloads.
                        if (position == 0) {
                            if (tId > 1000000) {
                                tId = tId / 1000;
                            }
                            setCustomActionBar(tagInfo.getTn(), R.drawable.back, R.drawable.bg_send);
                            onRefresh();
                        } else {
                            // Other rows switch the feed to the chosen department's id, show
                            // "tag•department" as the title, and reload from the first page.
                            Department d = (Department) parent.getItemAtPosition(position);
                            tId = d.getDepartmentId();
                            setCustomActionBar(tagInfo.getTn() + "•" + d.getDepartmentName(), R.drawable.back, R.drawable.bg_send);
                            onRefresh();
                        }
                        hiddenPopWindow();
                    }
                });
            }
        });
    }

    /**
     * Assumes popupWindow has already been built.
     */
    public void hiddenPopWindow() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * An empty or null title leaves the action bar untouched, including the arrow reference. A
     * rightRes of 0 clears the right image instead of setting one.
     */
    protected void setCustomActionBar(String title, int leftRes, int rightRes) {
        if (!TextUtils.isEmpty(title)) {
            buildActionBar(parent, title, leftRes);
            ImageView right = (ImageView) parent.findViewById(R.id.right);
            arrow = (ImageView) parent.findViewById(R.id.title_arrow);
            if (rightRes != 0) {
                right.setImageResource(rightRes);
            } else {
                right.setImageBitmap(null);
            }
        }
    }


    /**
     * Builds a full-screen panel showing the tag's avatar, name, intro and, for friend circles, a
     * count, with four share buttons and a report link. isSex switches every text and image to the
     * sub* fields.
     */
    private void initTopicPopView(final TagInfo info) {
        View popupView = mLayoutInflater.inflate(R.layout.pop_tag_info, null);
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                arrow.setBackgroundResource(R.drawable.icon_arrows_down);
                return false;
            }
        });
        // Tapping the blank area dismisses the panel. The empty listener below swallows clicks on
        // the share area so they do nothing.
        popupView.findViewById(R.id.null_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        popupView.findViewById(R.id.share_layout_no_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ImageButton weiboButton = (ImageButton) popupView.findViewById(R.id.ib_share_weibo);
        ImageButton weixinButton = (ImageButton) popupView.findViewById(R.id.ib_share_weixin);
        ImageButton weixinCircleButton = (ImageButton) popupView.findViewById(R.id.ib_share_weixincircle);
        ImageButton sms = (ImageButton) popupView.findViewById(R.id.ib_share_sms);
        ImageView avatar = (ImageView) popupView.findViewById(R.id.avatar);
        TextView tagName = (TextView) popupView.findViewById(R.id.tag_name);
        TextView tagIntro = (TextView) popupView.findViewById(R.id.tag_intro);
        TextView followCount = (TextView) popupView.findViewById(R.id.count);
        TextView report = (TextView) popupView.findViewById(R.id.report);
        // The report link is shown only for topics.
        if (type != NewsHelper.TOPIC) {
            ViewUtil.goneView(report, false);
        }
        // Each field is filled only when its value is non-empty; otherwise the layout's own
        // default stays.
        if (isSex) {
            if (!TextUtils.isEmpty(info.getSubImg())) {
                // The cached avatar expires 2592000000 ms, which is 30 days, after the moment the
                // panel is built.
                ViewUtil.requestCacheImageWithExpiration(avatar, info.getSubImg(), R.drawable.default_topic_avatar, null, System
                        .currentTimeMillis() + 2592000000L);
            }
            if (!TextUtils.isEmpty(info.getSubIntro())) {
                // Text is turned into a spannable by FaceConversionUtil, with the same 18 passed
                // for every field.
                SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(
                        App.get(), info.getSubIntro(), 18);
                tagIntro.setText(spannableString);
            }
            if (!TextUtils.isEmpty(info.getSubTn())) {
                SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(
                        App.get(), info.getSubTn(), 18);
                tagName.setText(spannableString);
            }
        } else {
            if (!TextUtils.isEmpty(info.getAvatar())) {
                ViewUtil.requestCacheImageWithExpiration(avatar, info.getAvatar(), R.drawable.default_topic_avatar, null, System
                        .currentTimeMillis() + 2592000000L);
            }
            if (!TextUtils.isEmpty(info.getIntro())) {
                SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(
                        App.get(), info.getIntro(), 18);
                tagIntro.setText(spannableString);
            }
            if (!TextUtils.isEmpty(info.getTn())) {
                SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(
                        App.get(), info.getTn(), 18);
                tagName.setText(spannableString);
            }
        }
        // The follower count is shown only for friend circles; other types hide it.
        if (type == NewsHelper.FRIEND) {
            followCount.setText(ResUtil.getString(R.string.friend_circle_count, info.getFc()));
        } else {
            followCount.setVisibility(View.GONE);
        }
        // This part of the panel is captured as the image for the weibo and Weixin shares.
        final View shareView = popupView.findViewById(R.id.share_view);

        // The report click goes to this fragment's onClick, which confirms before sending.
        report.setOnClickListener(this);
        // Logs the share, saves a screenshot of shareView as tId + ".png", and opens
        // EditShareContent with the intro, the image path and nid 0.
        weiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics label: school with isSex gives "sex"; school with tId above 1000000
                // gives "college", otherwise "school"; then friend gives "attribute", topic
                // "topic" and place "place". The other buttons and the title click use the same
                // mapping.
                switch (type) {
                    case NewsHelper.SCHOOL:
                        if (isSex) {
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "sex"),
                                    new StrPair("share_type", "weibo"));
                        } else {
                            if(tId > 1000000) {
                                Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "college"),
                                        new StrPair("share_type", "weibo"));
                            }else {
                                Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "school"),
                                        new StrPair("share_type", "weibo"));
                            }
                        }
                        break;
                    case NewsHelper.FRIEND:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "attribute"),
                                new StrPair("share_type", "weibo"));
                        break;
                    case NewsHelper.TOPIC:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "topic"),
                                new StrPair("share_type", "weibo"));
                        break;
                    case NewsHelper.PLACE:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "place"),
                                new StrPair("share_type", "weibo"));
                        break;
                }
                // The capture happens while the panel is still visible, and before it is
                // dismissed.
                Bitmap chooseBitmap = ScreenShotUtils.getBitmapFromView(shareView);
                String fileString = ScreenShotUtils.saveFile(getActivity(), chooseBitmap, tId + ".png");
                hiddenShareWindow();
                Bundle args = new Bundle();
                if (isSex) {
                    args.putString("content", info.getSubIntro());
                } else {
                    args.putString("content", info.getIntro());
                }
                args.putString("shareId", null);
                args.putLong("nid", 0);
                args.putString("img", fileString);
                args.putBoolean("type", true);
                getActivity().startActivity(ReusingActivityHelper.builder(TagDetail.this)
                        .setFragment(EditShareContent.class, args).build());
                hiddenShareWindow();
            }
        });

        // Does nothing but show a toast when the package checked here is not installed. Otherwise
        // it posts the screenshot, intro, share link and slogan title through mController.
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!PackageUtil.appInstalledOrNot("com.tencent.mm")) {
                    ToastUtil.toast(getActivity(), R.string.not_wechat);
                } else {
                    switch (type) {
                        case NewsHelper.SCHOOL:
                            if (isSex) {
                                Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "sex"),
                                        new StrPair("share_type", "weixin"));
                            } else {
                                if(tId > 1000000) {
                                    Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "college"),
                                            new StrPair("share_type", "weixin"));
                                }else {
                                    Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "school"),
                                            new StrPair("share_type", "weixin"));
                                }
                            }
                            break;
                        case NewsHelper.FRIEND:
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "attribute"),
                                    new StrPair("share_type", "weixin"));
                            break;
                        case NewsHelper.TOPIC:
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "topic"),
                                    new StrPair("share_type", "weixin"));
                            break;
                        case NewsHelper.PLACE:
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "place"),
                                    new StrPair("share_type", "weixin"));
                            break;
                    }
                    StringBuilder builder = new StringBuilder();
                    if (isSex) {
                        builder.append(info.getSubIntro());
                    } else {
                        builder.append(info.getIntro());
                    }
                    Bitmap chooseBitmap = ScreenShotUtils.getBitmapFromView(shareView);
                    String fileString = ScreenShotUtils.saveFile(getActivity(), chooseBitmap, tId + ".png");
                    // An empty path means the screenshot was not saved. Nothing is posted then,
                    // and the panel stays open.
                    if (!TextUtils.isEmpty(fileString)) {
                        UMImage shareImage = new UMImage(getActivity(), fileString);
                        WeiXinShareContent weixinContent = new WeiXinShareContent(shareImage);
                        weixinContent.setShareContent(builder.toString());
                        weixinContent.setTargetUrl(ShareHelper.getShareUrl(null));
                        weixinContent.setTitle(ResUtil.getString(R.string.slogan));
                        mController.setShareMedia(weixinContent);
                        mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN,
                                new SocializeListeners.SnsPostListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onComplete(SHARE_MEDIA share_media, int i, SocializeEntity socializeEntity) {
                                        ToastUtil.toast(getActivity(), "分享成功");
                                        // After a completed share, the screenshot is found again
                                        // by the same name and deleted.
                                        File file = ScreenShotUtils.getFileByName(getActivity(), tId + ".png");
                                        if (file.exists()) {
                                            FileUtil.recursionDeleteFile(file);
                                        }
                                    }
                                });
                        hiddenShareWindow();
                    }
                }
            }
        });

        // Same flow as the Weixin button, but the content is posted to the circle target.
        weixinCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PackageUtil.appInstalledOrNot("com.tencent.mm")) {
                    ToastUtil.toast(getActivity(), R.string.not_wechat);
                } else {
                    switch (type) {
                        case NewsHelper.SCHOOL:
                            if (isSex) {
                                Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "sex"),
                                        new StrPair("share_type", "weixinfriend"));
                            } else {
                                if(tId > 1000000) {
                                    Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "college"),
                                            new StrPair("share_type", "weixinfriend"));
                                }else {
                                    Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "school"),
                                            new StrPair("share_type", "weixinfriend"));
                                }
                            }
                            break;
                        case NewsHelper.FRIEND:
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "attribute"),
                                    new StrPair("share_type", "weixinfriend"));
                            break;
                        case NewsHelper.TOPIC:
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "topic"),
                                    new StrPair("share_type", "weixinfriend"));
                            break;
                        case NewsHelper.PLACE:
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "place"),
                                    new StrPair("share_type", "weixinfriend"));
                            break;
                    }
                    StringBuilder builder = new StringBuilder();
                    if (isSex) {
                        builder.append(info.getSubIntro());
                    } else {
                        builder.append(info.getIntro());
                    }
                    Bitmap chooseBitmap = ScreenShotUtils.getBitmapFromView(shareView);
                    String fileString = ScreenShotUtils.saveFile(getActivity(), chooseBitmap, tId + ".png");
                    if (!TextUtils.isEmpty(fileString)) {
                        UMImage shareImage = new UMImage(getActivity(), fileString);
                        CircleShareContent circleMedia = new CircleShareContent(shareImage);
                        circleMedia.setShareContent(builder.toString());
                        circleMedia.setTargetUrl(ShareHelper.getShareUrl(null));
                        circleMedia.setTitle(ResUtil.getString(R.string.slogan));
                        mController.setShareMedia(circleMedia);
                        mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE,
                                new SocializeListeners.SnsPostListener() {

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onComplete(SHARE_MEDIA share_media, int i, SocializeEntity socializeEntity) {
                                        ToastUtil.toast(getActivity(), "分享成功");
                                        File file = ScreenShotUtils.getFileByName(getActivity(), tId + ".png");
                                        if (file.exists()) {
                                            FileUtil.recursionDeleteFile(file);
                                        }
                                    }
                                });
                        hiddenShareWindow();
                    }
                }
            }
        });

        // Logs the share, then opens SelectContacts with the tag id, the intro, the other value
        // and the type as a string; no screenshot is taken.
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case NewsHelper.SCHOOL:
                        if (isSex) {
                            Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "sex"),
                                    new StrPair("share_type", "sms"));
                        } else {
                            if(tId > 1000000) {
                                Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "college"),
                                        new StrPair("share_type", "sms"));
                            }else {
                                Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "school"),
                                        new StrPair("share_type", "sms"));
                            }
                        }
                        break;
                    case NewsHelper.FRIEND:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "attribute"),
                                new StrPair("share_type", "sms"));
                        break;
                    case NewsHelper.TOPIC:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "topic"),
                                new StrPair("share_type", "sms"));
                        break;
                    case NewsHelper.PLACE:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_share", new StrPair("title_type", "place"),
                                new StrPair("share_type", "sms"));
                        break;
                }
                Bundle args = new Bundle();
                args.putLong("topicId", tId);
                if (isSex) {
                    args.putString("content", info.getSubIntro());
                } else {
                    args.putString("content", info.getIntro());
                }
                args.putString("other", info.getOther());
                args.putString("type", String.valueOf(info.getType()));
                getActivity().startActivity(ReusingActivityHelper.builder(TagDetail.this)
                        .setFragment(SelectContacts.class, args).build());
                hiddenShareWindow();
            }
        });
    }

    /**
     * Dismisses the same popupWindow as hiddenPopWindow, and likewise assumes it has been built.
     */
    public void hiddenShareWindow() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Publishing chain: 105 comes from the album picker and 107 from the crop screen, and both
     * return "cropImagePath". 106 comes from the camera and leads to the crop screen, which
     * returns as 107. The compose screen returns as 109.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 105:
            case 107:
                // The path is used only if the result is OK and the extra is present; otherwise
                // nothing happens.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("cropImagePath")) {
                    String file = data.getStringExtra("cropImagePath");
                    Bundle args = new Bundle();
                    args.putString("url", file);
                    args.putBoolean("isImageFeed", true);
                    // Topic posts carry the tag id and the title so the compose screen can attach
                    // them; other types open it without them.
                    if (type == NewsHelper.TOPIC) {
                        args.putLong("tagIds", tId);
                        args.putString("tagName", content);
                        startActivityForResult(ReusingActivityHelper.builder(getActivity()).setFragment(CreateNew.class, args).build(), 109);
                    } else {
                        startActivityForResult(ReusingActivityHelper.builder(getActivity()).setFragment(CreateNew.class, args).build(), 109);
                    }
                }
                break;
            case 106:
                // The file check guards against a camera result of OK that wrote no photo.
                if (resultCode == Activity.RESULT_OK && takePhotoFile.exists()) {
                    Analytics.onEvent(getActivity(), "pic_choose_pic", new StrPair("type", "take_photo"));
                    String img = takePhotoFile.getAbsolutePath();
                    Bundle args = new Bundle();
                    args.putString("url", img);
                    startActivityForResult(ReusingActivityHelper
                            .builder(TagDetail.this)
                            .setFragment(ImageCrop.class, args)
                            .build(), 107);
                }
                break;
            case 109:
                // A cancelled compose closes the publish popup; any other result leaves it as it
                // is.
                if (resultCode == Activity.RESULT_CANCELED) {
                    dismissPopupWindow();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Title and arrow clicks log the label, flip the arrow up and drop the popup below the action
     * bar. Before the popup exists, only the arrow changes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
            case R.id.title_arrow:
                switch (type) {
                    case NewsHelper.SCHOOL:
                        if(isSex) {
                            Analytics.onEvent(getActivity(), "lab_dtl_click_title", new StrPair("title_type", "sex"));
                        }else {
                            if(tId > 1000000) {
                                Analytics.onEvent(getActivity(), "lab_dtl_click_title", new StrPair("title_type", "college"));
                            }else{
                                Analytics.onEvent(getActivity(), "lab_dtl_click_title", new StrPair("title_type", "school"));
                            }
                        }

                        break;
                    case NewsHelper.FRIEND:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_title", new StrPair("title_type", "attribute"));
                        break;
                    case NewsHelper.TOPIC:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_title", new StrPair("title_type", "topic"));
                        break;
                    case NewsHelper.PLACE:
                        Analytics.onEvent(getActivity(), "lab_dtl_click_title", new StrPair("title_type", "place"));
                        break;
                }
                arrow.setBackgroundResource(R.drawable.icon_arrows_up);
                if (popupWindow != null && !popupWindow.isShowing() && actionBar != null) {
                    popupWindow.showAsDropDown(actionBar);
                }
                break;
            case R.id.right:
                // Only normal users get the publish popup. Users with a pending profile are sent
                // to Profile, and unapproved or approving users to CheckIdentity, each after a
                // confirm dialog. Any other status does nothing.
                switch (UserUtil.getUserStatus()) {
                    case UserUtil.NORMAL_USER:
                        Analytics.onEvent(getActivity(), "lab_dtl_publish", new StrPair("status", UserUtil.getUserStatusString()));
                        if (pCreateNewWindow != null && !pCreateNewWindow.isShowing() && actionBar != null) {
                            // The popup is centred in the fragment view and shifted down by the
                            // action bar's y position.
                            pCreateNewWindow.showAtLocation(parent, Gravity.CENTER, 0, (int) actionBar.getY());
                        }
                        break;
                    case UserUtil.APPROVED_OR_LOCATION_SUCCEED:
                        DialogUtils.ConfirmCallback profileCallback = new DialogUtils.BaseConfirmCallback(){

                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                Bundle args = new Bundle();
                                startActivity(ReusingActivityHelper.builder(TagDetail.this)
                                        .setFragment(Profile.class, args).build());
                            }
                        };
                        DialogUtils.showConfirm(getActivity(), "需完善院系",
                                ResUtil.getString(R.string.complete_sure), profileCallback);
                        break;
                    case UserUtil.UNAPPROVED:
                    case UserUtil.APPROVING:
                        DialogUtils.ConfirmCallback verifyCallback = new DialogUtils.BaseConfirmCallback(){

                            @Override
                            public void onPositive(DialogInterface dialog) {
                                super.onPositive(dialog);
                                Bundle args = new Bundle();
                                startActivity(ReusingActivityHelper.builder(TagDetail.this)
                                        .setFragment(CheckIdentity.class, args).build());
                            }
                        };
                        DialogUtils.showConfirm(getActivity(), "尚未验证学校",
                                ResUtil.getString(R.string.verify_college_create_new_sure), verifyCallback);
                        break;
                }

                break;
            // Logs the tap, then asks for confirmation before reporting.
            case R.id.report:
                Analytics.onEvent(getActivity(), "lab_dtl_report");
                report();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Builds the publish-method popup: album, camera, text-only, and a close control. Tapping the
     * popup's own layout also closes it.
     */
    private void initCreateNewPopupWindow() {
        View cnLayout = mLayoutInflater.inflate(R.layout.create_new_popup_window, null);
        pCreateNewWindow = new PopupWindow(cnLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        pCreateNewWindow.setFocusable(true);
        pCreateNewWindow.setTouchable(true);
        pCreateNewWindow.setOutsideTouchable(true);
        // With a null background the popup fills the screen, and the layout's own click handler
        // does the closing.
        pCreateNewWindow.setBackgroundDrawable(null);
        ViewUtil.setChildOnClickListener(cnLayout,
                new int[]{R.id.cn_album, R.id.cn_photo, R.id.cn_text, R.id.cn_control, R.id.cn_popwindow_layout},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.cn_album:
                                Analytics.onEvent(getActivity(), "pub_method_click_picture");
                                photo();
                                break;
                            case R.id.cn_photo:
                                Analytics.onEvent(getActivity(), "pub_method_click_camera");
                                // The camera writes straight into takePhotoFile; onActivityResult
                                // reads that file under code 106.
                                Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                take.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePhotoFile));
                                startActivityForResult(take, 106);
                                break;
                            case R.id.cn_text:
                                Analytics.onEvent(getActivity(), "pub_method_click_text");
                                Bundle args = new Bundle();
                                // Text posts from a topic carry the tag id and title; other types
                                // open the compose screen with no arguments.
                                if (type == NewsHelper.TOPIC) {
                                    args.putLong("tagIds", tId);
                                    args.putString("tagName", content);
                                    args.putBoolean("isImageFeed", false);
                                    startActivityForResult(ReusingActivityHelper.builder(getActivity()).setFragment(CreateNew.class, args).build(), 109);
                                } else {
                                    args.putBoolean("isImageFeed", false);
                                    startActivityForResult(ReusingActivityHelper.builder(getActivity()).setFragment(CreateNew.class, null).build(), 109);
                                }
                                break;
                            case R.id.cn_control:
                                dismissPopupWindow();
                                break;
                            default:
                                dismissPopupWindow();
                                break;
                        }
                    }
                });
    }

    /**
     * Safe to call before the popup is built or while it is hidden.
     */
    private void dismissPopupWindow() {
        if (pCreateNewWindow != null && pCreateNewWindow.isShowing()) {
            pCreateNewWindow.dismiss();
        }
    }

    //启动图片筛选界面
    private void photo() {
        // The picked image returns under 105, which onActivityResult treats like a cropped image.
        Analytics.onEvent(getActivity(), "pub_click_pic");
        startActivityForResult(ReusingActivityHelper.builder(this)
                .setFragment(ImageList.class, null).build(), 105);
    }

    /**
     * Sends the report only after the user confirms. Success shows a toast, and no failure handler
     * is set.
     */
    private void report() {
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                api.report(tId, new BaseBrinetoListener() {
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        ToastUtil.toastError(TagDetail.this, R.string.reportSucceed);
                    }
                });
            }

            @Override
            public String getPositiveHint() {
                return ResUtil.getString(R.string.sure);
            }

            @Override
            public String getNegativeHint() {
                return ResUtil.getString(R.string.ohno);
            }
        };
        DialogUtils.showConfirm(getActivity(), null, ResUtil.getString(R.string.sure_report), callback);
    }

    /**
     * Picks the request by type. Topics with tId 0 and any other type send no request, so the
     * listener is never called.
     */
    @Override
    protected void loadData(long nid, long t, int len, long time, int page, BaseBrinetoListener listener) {
        if (api == null) {
            api = new TagApi();
        }
        switch (type) {
            case NewsHelper.SCHOOL:
                api.org(tId, other, nid, len, page, listener);
                break;
            case NewsHelper.FRIEND:
                api.friend(nid, len, page, listener);
                break;
            case NewsHelper.TOPIC:
                if (tId != 0) {
                    api.topic(tId, nid, len, page, listener);
                }
                break;
        }
    }

    /**
     * Keeps the keyboard hidden on entry and lets the window resize when it does open.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * List positions are one ahead of adapter positions, so the tapped row's item is position - 1.
     * For school feeds, which use the college-header adapter, list position 1 is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(type == NewsHelper.SCHOOL && position == 1) {
            return;
        }
        News news = (News) adapter.getItem(position - 1);
        // Only normal news rows open Comments, under request code 111.
        if (adapter.isNormalNews(position-1)) {
            Bundle args = new Bundle();
            args.putSerializable("news", news);
            startActivityForResult(ReusingActivityHelper.builder(this)
                    .setFragment(Comments.class, args).build().setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY), 111);
        }
    }

    /**
     * Registers the SSO handler and the two Weixin handlers on mController; both share buttons
     * rely on them.
     */
    private void configPlatforms() {
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        addWXPlatform();
    }

    /**
     * Two handlers are registered with the same id and secret, and the second is flagged for the
     * circle target used by the circle button.
     */
    private void addWXPlatform() {
        String appId = "YOUR_WECHAT_APP_ID";
        String appSecret = "YOUR_WECHAT_APP_SECRET";
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId, appSecret);
        wxHandler.addToSocialSDK();
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appId, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }
}
