/*
 * Drives a news detail screen whose row 0 is the news item itself and whose rows 1 onward are its
 * comments, so getItem, removeItem and getView all subtract one to reach the comments list. Row 0
 * is filled by NewsHelper and wired with more, like, avatar and share handlers. Comment rows reuse
 * the comment layout with floor colours and reply prefixes. page picks the analytics tab label,
 * new or hot, sent with share and message events. Avatar taps hand off to the owning FeedDetail's
 * sendPrivateMessage.
 */
package com.brineto.gossip.adapter;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.fragment.FeedDetail;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.helper.ShareHelper;
import com.brineto.gossip.model.Comment;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.NewsDisplayType;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DetailAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Comment> comments;
    private News news;
    /**
     * Taken once when the adapter is built and passed to every header bind.
     */
    private Calendar rightNow = Calendar.getInstance();
    private View.OnClickListener detailListener;
    private FeedDetail fragment;
    private int page;
    /**
     * Holds the last bound header view, which the share handler passes to ShareHelper.
     */
    private View shareView;

    public DetailAdapter(LayoutInflater inflater, News news,
                         View.OnClickListener detailListener, FeedDetail fragment, int page) {
        this.inflater = inflater;
        this.news = news;
        this.detailListener = detailListener;
        this.fragment = fragment;
        this.page = page;
    }

    public void addComments(List<Comment> cms) {
        if (comments == null) {
            comments = new ArrayList<>();
        }

        // Appends without removing duplicates; cms must be non-null.
        comments.addAll(cms);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Header row: getItemViewType returns 0 here, so convertView is either null or a previous
        // header, never a comment row.
        if (position == 0) {
            convertView = NewsHelper.fillNewItem(inflater, R.layout.news_detail, convertView,
                    news, parent, 0, rightNow, NewsDisplayType.DETAIL, true,
                    fragment, position, 0,
                    -1);

            // NewsHelper wires its own item clicks first; the fragment's detailListener is then
            // set on the more, like and avatar views.
            NewsHelper.setNewItemOnClickListener(this, fragment, convertView, news);

            ViewUtil.setChildOnClickListener(convertView,
                    new int[]{R.id.more, R.id.like, R.id.avatar}, detailListener);

            shareView = convertView;
            ImageView share = (ImageView) convertView.findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the soft keyboard before the share flow starts.
                    ViewUtil.hideKeyboard(v);
                    // page 2 is the "new" tab, page 3 the "hot" tab
                    switch (page) {
                        case 2:
                            Analytics.onEvent(fragment.getActivity(), "dtl_click_share",
                                    new StrPair("tab", "new"));
                            break;
                        case 3:
                            Analytics.onEvent(fragment.getActivity(), "dtl_click_share",
                                    new StrPair("tab", "hot"));
                            break;
                        default:
                            break;
                    }

                    // A new ShareHelper is made for each tap, using the stored header view.
                    ShareHelper helper = new ShareHelper(news, shareView, fragment);
                    helper.share(v);
                }
            });
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_comment, parent, false);
            }

            // Comment rows are offset by the header: with 3 comments getCount is 4, and position 2
            // shows comments[1].
            final Comment comment = comments.get(position - 1);
            String content = comment.getContent();

            if (comment.getrFloor() > 0) {
                content = ResUtil.getString(R.string.reply_n_fllor, comment.getrFloor()) + content;
            }

            SpannableString spannableString = FaceConversionUtil.getInstace().
                    getExpressionString(App.get(), content, 18);
            ViewUtil.setTextView(convertView, R.id.tv_content, spannableString);

            ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_header);
            // avatar cache expires after 30 days
            ViewUtil.requestCacheImageWithExpiration(avatar, comment.getAvatar(),
                    R.drawable.default_news_avatar, null, System.currentTimeMillis() + 2592000000L);

            TextView floorView = ViewUtil.setTextView(convertView, R.id.tv_floor,
                    ResUtil.getString(comment.isAuthor() ? R.string.lz_at_floor : R.string.at_floor, comment.getFloor()));

            // Colour is set in every branch so recycled rows don't keep an old colour. Types 1–2
            // and 3–4 share colours; all others are gray.
            switch (comment.getIt()) {
                case 0:
                    floorView.setTextColor(ResUtil.getColor(R.color.text_gray));
                    break;
                case 1:
                case 2:
                    floorView.setTextColor(ResUtil.getColor(R.color.comment_type_1));
                    break;
                case 3:
                case 4:
                    floorView.setTextColor(ResUtil.getColor(R.color.comment_type_2));
                    break;
                default:
                    floorView.setTextColor(ResUtil.getColor(R.color.text_gray));
                    break;
            }

            if (avatar != null) {
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only pages 2 and 3 log a tab event; the status event below is logged for
                        // every page.
                        switch (page) {
                            case 2:
                                Analytics.onEvent(fragment.getActivity(), "dtl_click_normal_message",
                                        new StrPair("tab", "new"));
                                break;
                            case 3:
                                Analytics.onEvent(fragment.getActivity(), "dtl_click_normal_message",
                                        new StrPair("tab", "hot"));
                                break;
                            default:
                                break;
                        }

                        Analytics.onEvent(fragment.getActivity(), "dtl_click_normal_message",
                                new StrPair("status", UserUtil.getUserStatusString()));
                        // Here the chat or verification flow is left to the fragment, not handled
                        // in the adapter.
                        fragment.sendPrivateMessage(comment.getFloor(), comment.getAvatar());
                    }
                });
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the News object rather than a Comment, so callers must check the
        // type.
        return position > 0 ? comments.get(position - 1) : news;
    }

    public void removeItem(int position) {
        // Takes an adapter position, not a comment index: removeItem(1) drops the first comment.
        comments.remove(position - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Never below 1, since the header row is present even before any comments load.
        return comments == null ? 1 : comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public int getLastCommentFloor() {
        // The last comment's floor, or 0 when none are loaded.
        return comments != null && !comments.isEmpty() ?
                comments.get(comments.size() - 1).getFloor() : 0;
    }
}
