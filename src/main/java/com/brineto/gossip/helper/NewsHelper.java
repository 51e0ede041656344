/*
 * Binds feed rows for a news list and wires their tap and long-press actions. An adapter calls
 * fillNewItem to inflate or reuse a row and fill it, then setNewItemOnClickListener to attach one
 * click handler to the row's children. The click handler and the danmu long-press menu lead to the
 * shared dialogs and requests: report, private message, delete, and opening tag, comment or chat
 * screens. Static state is shared across every row and adapter: a lazily created CommentApi, three
 * preference stores, and in-memory copies of the news ids chosen for the one-time guide overlays.
 * fillNewItem also starts danmu playback and may load comments after a delay, so its callbacks
 * check that the row still shows the same news.
 */
package com.brineto.gossip.helper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.FeedsAdapter;
import com.brineto.gossip.danmu.DanmuGroupView;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.fragment.AllComment;
import com.brineto.gossip.fragment.BaseFragment;
import com.brineto.gossip.fragment.Chat;
import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.fragment.Comments;
import com.brineto.gossip.fragment.FeedDetail;
import com.brineto.gossip.fragment.HotFeeds;
import com.brineto.gossip.fragment.NewsFeeds;
import com.brineto.gossip.fragment.TagDetail;
import com.brineto.gossip.model.Comment;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.NewsDisplayType;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.CommentApi;
import com.brineto.gossip.netapi.NewsApi;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsHelper {

    /**
     * Tag-type keys. They are matched against News.Tag.getType() when tags are grouped, and passed
     * as the "type" argument to TagDetail.
     */
    public static final int SCHOOL = 0;
    public static final int FRIEND = 1;
    public static final int TOPIC = 2;
    public static final int PLACE = 3;

    /**
     * Created on first use by whichever path needs it first (danmu delete, comment report or
     * delayed comment load), then reused by all rows.
     */
    private static CommentApi commentApi;

    /**
     * Each store holds one key whose value is the nid of the row chosen for that guide overlay. -1
     * (absent) means no row has been chosen yet, and 0 is written once the user dismisses the
     * guide.
     */
    private static Pref spCollege = Pref.get("guide_college");
    private static Pref spFriend = Pref.get("guide_friend");
    private static Pref spShare = Pref.get("guide_share");

    /**
     * In-memory copies of the stored guide nids. They are reloaded from the preferences on each
     * bind before use, and are set together with the preference when a row is chosen or the guide
     * is dismissed.
     */
    private static long collegeGuideNid = -1;
    private static long shareGuideNid = -1;
    private static long friendGuideNid = -1;

    /**
     * Fills one row and returns the view to show. convertView is reused when it carries a
     * NewsViewHolder tag, and inflated from resId otherwise. type is a FeedsAdapter row type. st
     * picks the time format. position is read only for the share guide. index is -1 for feed rows;
     * any other value shows that single danmu instead of playing the list. When a danmu view is
     * already playing this news, the method returns early, before the danmu listeners are reset
     * below it.
     */
    public static View fillNewItem(final LayoutInflater inflater, int resId, View convertView, final News news, ViewGroup parent, int type, Calendar rightNow, NewsDisplayType newsDisplayType, boolean shouldShowDanmu, final BaseFragment fragment, int position, int st,int index) {
        Resources res = App.get().getResources();
        int margin = res.getDimensionPixelOffset(R.dimen.feed_detail_container_padding);
        if(newsDisplayType == NewsDisplayType.DETAIL){
            margin = res.getDimensionPixelOffset(R.dimen.feed_detail_container_padding);
        }
        // hasImg decides which text view gets the content (small text under an image or large
        // square text). It also decides the min-line counts and the expression-conversion argument
        // used further down.
        boolean hasImg = false;
        if(news.getImg() != null){
            hasImg = true;
        }
        final DisplayMetrics displayMetrics = App.get().getResources().getDisplayMetrics();
        NewsViewHolder holder = null;
        // A view without a tag is treated like a fresh row, so its views are looked up once here
        // and cached in the holder. Later binds reuse the holder and skip every findViewById call
        // except the lazy guide lookups.
        if (convertView == null || convertView.getTag() == null) {
            holder = new NewsViewHolder();
            convertView = inflater.inflate(resId, parent, false);
            holder.header = (ImageView) convertView.findViewById(R.id.avatar);
            holder.img = (ImageView) convertView.findViewById(R.id.image);
            holder.contentLarge = (TextView) convertView.findViewById(R.id.content_large);
            holder.danmuGroupView = (DanmuGroupView) convertView.findViewById(R.id.danmus);
            holder.content = (TextView)convertView.findViewById(R.id.content);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            holder.like = (TextView) convertView.findViewById(R.id.like);
            holder.body = convertView.findViewById(R.id.body);
            holder.more = (ImageView) convertView.findViewById(R.id.more);
            holder.share = (ImageView) convertView.findViewById(R.id.share);
            holder.divider = convertView.findViewById(R.id.divider);

            holder.tagDepartment = (TextView)convertView.findViewById(R.id.tag_department);
            holder.tagFriend = (TextView)convertView.findViewById(R.id.tag_friend);
            holder.tagSchool = (TextView)convertView.findViewById(R.id.tag_school);
            holder.tagSex = (ImageView)convertView.findViewById(R.id.tag_sex);
            holder.tagTopic = (TextView)convertView.findViewById(R.id.tag_topic);

            holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
            holder.tagArea = convertView.findViewById(R.id.topic_tag_area);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.buttonLeft = (TextView) convertView.findViewById(R.id.btn_issue);
            holder.buttonRight = (TextView) convertView.findViewById(R.id.btn_share);
            holder.allComments = (TextView) convertView.findViewById(R.id.all_comments);
            convertView.setTag(holder);
            /** #############################用于新版修改话题显示###################### */
            if(null != holder.tagTopic){
                // Done only at inflate time, since the width depends on the screen and not on the
                // news. Example: a 1080 px wide screen with a 30 px margin gives w = 1020, so the
                // topic tag is 510 px wide.
                int w = displayMetrics.widthPixels - margin * 2;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tagTopic.getLayoutParams();
                if(lp != null){
                    lp.width = w / 2;
                    holder.tagTopic.setLayoutParams(lp);
                }
            }
        } else {
            holder = (NewsViewHolder) convertView.getTag();
        }

        // Recomputed on every bind. The danmu area, the image and the large text are all made
        // square at w × w so that rows line up whether or not they have an image.
        int w = displayMetrics.widthPixels - margin * 2;
        if(null != holder.danmuGroupView){
            ViewGroup.LayoutParams danmuGroupViewLayoutParams = holder.danmuGroupView.getLayoutParams();
            danmuGroupViewLayoutParams.width = w;
            danmuGroupViewLayoutParams.height = w;
            holder.danmuGroupView.setLayoutParams(danmuGroupViewLayoutParams);
        }
        // Exactly one of the two text views is visible: content when there is an image,
        // contentLarge otherwise. The content block near the end writes into the same view chosen
        // here.
        if(hasImg){
            /** 有图片时显示小文本，隐藏大文本 */
            ViewUtil.showView(holder.content,false);
            ViewUtil.goneView(holder.contentLarge,false);

            if(null != holder.img){
                LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams)holder.img.getLayoutParams();
                if(imgLayoutParams != null){
                    imgLayoutParams.width = w;
                    imgLayoutParams.height = w;
                    imgLayoutParams.gravity = Gravity.CENTER;
                    holder.img.setLayoutParams(imgLayoutParams);
                }
            }
        }else{
            // 大的文本
            ViewUtil.goneView(holder.content, false);
            ViewUtil.showView(holder.contentLarge,false);
            if (null != holder.contentLarge) {
                FrameLayout.LayoutParams  contentLargeLayoutParams = (FrameLayout.LayoutParams) holder.contentLarge.getLayoutParams();
                if(contentLargeLayoutParams !=null){
                    contentLargeLayoutParams.width = w;
                    contentLargeLayoutParams.height = w;
                    contentLargeLayoutParams.gravity = Gravity.CENTER;
                    holder.contentLarge.setLayoutParams(contentLargeLayoutParams);
                }
            }
        }

        // Share guide: the first row bound at position 20 while no row has been chosen becomes the
        // guide row. Its nid is saved, so the same news keeps the overlay wherever it is later
        // bound, until the close button stores 0.
        if(holder.share != null) {
            shareGuideNid = spShare.getLong("share_nid", -1);
            // Example: the stored value is -1 and the row at position 20 has nid 5001. 5001 is
            // saved, and on later binds the row for nid 5001 matches the second clause at any
            // position, while other rows fall through to hide the overlay.
            if((position == 20 && shareGuideNid == -1) || shareGuideNid == news.getNid()) {
                spShare.put("share_nid", news.getNid());
                shareGuideNid = news.getNid();

                // Guide views are looked up the first time this holder needs them and then cached.
                // The else branch hides them, so a recycled row that once held the guide does not
                // show it for another news.
                if(holder.showGuideShare == null) {
                    holder.showGuideShare = (RelativeLayout)convertView.findViewById(R.id.guide_layout_share);
                }
                ViewUtil.showView(holder.showGuideShare, false);
                if(holder.getGuideShare == null) {
                    holder.getGuideShare = (ImageView) convertView.findViewById(R.id.get_guide_share);
                }
                if (holder.getGuideShare != null) {
                    // The click listener captures the holder rather than the row, so dismissing
                    // hides the overlay on whichever news this view currently shows. Writing 0
                    // stops the -1 check from picking a new row later.
                    final NewsViewHolder holder1 = holder;
                    holder.getGuideShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtil.goneView(holder1.showGuideShare, false);
                            spShare.put("share_nid", 0L);
                            shareGuideNid = 0;
                        }
                    });
                }
            } else {
                ViewUtil.goneView(holder.showGuideShare, false);
            }
        }

        // With tags present, the tag area is shown and the visible text view gets at least 2
        // lines. The block further down switches to 3 lines and hides the area when neither friend
        // nor topic tags exist.
        if(news.getTags() != null && holder.tagArea != null){
            holder.tagArea.setVisibility(View.VISIBLE);
            if(hasImg){
                if(holder.content != null){
                    holder.content.setMinLines(2);
                }
            }else{
                if(holder.contentLarge != null ){
                    holder.contentLarge.setMinLines(2);
                }
            }

            // Groups the tag data lists by tag type. SparseArray.append with a key already present
            // replaces the earlier entry, so a later tag of the same type wins.
            SparseArray<List<News.TagData>> tagDataSparseArray = new SparseArray<>();
            for (News.Tag tag : news.getTags()) {
                tagDataSparseArray.append(tag.getType(), tag.getData());
            }
            // The topic tag shows only the first entry's name with a leading '#'. It is cleared
            // otherwise, so a recycled row does not keep another news's topic.
            List<News.TagData> topicDatas = tagDataSparseArray.get(TOPIC);
            if(null != holder.tagTopic && topicDatas != null && !topicDatas.isEmpty()){
                holder.tagTopic.setText("#" + topicDatas.get(0).getName());
            }else if(null != holder.tagTopic){
                holder.tagTopic.setText("");
            }

            // School entries are positional: entry 0 decides the sex icon, and with 2 entries
            // entry 1 is the department. With 3 entries entry 1 is the school and entry 2 the
            // department. Other sizes leave the school and department texts unchanged.
            List<News.TagData> schoolDatas = tagDataSparseArray.get(SCHOOL);
            if(null != holder.tagSchool && null != holder.tagSex && null != holder.tagDepartment && schoolDatas != null && !schoolDatas.isEmpty() ){
                // The girl icon is chosen when entry 0's name contains the character in the
                // literal, and the boy icon otherwise. The same test feeds the college guide
                // choice below.
                if(schoolDatas.get(0).getName().contains("女")){
                    holder.tagSex.setImageResource(R.drawable.bg_icon_girl_normal);
                }else{
                    holder.tagSex.setImageResource(R.drawable.bg_icon_boy_normal);
                }
                // 动态改变学校行业
                if(schoolDatas.size() == 2){
                    holder.tagDepartment.setText(schoolDatas.get(1).getName());
                    ViewUtil.goneView(holder.tagSchool, false);
                }else if(schoolDatas.size() == 3){
                    ViewUtil.showView(holder.tagSchool, false);
                    holder.tagSchool.setText(schoolDatas.get(1).getName());
                    holder.tagDepartment.setText(schoolDatas.get(2).getName());
                }

                /** college guide view */
                collegeGuideNid = spCollege.getLong("college_nid", -1);
                // College guide: when no row has been chosen, the first bound row with a nonzero
                // time whose entry 0 passes the same character test becomes the guide row. Once
                // chosen, that nid matches on every later bind regardless of the other conditions.
                if((news.getTime() != 0 && schoolDatas.get(0).getName().contains("女") && collegeGuideNid == -1)
                        || collegeGuideNid == news.getNid()) {
                    spCollege.put("college_nid", news.getNid());
                    collegeGuideNid = news.getNid();

                    if(holder.guideLayoutCollege == null) {
                        holder.guideLayoutCollege = (FrameLayout)convertView.findViewById(R.id.guide_layout_college);
                    }
                    if(holder.showGuideCollege == null) {
                        holder.showGuideCollege = (RelativeLayout)convertView.findViewById(R.id.show_guide_college);
                    }
                    if(holder.getGuideCollege == null) {
                        holder.getGuideCollege = (ImageView) convertView.findViewById(R.id.get_guide_college);
                    }

                    if(holder.guideLayoutCollege != null) {
                        holder.guideLayoutCollege.setVisibility(View.VISIBLE);
                    }
                    if(holder.showGuideCollege != null) {
                        holder.showGuideCollege.setVisibility(View.VISIBLE);
                    }
                    // The dismiss click hides both overlay layers on the holder's views and stores
                    // 0, so the stored-nid clause stops matching and the -1 clause no longer
                    // selects a row.
                    if (holder.getGuideCollege != null) {
                        final NewsViewHolder holder1 = holder;
                        holder.getGuideCollege.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder1.guideLayoutCollege.setVisibility(View.GONE);
                                holder1.showGuideCollege.setVisibility(View.GONE);
                                spCollege.put("college_nid", 0L);
                                collegeGuideNid = 0;
                            }
                        });
                    }
                } else {
                    // Covers rows that have school data but are not the guide row. Both layers are
                    // hidden so recycled views drop an overlay shown for an earlier news.
                    if(holder.guideLayoutCollege != null) {
                        holder.guideLayoutCollege.setVisibility(View.GONE);
                    } if(holder.showGuideCollege != null) {
                        holder.showGuideCollege.setVisibility(View.GONE);
                    }
                }
            }else{
                // No usable school data: the department text is cleared and the college overlay is
                // hidden. The school text and sex icon keep whatever the view showed before.
                if(holder.tagDepartment != null){
                    holder.tagDepartment.setText("");
                }
                if(holder.guideLayoutCollege != null) {
                    holder.guideLayoutCollege.setVisibility(View.GONE);
                } if(holder.showGuideCollege != null) {
                    holder.showGuideCollege.setVisibility(View.GONE);
                }
            }

            // The friend tag shows the first friend entry's name. The friend guide is attempted
            // only when such an entry exists.
            List<News.TagData> friendDatas = tagDataSparseArray.get(FRIEND);
            if(null != holder.tagFriend && friendDatas != null && !friendDatas.isEmpty()){
                holder.tagFriend.setText(friendDatas.get(0).getName());

                /** friend guide view */
                friendGuideNid = spFriend.getLong("friend_nid", -1);

                // Friend guide: unlike the other guides, every bind must pass all content checks.
                // The row needs a nonzero time, content under 18 characters, no image, and must
                // not be the college guide row. Example: content "hi" with no image, nid 42,
                // nothing stored: 42 is saved, and later binds of nid 42 keep the overlay while
                // they still pass these checks.
                if ((news.getTime() != 0 && news.getContent().length() < 18
                    && !news.haveImage() && news.getNid() != collegeGuideNid)
                    && (friendGuideNid == -1 || friendGuideNid == news.getNid())) {

                    spFriend.put("friend_nid", news.getNid());
                    friendGuideNid = news.getNid();

                    if(holder.guideLayoutFriend == null) {
                        holder.guideLayoutFriend = (FrameLayout)convertView.findViewById(R.id.guide_layout_friend);
                    }
                    if(holder.showGuideFriend == null) {
                        holder.showGuideFriend = (RelativeLayout)convertView.findViewById(R.id.show_guide_friend);
                    }
                    if(holder.getGuideFriend == null) {
                        holder.getGuideFriend = (ImageView) convertView.findViewById(R.id.get_guide_friend);
                    }

                    if(holder.guideLayoutFriend != null) {
                        holder.guideLayoutFriend.setVisibility(View.VISIBLE);
                    }
                    if(holder.showGuideFriend != null) {
                        holder.showGuideFriend.setVisibility(View.VISIBLE);
                    }
                    if (holder.getGuideFriend != null) {
                        final NewsViewHolder holder1 = holder;
                        holder.getGuideFriend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder1.guideLayoutFriend.setVisibility(View.GONE);
                                holder1.showGuideFriend.setVisibility(View.GONE);
                                spFriend.put("friend_nid", 0L);
                                friendGuideNid = 0;
                            }
                        });
                    }
                } else {
                    if(holder.guideLayoutFriend != null) {
                        holder.guideLayoutFriend.setVisibility(View.GONE);
                    } if(holder.showGuideFriend != null) {
                        holder.showGuideFriend.setVisibility(View.GONE);
                    }
                }
            }else{
                if(holder.tagFriend != null){
                    holder.tagFriend.setText("");
                }
                if(holder.guideLayoutFriend != null) {
                    holder.guideLayoutFriend.setVisibility(View.GONE);
                } if(holder.showGuideFriend != null) {
                    holder.showGuideFriend.setVisibility(View.GONE);
                }
            }

            // Tests only whether the two lists are absent from the tags, not whether they are
            // empty. The area is hidden and the text gets 3 lines to fill the space the tags would
            // take.
            if(friendDatas == null  && topicDatas == null){
                // 两个tag都为空时需要改变高度和隐藏tagArea
                if(hasImg){
                    if(holder.content !=null){
                        holder.content.setMinLines(3);
                    }
                }else{
                    if(holder.contentLarge !=null){
                        holder.contentLarge.setMinLines(3);
                    }
                }
                holder.tagArea.setVisibility(View.GONE);
            }
        } else {
            // Rows without any tags get the same 3-line, hidden-area layout as rows without friend
            // or topic tags.
            if(holder.tagArea != null){
                if(hasImg){
                    if(holder.content !=null){
                        holder.content.setMinLines(3);
                    }
                }else{
                    if(holder.contentLarge !=null){
                        holder.contentLarge.setMinLines(3);
                    }
                }
                holder.tagArea.setVisibility(View.GONE);
            }
        }

        // 时间显示
        if (holder.createTime != null) {
            // With st == 1, a NewsFeeds row that has comments shows the relative reply time (rt)
            // with the reply suffix. Every other row shows the relative publish time with the
            // publish suffix. Other st values show the bare relative publish time. A zero
            // timestamp skips setting the text.
            if (st == 1) {
                if (news.getCommentCount() > 0 && fragment instanceof NewsFeeds) {
                    if (news.getRt() != 0) {
                        holder.createTime.setText(TimeHelper.getRelativeTime(news.getRt(), rightNow) + "回复");
                    }
                } else {
                    if (news.getTime() != 0) {
                        holder.createTime.setText(TimeHelper.getRelativeTime(news.getTime(), rightNow) + "发布");
                    }
                }
            } else {
                if (news.getTime() != 0) {
                    holder.createTime.setText(TimeHelper.getRelativeTime(news.getTime(), rightNow));
                }
            }
        }

        // Topic and unlock rows fall back to the topic avatar and all others to the news avatar. The
        // cache expiry is now plus 2592000000 ms, which is 30 days (30 × 86400000).
        if (holder.header != null && !TextUtils.isEmpty(news.getNewsAvatar())) {
            int defaultAvatar;
            switch (type){
                case FeedsAdapter.TOPIC_NEWS:
                case FeedsAdapter.UNLOCK_NEWS:
                    defaultAvatar = R.drawable.default_topic_avatar;
                    break;
                case FeedsAdapter.NEWS:
                default:
                    defaultAvatar = R.drawable.default_news_avatar;
                    break;
            }
            ViewUtil.requestCacheImageWithExpiration(holder.header, news.getNewsAvatar(),defaultAvatar,null,2592000000L + System.currentTimeMillis());
        } else if (holder.header != null) {
            // With no avatar URL, only ns values 3 and 5 set an image (both use the activity
            // avatar). Other values leave the header as it was.
            if (news.getNs() == 3) {
                holder.header.setImageResource(R.drawable.activity_avatar);
            } else if(news.getNs() == 5){
                holder.header.setImageResource(R.drawable.activity_avatar);
            }
        }

        // NEWS rows load the thumbnail and other types load the full image. Both share the same
        // placeholder.
        if (news.haveImage()) {
            // The image view is shown or gone independently of hasImg: this test uses haveImage(),
            // while the text choice above used getImg() != null.
            ViewUtil.showView(holder.img, false);
            if(type == FeedsAdapter.NEWS){
                ViewUtil.requestCacheImage(holder.img,news.getThumbnail(),R.drawable.default_news_image,null,margin);
            }else{
                ViewUtil.requestCacheImage(holder.img,news.getImg(),R.drawable.default_news_image,null,margin);
            }
        } else {
            ViewUtil.goneView(holder.img, false);
        }
        // The comment button shows the count through the all_comments format string, or the
        // waiting text when the count is 0 or less.
        if(holder.allComments != null){
            if (news.getCommentCount() > 0) {
                holder.allComments.setText(ResUtil.getString(R.string.all_comments, String.valueOf(news.getCommentCount())));
            } else {
                holder.allComments.setText(ResUtil.getString(R.string.waiting_for_you));
            }
        }
        // The selected state mirrors isLike so the like drawable can reflect it. The like click
        // handler changes both values and rebinds through notifyDataSetChanged.
        if (holder.like != null) {
            holder.like.setText(String.valueOf(news.getLikeCount()));
            holder.like.setSelected(news.isLike());
        }

        // 处理活动消息里面几个部分的显示
        if (news.title != null && holder.title != null) {
            // Activity rows: the title gets a leading '#'. The first two buttons, when present,
            // fill the left and right labels, and any further buttons are ignored. All of these
            // use the activity text colour.
            holder.title.setText("#" + news.title);
            holder.title.setTextColor(ResUtil.getColor(R.color.tag_and_activity_text_color));
        }
        if (news.buttons != null) {
            List<News.Btn> btnList = news.buttons;
            if (holder.buttonLeft != null && !btnList.isEmpty()) {
                holder.buttonLeft.setText(btnList.get(0).text);
                holder.buttonLeft.setTextColor(ResUtil.getColor(R.color.tag_and_activity_text_color));
            }
            if (holder.buttonRight != null && btnList.size() > 1) {
                holder.buttonRight.setText(btnList.get(1).text);
                holder.buttonRight.setTextColor(ResUtil.getColor(R.color.tag_and_activity_text_color));
            }
        }

        // 切换主题需要修改的视图
        if(holder.tagSchool != null){
            holder.tagSchool.setTextColor(ResUtil.getColor(R.color.text_black));
        }
        if(holder.tagDepartment != null){
            holder.tagDepartment.setTextColor(ResUtil.getColor(R.color.text_black));
        }
        if(holder.tagTopic != null){
            holder.tagTopic.setTextColor(ResUtil.getColorStateList(R.color.tag_text));
        }
        if(holder.tagFriend != null){
            holder.tagFriend.setTextColor(ResUtil.getColor(R.color.new_topic_tag_text_value));
        }
        // Colours are set on every bind so that a theme switch takes effect on recycled rows. The
        // time colour follows getIt(): 1 and 2 share one colour, 3 and 4 another, and 0 and any
        // other value use gray.
        switch (news.getIt()){
            case 0:
                if(holder.createTime != null){
                    holder.createTime.setTextColor(ResUtil.getColor(R.color.time_gray));
                }
                break;
            case 1:
            case 2:
                if(holder.createTime != null){
                    holder.createTime.setTextColor(ResUtil.getColor(R.color.author_type_1_white));
                }
                break;
            case 3:
            case 4:
                if(holder.createTime != null){
                    holder.createTime.setTextColor(ResUtil.getColor(R.color.author_type_2_white));
                }
                break;
            default:
                if(holder.createTime != null){
                    holder.createTime.setTextColor(ResUtil.getColor(R.color.time_gray));
                }
                break;
        }

        // 根据是否有图片选择不同的TextView
        if (!TextUtils.isEmpty(news.getContent())) {
            // Content is run through FaceConversionUtil to build a SpannableString with expression
            // images. The third argument is 18 for rows with an image and 19 for large-text rows.
            SpannableString spannableString;
            if(hasImg){
                spannableString = FaceConversionUtil.getInstace().getExpressionString(App.get(), news.getContent(), 18);
            }else{
                spannableString = FaceConversionUtil.getInstace().getExpressionString(App.get(), news.getContent(), 19);
            }
            // Pinned posts: the pin string is inserted before the first non-whitespace character,
            // and the text is converted again using the fragment's activity. An ImageSpan then
            // covers the four characters starting at that index. Example: content "  hello" gives
            // idx 2, so the pin string starts at offset 2 and the span covers offsets 2 to 6.
            if (news.isTop()) {
                String content = news.getContent();
                int idx = getFirstNonSpaceIndex(content);
                if (idx >= 0) {
                    content = content.substring(0, idx) + ResUtil.getString(R.string.zhiding) + content.substring(idx);
                }
                if(hasImg){
                    spannableString = FaceConversionUtil.getInstace().getExpressionString(fragment.getActivity(), content, 18);
                }else{
                    spannableString = FaceConversionUtil.getInstace().getExpressionString(fragment.getActivity(), content, 19);
                }
                ImageSpan span = new ImageSpan(fragment.getActivity(), R.drawable.zhiding);
                spannableString.setSpan(span, idx, idx + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if(hasImg){
                if(null != holder.content){
                    holder.content.setText(spannableString);
                }
            }else{
                if(null != holder.contentLarge){
                    holder.contentLarge.setText(spannableString);
                }
            }
        } else {
            // Empty content hides the small text view on image rows, but only clears the large
            // text on text rows. The large view stays visible so the square block keeps its size.
            if(hasImg){
                ViewUtil.goneView(holder.content, false);
            }else{
                if(null != holder.contentLarge) {
                    holder.contentLarge.setText("");
                }
            }

        }
        // Rows other than NEWS get the activity colour on the divider.
        if(type != FeedsAdapter.NEWS && holder.divider != null){
            holder.divider.setBackgroundColor(ResUtil.getColor(R.color.tag_and_activity_text_color));
        }
        // The danmu listeners are reset on every bind so that they capture this bind's news and
        // fragment rather than those of an earlier news.
        if(holder.danmuGroupView != null) {
            // Tapping a danmu logs the tab for HotFeeds or NewsFeeds, then opens Comments with the
            // news, the comment's floor and its index, using request code 111.
            holder.danmuGroupView.setDanmuClickListener(new DanmuGroupView.DanmuGroupClickListener() {
                @Override
                public void onCommentClick(Comment comment, int index) {
                    if (fragment instanceof HotFeeds) {
                        Analytics.onEvent(fragment.getActivity(), "main_click_reply_barrage", new StrPair("tab", "hot"));
                    } else if (fragment instanceof NewsFeeds) {
                        Analytics.onEvent(fragment.getActivity(), "main_click_reply_barrage", new StrPair("tab", "new"));
                    }

                    Bundle args = new Bundle();
                    args.putSerializable("news", news);
                    args.putInt("floor", comment.getFloor());
                    args.putInt("index", index);
                    fragment.startActivityForResult(ReusingActivityHelper.builder(fragment).setFragment(Comments.class, args).build(), 111);
                }
            });
            // The long-press menu offers report and private message. Delete is added as a third
            // item only when the comment's jt is above 0, so which == 2 can only occur in that
            // case.
            final NewsViewHolder holder1 = holder;
            holder.danmuGroupView.setDanmuLongClickListener(new DanmuGroupView.DanmuGroupLongClickListener() {
                @Override
                public void onCommentLongClick(final Comment comment, int index) {
                    String[] items;
                    if(comment.getJt() > 0){
                        items = new String[] { ResUtil.getString(R.string.report), ResUtil.getString(R.string.send_private_message), ResUtil.getString(R.string.delete) };
                    }else{
                        items = new String[]{ResUtil.getString(R.string.report), ResUtil.getString(R.string.send_private_message)};
                    }
                    DialogUtils.showItemsDialog(fragment.getActivity(), null, items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    reportComment(news.getNid(),comment.getFloor(),fragment);
                                    break;
                                case 1:
                                    sendPrivateMessage(news.getNid(),fragment,comment.getFloor(),comment.getAvatar());
                                    break;
                                case 2:
                                    DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback(){
                                        @Override
                                        public void onPositive(DialogInterface dialog) {
                                            super.onPositive(dialog);
                                            // The delete path confirms first, then calls remove.
                                            // Only on success does it decrement the news's comment
                                            // count and drop the comment from the danmu view, so
                                            // the count and the playing list change together.
                                            if(commentApi == null){
                                                commentApi = new CommentApi();
                                            }
                                            commentApi.remove(news.getNid(), comment.getFloor(), new BaseBrinetoListener(fragment){
                                                @Override
                                                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                                                    super.onRequestSucceed(request, data);
                                                    if(fragment instanceof HotFeeds){
                                                        Analytics.onEvent(fragment.getActivity(),"main_click_remove_barrage",new StrPair("tab","hot"));
                                                    }else if(fragment instanceof NewsFeeds){
                                                        Analytics.onEvent(fragment.getActivity(),"main_click_remove_barrage",new StrPair("tab","new"));
                                                    }
                                                    news.setCommentCount(news.getCommentCount() -1);
                                                    holder1.danmuGroupView.deleteComment(comment);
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
                                    DialogUtils.showConfirm(fragment.getActivity(),null,ResUtil.getString(R.string.sure_delete),callback);
                                    break;
                            }
                        }
                    });
                }
            });
        }

        // A danmu view tagged with this same news is already set up for it. If it has comments,
        // playback resumes from the stored start index and the method returns at once, skipping
        // the reload below. Otherwise, or for a different news, playback stops before any new data
        // is assigned.
        if(holder.danmuGroupView != null){
            if(holder.danmuGroupView.getTag() == news){
                if(holder.danmuGroupView.getComments() == null || holder.danmuGroupView.getComments().size() == 0){
                    holder.danmuGroupView.stop();
                }else {
                    holder.danmuGroupView.startFromIndex(news.getStartDanmuIndex());
                    return convertView;
                }
            }else{
                holder.danmuGroupView.stop();
            }
        }

        // 弹幕赋值
        if(shouldShowDanmu && holder.danmuGroupView != null) {
            // Comments already on the news are assigned before deciding whether to fetch more. The
            // view then plays whatever is present, or stops when the fetch is needed.
            holder.danmuGroupView.setComments(news, news.getComments());
            // A fetch is needed when the view has no comments or the news reports more comments
            // than are loaded. Example: a count of 12 with 5 loaded triggers a request for up to
            // 1000 comments starting at 0.
            if(index == -1){
                if(holder.danmuGroupView.getComments() == null
                        || holder.danmuGroupView.getComments().size() == 0
                        || news.getCommentCount() > news.getComments().size()) {
                    /** # request new */
                    if(commentApi ==null ){
                        // The request is posted 1500 ms later on a Handler bound to the calling
                        // thread's looper, so binding is not held up. Because the row may have
                        // been reused for another news by then, the success callback applies the
                        // result only if the danmu view still reports this news.
                        commentApi = new CommentApi();
                    }
                    holder.danmuGroupView.stop();
                    final NewsViewHolder holder1 = holder;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            commentApi.list(news.getNid(), 0, 1000, new BaseBrinetoListener() {
                                @Override
                                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                                    super.onRequestSucceed(request, data);
                                    ArrayList<Comment> cms = parseComment(data);
                                    if (cms != null && cms.size() > 0) {
                                        // On success the fetched list is stored on the news and
                                        // played from its start index. Tagging the view with the
                                        // news lets the next bind of this news take the
                                        // early-return path above.
                                        if (holder1.danmuGroupView != null && holder1.danmuGroupView.getNews() == news) {
                                            news.setComments(cms);
                                            holder1.danmuGroupView.setComments(news, cms);
                                            holder1.danmuGroupView.startFromIndex(news.getStartDanmuIndex());
                                            holder1.danmuGroupView.setTag(news);
                                        }

                                    }
                                }
                            });
                        }
                    },1500);
                }else{
                    /** # no new showDanmu */
                    holder.danmuGroupView.setComments(news, news.getComments());
                    // Enough comments are already present: play them now and tag the view so that
                    // a rebind resumes instead of restarting.
                    holder.danmuGroupView.startFromIndex(news.getStartDanmuIndex());
                    holder.danmuGroupView.setTag(news);
                }
            }else{
                // 详情页
                holder.danmuGroupView.showSingleDanmu(index);
            }
        }

        // Rows that do not show danmu still reach this point with their danmu view stopped.
        return convertView;
    }

    /**
     * Reads the "comments" element of the response's JSON object and converts it with Gson, using
     * a TypeToken so the element type is kept. The caller checks the result for null and emptiness
     * before using it.
     */
    private static ArrayList<Comment> parseComment(BrinetoResponse data) {
        JsonObject jsonData = (JsonObject) data.data;
        JsonElement cmt = jsonData.get("comments");

        Type listType = new TypeToken<ArrayList<Comment>>(){}.getType();
        ArrayList<Comment> comments = GsonHelper.fromJson(cmt, listType);
        return comments;
    }

    /**
     * Attaches one shared click listener to a fixed set of child ids of convertView and returns
     * the same view. The listener switches on the clicked view's id and rebuilds the tag groups
     * from the news on each click, so it reads the tags current at click time.
     */
    public static View setNewItemOnClickListener(final BaseAdapter adapter, final BaseFragment fragment, View convertView, final News news) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (news != null)
                {
                    SparseArray<List<News.TagData>> tagDataSparseArray = new SparseArray<>();
                    if (news.getTags() != null) {
                        for (News.Tag tag : news.getTags()) {
                            tagDataSparseArray.append(tag.getType(), tag.getData());
                        }
                    }
                    List<News.TagData> schoolTags = tagDataSparseArray.get(SCHOOL);
                    List<News.TagData> topicTags = tagDataSparseArray.get(TOPIC);
                    List<News.TagData> friendTags = tagDataSparseArray.get(FRIEND);

                    switch (v.getId()) {
                        case R.id.avatar:
                            if(fragment instanceof HotFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_click_owner_message",new StrPair("tab","hot"),new StrPair("state", UserUtil.getUserStatusString()),new StrPair("position","icon"));
                            }else if(fragment instanceof NewsFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_click_owner_message",new StrPair("tab","new"),new StrPair("state",UserUtil.getUserStatusString()),new StrPair("position","icon"));
                            }
                            sendPrivateMessage(news.getNid(),fragment,0,news.getAvatar());
                            break;
                        // The like toggle is applied locally right away: the count moves by one
                        // and the flag flips. The request callbacks do nothing, so the displayed
                        // state does not wait for or depend on the server reply.
                        // notifyDataSetChanged then rebinds the row with the new values.
                        case R.id.like:
                            NewsApi api = new NewsApi();
                            if(news.isLike()){
                                api.dislike(news.getNid(), new BaseBrinetoListener(){
                                    @Override
                                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {

                                    }
                                });
                                news.setLikeCount(news.getLikeCount() -1);
                                news.setLike(false);
                            }else{
                                api.like(news.getNid(), new BaseBrinetoListener(){
                                    @Override
                                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {

                                    }
                                });
                                if(fragment instanceof NewsFeeds){
                                    Analytics.onEvent(fragment.getActivity(),"main_click_praise",new StrPair("tab","new"));
                                }else if(fragment instanceof HotFeeds){
                                    Analytics.onEvent(fragment.getActivity(),"main_click_praise",new StrPair("tab","hot"));
                                }
                                news.setLikeCount(news.getLikeCount() +1);
                                news.setLike(true);
                            }
                            adapter.notifyDataSetChanged();
                            break;
                        case R.id.more:
                            if(fragment instanceof HotFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_click_more_option",new StrPair("tab","hot"));
                            }else if(fragment instanceof NewsFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_click_more_option",new StrPair("tab","new"));
                            }
                            NewsHelper.more(news, adapter, fragment);
                            break;
                        case R.id.tag_sex:
                            // The sex tag opens TagDetail for school entry 0 with isSex set. A
                            // negative tag id shows the college-not-exist error and opens nothing.
                            if(schoolTags == null || schoolTags.isEmpty()){
                                break;
                            }
                            if(fragment instanceof HotFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_sex_label",new StrPair("tab","hot"),new StrPair("sex_type", schoolTags.get(0).getName()));

                            }else if(fragment instanceof NewsFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_sex_label",new StrPair("tab","new"),new StrPair("sex_type", schoolTags.get(0).getName()));
                            }
                            if(schoolTags.get(0).getTagid() < 0){
                                ToastUtil.toastError(fragment,R.string.college_not_exist);
                                break;
                            }
                            Bundle sexArgs = new Bundle();
                            sexArgs.putLong("tagId",schoolTags.get(0).getTagid());
                            sexArgs.putInt("type",SCHOOL);
                            sexArgs.putString("other",schoolTags.get(0).getOther());
                            sexArgs.putBoolean("isSex",true);
                            // When the last school entry's id is above 1000000, it is a virtual
                            // tag. Its label becomes "<profile
                            // college>•<entry 0 name>", and it is omitted when the profile has no
                            // college name.
                            if(schoolTags.get(schoolTags.size() -1).getTagid() > 1000000){
                                // 虚拟tag
                                sexArgs.putString("info",schoolTags.get(0).getName());
                                if(ProfileHelper.getCollegeName() != null){
                                    sexArgs.putString("content",ProfileHelper.getCollegeName() +"•" +schoolTags.get(0).getName());
                                }
                            }else{
                                sexArgs.putString("content",schoolTags.get(schoolTags.size() -1).getName()+"•" +schoolTags.get(0).getName());
                            }
                            // TagDetail is started without a request code, so no result comes back
                            // to the feed.
                            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(TagDetail.class,sexArgs).build());
                            break;
                        case R.id.tag_school:
                            // 学校的位置
                            if(schoolTags == null || schoolTags.isEmpty()){
                                break;
                            }
                            // The school tag reads entry 1, the school slot in the three-entry
                            // layout that makes this view visible. Its tag id is also the value
                            // logged under school_nam.
                            if(fragment instanceof HotFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_school_label",new StrPair("tab","hot"),new StrPair("school_nam",String.valueOf(schoolTags.get(1).getTagid())));
                            }else if(fragment instanceof NewsFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_school_label",new StrPair("tab","new"),new StrPair("school_nam",String.valueOf(schoolTags.get(1).getTagid())));
                            }
                            Bundle schoolArgs = new Bundle();
                            schoolArgs.putLong("tagId", schoolTags.get(1).getTagid());
                            schoolArgs.putInt("type", SCHOOL);
                            schoolArgs.putString("other", schoolTags.get(1).getOther());
                            // The label is taken from the user's own profile college name rather
                            // than from the tag, and is left out when that name is null.
                            if(ProfileHelper.getCollegeName() != null){
                                schoolArgs.putString("content", ProfileHelper.getCollegeName());
                            }
                            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(TagDetail.class,schoolArgs).build());
                            break;
                        case R.id.tag_department:
                            // 行业的位置
                            // 这里分为两种，一种是school + 行业，另一种是学院 + 行业
                            if(schoolTags == null || schoolTags.isEmpty()){
                                break;
                            }
                            Bundle departmentArgs = new Bundle();
                            // The virtual branch needs the last entry's id above 1000000 and more
                            // than two entries. It opens entry 2 with a label of the profile
                            // college plus the last entry's name. Otherwise entry 1 is opened with
                            // the last entry's name as label. Each branch shows the error for a
                            // negative id.
                            if(schoolTags.get(schoolTags.size() -1).getTagid() > 1000000
                                    && schoolTags.size() > 2){
                                // 是虚拟tag
                                if(fragment instanceof HotFeeds){
                                    Analytics.onEvent(fragment.getActivity(),"main_college_label",new StrPair("tab","hot"),new StrPair("school_nam",schoolTags.get(2).getName()));
                                }else if(fragment instanceof NewsFeeds){
                                    Analytics.onEvent(fragment.getActivity(),"main_college_label",new StrPair("tab","new"),new StrPair("school_nam",schoolTags.get(2).getName()));
                                }
                                if(schoolTags.get(2).getTagid() < 0){
                                    ToastUtil.toastError(fragment,R.string.college_not_exist);
                                    break;
                                }
                                departmentArgs.putLong("tagId", schoolTags.get(2).getTagid());
                                departmentArgs.putString("other", schoolTags.get(2).getOther());
                                departmentArgs.putString("info",schoolTags.get(2).getName());
                                if(ProfileHelper.getCollegeName() != null){
                                    departmentArgs.putString("content", ProfileHelper.getCollegeName() +"•" +schoolTags.get(schoolTags.size() -1).getName());
                                }
                            }else{
                                if(schoolTags.get(1).getTagid() < 0){
                                    ToastUtil.toastError(fragment,R.string.college_not_exist);
                                    break;
                                }else{
                                    if(fragment instanceof HotFeeds){
                                        Analytics.onEvent(fragment.getActivity(),"main_school_label",new StrPair("tab","hot"),new StrPair("school_nam",String.valueOf(schoolTags.get(1).getTagid())));
                                    }else if(fragment instanceof NewsFeeds){
                                        Analytics.onEvent(fragment.getActivity(),"main_school_label",new StrPair("tab","new"),new StrPair("school_nam",String.valueOf(schoolTags.get(1).getTagid())));
                                    }
                                }
                                departmentArgs.putLong("tagId", schoolTags.get(1).getTagid());
                                departmentArgs.putString("other", schoolTags.get(1).getOther());
                                departmentArgs.putString("content", schoolTags.get(schoolTags.size() -1).getName());
                            }
                            departmentArgs.putInt("type", SCHOOL);
                            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(TagDetail.class, departmentArgs).build());
                            break;
                        case R.id.tag_friend:
                            // The friend tag opens TagDetail for the first friend entry, using its
                            // name as the label.
                            if(friendTags == null || friendTags.isEmpty()){
                                break;
                            }
                            if(fragment instanceof HotFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_attribute_label",new StrPair("tab","hot"),new StrPair("attribute_type",friendTags.get(0).getName()));
                            }else if(fragment instanceof NewsFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_attribute_label",new StrPair("tab","new"),new StrPair("attribute_type",friendTags.get(0).getName()));
                            }
                            Bundle friendArgs = new Bundle();
                            friendArgs.putLong("tagId", friendTags.get(0).getTagid());
                            friendArgs.putInt("type", FRIEND);
                            friendArgs.putString("content",friendTags.get(0).getName());
                            friendArgs.putString("other",friendTags.get(0).getOther());
                            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(TagDetail.class,friendArgs).build());
                            break;
                        case R.id.tag_topic:
                            if(topicTags == null || topicTags.isEmpty()){
                                break;
                            }
                            if(fragment instanceof HotFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_topic_label",new StrPair("tab","hot"),new StrPair("topic_content",topicTags.get(0).getName()));
                            }else if(fragment instanceof NewsFeeds){
                                Analytics.onEvent(fragment.getActivity(),"main_topic_label",new StrPair("tab","new"),new StrPair("topic_content",topicTags.get(0).getName()));
                            }
                            // The page-type event distinguishes taps made inside TagDetail from
                            // taps on the main feeds.
                            if(fragment instanceof TagDetail){
                                Analytics.onEvent(fragment.getActivity(), "lab_del_pre_page",new StrPair("pre_page_type","tag_detail"));
                            }else if(fragment instanceof HotFeeds || fragment instanceof  NewsFeeds){
                                Analytics.onEvent(fragment.getActivity(), "lab_del_pre_page",new StrPair("pre_page_type","main_normal_tag"));
                            }
                            Bundle topicArgs = new Bundle();
                            topicArgs.putLong("tagId", topicTags.get(0).getTagid());
                            topicArgs.putInt("type", TOPIC);
                            topicArgs.putString("other",topicTags.get(0).getOther());
                            String activityTag = topicTags.get(0).getName();
                            topicArgs.putString("content", activityTag);
                            // The topic screen is started with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                            // added to the built intent, unlike the other tag screens.
                            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(TagDetail.class, topicArgs).build().setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
                            break;
                        case R.id.share:
                            // Sharing is handed to a new ShareHelper built from the news, the row
                            // and the fragment, with the tapped view passed along.
                            ShareHelper shareHelper = new ShareHelper(news, convertView, fragment);
                            shareHelper.share(v);
                            break;
                        case R.id.all_comments:
                            // Both targets receive the news and page 2 and use request code 111.
                            // AllComment opens when the news has comments and Comments when it has
                            // none. Only the AllComment path logs events.
                            Bundle args = new Bundle();
                            args.putSerializable("news", news);
                            args.putInt("page", 2);
                            if(news.getCommentCount() > 0){
                                if(fragment instanceof FeedDetail){
                                    Analytics.onEvent(fragment.getActivity(),"mes_dtl_click_view_comment");
                                }
                                if (fragment instanceof HotFeeds) {
                                    Analytics.onEvent(fragment.getActivity(), "main_click_view_comment",new StrPair("tab","hot"));

                                } else if (fragment instanceof NewsFeeds) {
                                    Analytics.onEvent(fragment.getActivity(), "main_click_view_comment",new StrPair("tab","new"));
                                }
                                fragment.startActivityForResult(ReusingActivityHelper.builder(fragment).setFragment(AllComment.class, args).build(), 111);
                            }else{
                                fragment.startActivityForResult(ReusingActivityHelper.builder(fragment).setFragment(Comments.class, args).build(), 111);
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
        };
        // Only these ids get the listener. Any other id reaching it falls into the default branch
        // and does nothing.
        ViewUtil.setChildOnClickListener(convertView, new int[]{ R.id.more, R.id.share, R.id.like, R.id.avatar , R.id.tag_department, R.id.tag_friend,
                R.id.tag_school,R.id.tag_sex ,R.id.tag_topic,R.id.all_comments},
                onClickListener);
        return convertView;
    }

    /**
     * Shows the per-post menu. Delete is offered as the third item only when the news's jt is
     * above 0, so case 2 is reachable only then.
     */
    private static void more(final News news, final BaseAdapter adapter, final BaseFragment fragment) {
        String[] items;
        if(news.getJt() > 0){
            items = new String[] { ResUtil.getString(R.string.report), ResUtil.getString(R.string.send_private_message), ResUtil.getString(R.string.delete) };
        }else{
            items = new String[]{ResUtil.getString(R.string.report), ResUtil.getString(R.string.send_private_message)};
        }
        DialogUtils.showItemsDialog(fragment.getActivity(), null, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){

                    case 0:
                        reportMessage(news,fragment);
                        break;
                    case 1:
                        // Option 1 messages the post owner, so floor 0 is passed together with the
                        // news avatar. The event records the "more_option" position.
                        if(fragment instanceof HotFeeds){
                            Analytics.onEvent(fragment.getActivity(),"main_click_owner_message",new StrPair("tab","hot"),new StrPair("state",UserUtil.getUserStatusString()),new StrPair("position","more_option"));
                        }else if(fragment instanceof NewsFeeds){
                            Analytics.onEvent(fragment.getActivity(),"main_click_owner_message",new StrPair("tab","new"),new StrPair("state",UserUtil.getUserStatusString()),new StrPair("position","more_option"));
                        }
                        sendPrivateMessage(news.getNid(), fragment, 0, news.getAvatar());
                        break;
                    case 2:
                        removeMessage(news,adapter,fragment);
                        break;
                }
            }
        });
    }
    /**
     * Asks for confirmation, then reports the comment by nid and floor using the shared
     * CommentApi. The success event and toast come only after the request succeeds.
     */
    private static void reportComment(final long nid, final int floor,final BaseFragment fragment){
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                if(commentApi == null){
                    commentApi = new CommentApi();
                }
                // The listener is built with the fragment, unlike reportMessage, whose listener
                // takes no argument and toasts through the application context.
                commentApi.report(nid,floor,new BaseBrinetoListener(fragment){
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        if (fragment instanceof HotFeeds) {
                            Analytics.onEvent(fragment.getActivity(), "main_click_report_comment",new StrPair("tab","hot"));

                        } else if (fragment instanceof NewsFeeds) {
                            Analytics.onEvent(fragment.getActivity(), "main_click_report_comment",new StrPair("tab","new"));
                        }
                        ToastUtil.toast(fragment,R.string.reportSucceed);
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
        DialogUtils.showConfirm(fragment.getActivity(),null, ResUtil.getString(R.string.sure_report),callback);
    }

    /**
     * Logs the report event as soon as the user confirms, before the request is sent. The success
     * toast waits for the NewsApi report to succeed.
     */
    private static void reportMessage(final News news,final BaseFragment fragment){
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                if(fragment instanceof NewsFeeds){
                    Analytics.onEvent(fragment.getActivity(), "main_click_report",new StrPair("tab","new"));
                }else if(fragment instanceof HotFeeds){
                    Analytics.onEvent(fragment.getActivity(), "main_click_report",new StrPair("tab","hot"));
                }
                new NewsApi().report(news.getNid(), new BaseBrinetoListener(){
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        ToastUtil.toast(App.get(), R.string.reportSucceed);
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
        DialogUtils.showConfirm(fragment.getActivity(), null, ResUtil.getString(R.string.sure_report),callback);
    }

    /**
     * Users whose status is approving or unapproved get a prompt whose confirm button opens
     * CheckIdentity, and no chat is started. All other users get a Session carrying the target
     * avatar, nid and floor, passed to Chat with from_detail_page set.
     */
    public static void sendPrivateMessage(long nid,final BaseFragment fragment,int floor,String toAvatar){
        if(UserUtil.getUserStatus() == UserUtil.APPROVING || UserUtil.getUserStatus() == UserUtil.UNAPPROVED) {
            DialogUtils.ConfirmCallback verifyCallback = new DialogUtils.BaseConfirmCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    Bundle args = new Bundle();
                    fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(CheckIdentity.class, args).build());
                }
            };
            DialogUtils.showConfirm(fragment.getActivity(), "尚未验证学校", ResUtil.getString(R.string.verify_college_sure), verifyCallback);
        } else {
            if(fragment instanceof HotFeeds){
                Analytics.onEvent(fragment.getActivity(), "main_click_commenter_message",new StrPair("tab","hot"));
            }else if(fragment instanceof NewsFeeds){
                Analytics.onEvent(fragment.getActivity(), "main_click_commenter_message",new StrPair("tab","new"));
            }
            Session s = new Session();
            s.toAvatar = toAvatar;
            s.nid = nid;
            // The floor picks the recipient within the post: callers pass 0 for the post owner and
            // the comment's floor for a commenter.
            s.toFloor = floor;
            Bundle args = new Bundle();
            args.putBoolean("from_detail_page", true);
            args.putSerializable("session_id",s);
            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(Chat.class,args).build());
        }
    }
    /**
     * Confirms, logs the event, then deletes the news through NewsApi. Only on success is the news
     * removed from the adapter, which must be a FeedsAdapter because of the cast in the callback.
     */
    private static void removeMessage(final News news, final BaseAdapter adapter, final BaseFragment fragment){
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                if(fragment instanceof NewsFeeds){
                    Analytics.onEvent(fragment.getActivity(), "main_click_remove",new StrPair("tab","new"));
                }else if(fragment instanceof HotFeeds){
                    Analytics.onEvent(fragment.getActivity(), "main_click_remove",new StrPair("tab","hot"));
                }
                new NewsApi().delete(news.getNid(), new BaseBrinetoListener(){
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        ((FeedsAdapter)adapter).removeNews(news);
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
        DialogUtils.showConfirm(fragment.getActivity(),null, ResUtil.getString(R.string.sure_delete),callback);
    }

    /**
     * Returns the index of the first character that Character.isWhitespace rejects, or -1 for
     * null, empty or blank input. Example: "\t ab" returns 2. The final -1 covers text that trim
     * does not reduce to empty but whose characters all count as whitespace.
     */
    private static int getFirstNonSpaceIndex(String str) {
        if (str == null || str.trim().length() == 0) {
            return -1;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Caches a row's views so rebinding avoids lookups. It is stored as the row's tag, and
     * fillNewItem treats any non-null tag as one of these.
     */
    private static final class NewsViewHolder {
        public ImageView header;
        public ImageView img;
        public TextView contentLarge;
        public DanmuGroupView danmuGroupView;
        public TextView content;
        public View body;
        public TextView comment;
        public TextView like;
        public ImageView more;
        public ImageView share;
        public View divider;

        public TextView tagTopic;
        public TextView tagSchool;
        public TextView tagFriend;
        public TextView tagDepartment;
        public ImageView tagSex;

        public TextView createTime;
        public View tagArea;

        public TextView buttonLeft;
        public TextView buttonRight;
        public TextView title;
        public TextView allComments;

        /** college view */
        public ImageView getGuideCollege;
        /**
         * Guide overlay views start null and are looked up only when their guide is first shown on
         * this holder. The hide paths therefore check for null before touching them.
         */
        public FrameLayout guideLayoutCollege;
        public RelativeLayout showGuideCollege;

        /** friend view */
        public ImageView getGuideFriend;
        /**
         * Friend guide layers. They are hidden and dismissed together, the same way as the college
         * pair.
         */
        public FrameLayout guideLayoutFriend;
        public RelativeLayout showGuideFriend;

        /** share view */
        public ImageView getGuideShare;
        /**
         * The share guide has a single layer plus its close button, unlike the two-layer college
         * and friend guides.
         */
        public RelativeLayout showGuideShare;
    }
}
