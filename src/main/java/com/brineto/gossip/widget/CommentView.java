/*
 * A comment box that inflates comment_view into itself and keeps an input field and an avatar
 * image. The setAvatarTop, setAvatarBottom, setAvatarLeft and setAvatarRight methods move the
 * avatar to one side by rewriting its gravity while keeping the crosswise component. They also
 * give the input a density-scaled margin on that side. getAvatarX and getAvatarY add the view's
 * own position to the avatar's offset. The view intercepts and consumes every touch, so no child,
 * the input included, receives touch events.
 */
package com.brineto.gossip.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brineto.gossip.R;

/**
 * 评论弹窗/窗口的ViewGroup, 里面持有一个EditText和一个ImageView
 */
public class CommentView extends FrameLayout {
    /**
     * Kept so the setAvatar methods can read the display density.
     */
    private Context mContext;
    private ImageView avatar;// 回复需要一个头像的坐标/位置, 参数值由这决定
    private EditText input;// 输入框

    public CommentView(Context context) {
        super(context);
        init(context);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root, the layout is attached as this view's children, so the lookups
        // below search this view.
        final View parent = inflater.inflate(R.layout.comment_view, this);
        input = (EditText) parent.findViewById(R.id.input);
        input.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false does not consume the event, so the field's normal touch handling
                // still runs.
                return false;
            }
        });
        // Turns off long-press handling on the field.
        input.setLongClickable(false);
        avatar = (ImageView) parent.findViewById(R.id.avatar_top_left);
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setAvatarTop() {
        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) avatar
                .getLayoutParams();
        // Keeps LEFT if it is set, and otherwise uses RIGHT. For example, BOTTOM|LEFT (0x53)
        // masked with LEFT (0x03) gives 0x03, so the result is TOP|LEFT.
        int g = Gravity.LEFT == (avatarParams.gravity & Gravity.LEFT) ? Gravity.LEFT
                : Gravity.RIGHT;
        avatarParams.gravity = Gravity.TOP | g;
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) input
                .getLayoutParams();
        // 16dp converted to pixels, e.g. 32px at density 2.0. The mutated params take effect at
        // the next layout pass.
        textParams.topMargin = (int) (16 * mContext.getResources()
                .getDisplayMetrics().density);
    }

    public void setAvatarBottom() {
        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) avatar
                .getLayoutParams();
        // Masking with RIGHT (0x05) keeps RIGHT only when both bits are set; LEFT (0x03) gives
        // 0x01, so the avatar falls back to LEFT.
        int g = Gravity.RIGHT == (avatarParams.gravity & Gravity.RIGHT) ? Gravity.RIGHT
                : Gravity.LEFT;
        avatarParams.gravity = Gravity.BOTTOM | g;
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) input
                .getLayoutParams();
        textParams.bottomMargin = (int) (16 * mContext.getResources()
                .getDisplayMetrics().density);
    }

    public void setAvatarLeft() {
        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) avatar
                .getLayoutParams();
        // Keeps BOTTOM if it is set, and otherwise uses TOP.
        int g = Gravity.BOTTOM == (avatarParams.gravity & Gravity.BOTTOM) ? Gravity.BOTTOM
                : Gravity.TOP;
        avatarParams.gravity = Gravity.LEFT | g;
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) input
                .getLayoutParams();
        // 21dp, e.g. 63px at density 3.0.
        textParams.leftMargin = (int) (21 * mContext.getResources()
                .getDisplayMetrics().density);
    }

    public void setAvatarRight() {
        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) avatar
                .getLayoutParams();
        // Keeps TOP if it is set, and otherwise uses BOTTOM.
        int g = Gravity.TOP == (avatarParams.gravity & Gravity.TOP) ? Gravity.TOP
                : Gravity.BOTTOM;
        avatarParams.gravity = Gravity.RIGHT | g;
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) input
                .getLayoutParams();
        textParams.rightMargin = (int) (21 * mContext.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Returns 0 until the avatar has been measured.
     */
    public float getAvatarMeasuredWidth() {
        return avatar.getMeasuredWidth();
    }

    public float getAvatarMeasuredHeight() {
        return avatar.getMeasuredHeight();
    }

    public float getAvatarX() {
        // getX() includes translation, while avatar.getLeft() is relative to the avatar's own
        // parent.
        return getX() + avatar.getLeft();
    }

    public float getAvatarY() {
        return getY() + avatar.getTop();
    }

    public EditText getEditText() {
        return input;
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    public boolean isNotEmpty() {
        if (input != null && input.getText() != null
                && !TextUtils.isEmpty(input.getText().toString().trim())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event keeps touches from reaching any child.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event, so touches never pass to views behind this one.
        return true;
    }
}
