/*
 * Backs a list of comments on one news item, identified by nid. Comments arrive in batches through
 * addComments, which appends them and then keeps the list that ListUtils.removeDuplicateWithOrder
 * returns. getView renders each comment with a floor label coloured by its type, an optional reply
 * prefix, emoticon spans and a cached avatar. Tapping an avatar logs an analytics event and calls
 * sendPrivateMessage, which either asks an unverified user to check their identity or opens a chat
 * about that floor.
 */
package com.brineto.gossip.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.fragment.Chat;
import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.model.Comment;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ListUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AllCommentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Comment> comments;
    /**
     * News id copied into every Session that sendPrivateMessage builds.
     */
    private long nid;
    private Context context;

    public AllCommentAdapter(LayoutInflater inflater, long nid, Context context) {
        this.inflater = inflater;
        this.nid = nid;
        this.context = context;
    }

    @Override
    public int getCount() {
        // comments stays null until the first addComments call, so the list shows no rows until
        // then.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when rows are added or removed.
        return position;
    }

    /**
     * Takes a direct index into comments and refreshes the list at once.
     */
    public void removeItem(int position) {
        comments.remove(position);
        notifyDataSetChanged();
    }

    public int getLastCommentFloor() {
        // Floor number of the last loaded comment, or 0 when none are loaded.
        return comments != null && !comments.isEmpty() ?
                comments.get(comments.size() - 1).getFloor() : 0;
    }

    public void addComments(List<Comment> cms) {
        if (comments == null) {
            comments = new ArrayList<>();
        }

        // cms must be non-null, since addAll is called on it directly. The merged list is then
        // replaced by whatever removeDuplicateWithOrder returns, so the field may refer to a new
        // list afterwards.
        comments.addAll(cms);
        comments = ListUtils.removeDuplicateWithOrder(comments);

        notifyDataSetChanged();
    }

    public void sendPrivateMessage(final int floor, String toAvatar) {
        // users with status 3 or 4 must verify their college first
        if (UserUtil.getUserStatus() == UserUtil.APPROVING ||
                UserUtil.getUserStatus() == UserUtil.UNAPPROVED) {
            DialogUtils.ConfirmCallback verifyCallback = new DialogUtils.BaseConfirmCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    // Keeps the base callback's behaviour before opening the CheckIdentity screen
                    // with empty arguments.
                    super.onPositive(dialog);
                    Bundle args = new Bundle();
                    context.startActivity(ReusingActivityHelper.builder(context)
                            .setFragment(CheckIdentity.class, args)
                            .build());
                }
            };

            DialogUtils.showConfirm(context, "尚未验证学校",
                    ResUtil.getString(R.string.verify_college_sure), verifyCallback);

        } else {
            // The Session carries the target's avatar, this news id and the floor to talk to. It
            // reaches the Chat fragment as a Serializable under session_id, together with
            // from_detail_page set to true.
            Session session = new Session();
            session.toAvatar = toAvatar;
            session.nid = nid;
            session.toFloor = floor;
            Bundle args = new Bundle();
            args.putBoolean("from_detail_page", true);
            args.putSerializable("session_id", session);
            context.startActivity(ReusingActivityHelper.builder(context)
                    .setFragment(Chat.class, args).build());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only item_comment rows exist in this adapter, so any recycled view can be reused as is.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_comment, parent, false);
        }

        final Comment comment = comments.get(position);
        String content = comment.getContent();

        // A reply gets the reply_n_fllor text, formatted with its target floor, put in front of
        // the body. For example, rFloor 5 yields that text with 5 followed by the comment, while 0
        // adds nothing.
        if (comment.getrFloor() > 0) {
            content = ResUtil.getString(R.string.reply_n_fllor, comment.getrFloor()) + content;
        }

        SpannableString spannableString = FaceConversionUtil.getInstace().
                getExpressionString(App.get(), content, 18);
        ViewUtil.setTextView(convertView, R.id.tv_content, spannableString);

        // 2592000000 ms is 30 × 86,400,000, that is, thirty days after the moment the row is
        // bound.
        ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_header);
        // avatar cache expires after 30 days
        ViewUtil.requestCacheImageWithExpiration(avatar, comment.getAvatar(),
                R.drawable.default_news_avatar, null, System.currentTimeMillis() + 2592000000L);
        // Comments by the author use lz_at_floor instead of at_floor for the floor label.
        TextView floorView = ViewUtil.setTextView(convertView, R.id.tv_floor,
                ResUtil.getString(comment.isAuthor() ? R.string.lz_at_floor : R.string.at_floor, comment.getFloor()));

        // Every branch sets a colour, including default, because a recycled row would otherwise
        // keep the previous comment's colour. Types 1–2 and 3–4 share colours; 0 and any unlisted
        // value fall back to gray.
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
            // The listener is replaced on every bind and captures this row's final comment, so a
            // recycled view opens a chat for the comment it currently shows.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.onEvent(context, "feed_com_click_normal_message",
                            new StrPair("status", UserUtil.getUserStatusString()));
                    sendPrivateMessage(comment.getFloor(), comment.getAvatar());
                }
            });
        }

        return convertView;
    }
}
