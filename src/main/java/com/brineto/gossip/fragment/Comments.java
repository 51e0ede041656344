/*
 * Hosts a full-width square area where the user drags a floating comment box over a news item's
 * content and posts text, including bracketed emoji tokens, to that item. onCreateView reads the
 * placement, reply target and source page from the arguments, then showCommentLayout builds the
 * square area and the comment box, and initFace wires the emoji panel. onTouch moves the box while
 * keeping it inside the square. comment() sends the text with the box's relative position and, on
 * success, returns the news with its comment count raised by one. onBackPressed either asks for
 * confirmation when text is present or returns the news unchanged.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.face.ChatEmoji;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.face.FaceSelectLayout;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.NewsDisplayType;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.CommentApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.Guide;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DanmuThreadPoolUtil;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.CommentView;

import java.util.Calendar;
import java.util.Random;

/**
 * 弹幕评论
 */
public class Comments extends BaseFragment implements View.OnTouchListener, ReusingActivity.onBackPressedCallback {
	private CommentView commentView;
	private News news;

	private View parent;
	private RelativeLayout viewContainer;

	// 用于判断坐标的旧值
	private int currentX;
	private int currentY;
	/**
	 * True only when both coordinates are nonzero, so x=0, y=50 still falls back to a random
	 * position.
	 */
	private boolean hasLocation;

	private Calendar rightNow = Calendar.getInstance();
	/**
	 * Zero means a comment on the item itself; any other value is the floor being replied to,
	 * which changes the hint text and the analytics event.
	 */
	private int replyFloor;
	/**
	 * 1 is reported as feed_comment, 2 as message_detail, and every other value as home in each
	 * analytics call.
	 */
	private int commentsFrom;

	private DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
	private EditText contentTextView;
	private FaceSelectLayout faceLayout;
	private ImageView showFaceIcon;
	/**
	 * Falls back to -1 when the argument is absent, and is passed straight to
	 * NewsHelper.fillNewItem.
	 */
	private int index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (getArguments() != null) {
			currentX = getArguments().getInt("x");
			currentY = getArguments().getInt("y");
			news = (News) getArguments().getSerializable("news");
			// Ties the news object to this fragment instance; onDestroy clears scheduled work
			// keyed by the same news.
			news.fragmentId = hashCode();
			commentsFrom = getArguments().getInt("commentsFrom");
			hasLocation = currentX != 0 && currentY != 0;
			replyFloor = getArguments().getInt("floor");
			index = getArguments().getInt("index", -1);
		}

		if (news == null) {
			finish();
		}

		parent = NewsHelper.fillNewItem(inflater, R.layout.comment, null, news, container, 0, rightNow, NewsDisplayType.DETAIL,
				true, this, 0, 0, index);
		ViewUtil.setChildOnClickListener(parent, new int[] { R.id.expression, R.id.check_image, R.id.container }, this);
		if (news.getImg() == null) {
			ViewUtil.goneView(parent.findViewById(R.id.check_image), false);
		} else {
			ViewUtil.showView(parent.findViewById(R.id.check_image), false);
		}
		viewContainer = (RelativeLayout) parent.findViewById(R.id.container);

		showCommentLayout();
		return parent;
	}

	private void showCommentLayout() {
		viewContainer.setVisibility(View.VISIBLE);
		// Width and height are both set to the screen width, so the area is square; onTouch relies
		// on this when it bounds vertical moves by widthPixels.
		int w = dm.widthPixels;
		ViewGroup.LayoutParams lp = viewContainer.getLayoutParams();
		lp.height = w;
		lp.width = w;

		viewContainer.setLayoutParams(lp);

		// The guide overlay appears until its Get button stores the flag, so it shows only until
		// the user first dismisses it.
		if (!Pref.get("guide_helper_pref").getBoolean("guide_send_barrage", false)) {
			final RelativeLayout sendBarragesLayout = (RelativeLayout) parent.findViewById(R.id.guide_send_barrages);
			sendBarragesLayout.setLayoutParams(lp);
			ViewUtil.showView(sendBarragesLayout, false);
			parent.findViewById(R.id.get).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Guide.GuideHelper.set("guide_send_barrage", true);
					ViewUtil.goneView(sendBarragesLayout, false);
				}
			});
		}

		commentView = new CommentView(getActivity());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (!hasLocation) {

			// The bounds leave room for a box about 120dp wide within the full width and 60dp high
			// within the top half. Example: 1080x1920 at density 3 gives left in [0, 720) and top
			// in [0, 780).
			int left = new Random().nextInt(dm.widthPixels - (int) (dm.density * 120));
			int top = new Random().nextInt(dm.heightPixels / 2 - (int) (dm.density * 60));

			LogCat.L.e("left: " + left + " top: " + top);

			layoutParams.leftMargin = left;
			layoutParams.topMargin = top;
		} else {
			layoutParams.leftMargin = currentX;
			layoutParams.topMargin = currentY;
		}
		commentView.setLayoutParams(layoutParams);
		commentView.setOnTouchListener(this);
		if (replyFloor != 0) {
			commentView.getEditText().setHint(ResUtil.getString(R.string.reply_n_fllor, replyFloor));
		} else {
			commentView.getEditText().setHint(ResUtil.getString(R.string.comment_lz));
		}
		viewContainer.addView(commentView);

		initFace();
	}

	private void initFace() {
		contentTextView = commentView.getEditText();
		contentTextView.setOnClickListener(this);

		showFaceIcon = (ImageView) parent.findViewById(R.id.expression);
		showFaceIcon.setOnClickListener(this);
		faceLayout = (FaceSelectLayout) parent.findViewById(R.id.face_view);
		faceLayout.setOnFaceItemClickListener(new FaceSelectLayout.onFaceItemClickListener() {

			@Override
			public void onFaceItemClick(ChatEmoji emoji) {
				// The delete item still reaches the append check below, so it inserts text only if
				// it carries a character. Example: "hi[smile]" with the cursor at 9 finds "[" at 2
				// and deletes 2..9, leaving "hi".
				if (emoji.getId() == R.drawable.face_del_icon) {
					int selection = contentTextView.getSelectionStart();
					String text = contentTextView.getText().toString();
					if (selection > 0) {
						// an emoji is stored as "[...]", so a closing bracket removes the whole token
						String lastChar = text.substring(selection - 1, selection);
						if ("]".equals(lastChar)) {
							int start = text.lastIndexOf("[", selection - 1);
							// An unmatched "]" falls through and removes only the one character
							// before the cursor.
							if (start >= 0) {
								contentTextView.getText().delete(start, selection);
								return;
							}
						}
						contentTextView.getText().delete(selection - 1, selection);
					}
				}
				if (!TextUtils.isEmpty(emoji.getCharacter())) {
					SpannableString spannableString = FaceConversionUtil.getInstace().addFace(getActivity(), emoji.getId(),
							emoji.getCharacter(), 16);
					contentTextView.append(spannableString);
				}
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		// Masking drops the pointer index bits, so multi-touch variants of these actions are
		// matched by their base action.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			ViewUtil.hideKeyboard(contentTextView);
			switch (commentsFrom) {
			case 1:
				Analytics.onEvent(getActivity(), "dtl_pack_up_keyboard", new StrPair("original_page", "feed_comment"));
				break;
			case 2:
				Analytics.onEvent(getActivity(), "dtl_pack_up_keyboard", new StrPair("original_page", "message_detail"));
				break;
			default:
				Analytics.onEvent(getActivity(), "dtl_pack_up_keyboard", new StrPair("original_page", "home"));
				break;
			}
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) commentView.getLayoutParams();
			// Stores the finger's offset inside the box, so later moves keep the same grip point
			// instead of snapping the corner to the finger.
			currentX = X - lParams.leftMargin;
			currentY = Y - lParams.topMargin;
			break;
		case MotionEvent.ACTION_UP:
			ViewUtil.showKeyboard(contentTextView);
			faceLayout.hide();
			break;
		case MotionEvent.ACTION_MOVE:
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentView.getLayoutParams();
			// The new margin is applied only when it lies strictly between 0 and the space left
			// beside the box. Example: grip offset 100 and rawX 500 give leftMargin 400 on a
			// 1080px screen when the box is narrower than 680px.
			if (X - currentX > 0 && X - currentX < dm.widthPixels - commentView.getMeasuredWidth()) {
				layoutParams.leftMargin = X - currentX;
				// Within one avatar width of either side, the avatar moves to the opposite side of
				// the box; between those zones it keeps its last side.
				if (X - currentX < commentView.getAvatarMeasuredWidth()) {
					commentView.setAvatarLeft();
				} else if (X - currentX > dm.widthPixels - commentView.getMeasuredWidth() - commentView.getAvatarMeasuredWidth()) {
					commentView.setAvatarRight();
				}
			}
			if (Y - currentY > 0 && Y - currentY < dm.widthPixels - commentView.getMeasuredHeight()) {
				layoutParams.topMargin = Y - currentY;
			}
			commentView.setLayoutParams(layoutParams);
			break;
		default:
			break;
		}
		viewContainer.invalidate();
		// Returning false lets the click listener still receive the touch.
		return false; // 此处必须返回false，否则OnClickListener获取不到监听
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the keyboard on entry and resizes the window around it instead of covering the
		// comment area.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setCustomActionBarText(parent, ResUtil.getString(R.string.add_comments), R.drawable.back, R.string.issue);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			switch (commentsFrom) {
			case 1:
				Analytics.onEvent(getActivity(), "dtl_click_return", new StrPair("original_page", "feed_comment"));
				break;
			case 2:
				Analytics.onEvent(getActivity(), "dtl_click_return", new StrPair("original_page", "message_detail"));
				break;
			default:
				Analytics.onEvent(getActivity(), "dtl_click_return", new StrPair("original_page", "home"));
				break;
			}
			// Runs the same confirm-or-return logic as the system back key.
			onBackPressed();
			faceLayout.hide();
			ViewUtil.hideKeyboard(v);
			break;
		case R.id.right:
			comment(replyFloor);
			faceLayout.hide();
			ViewUtil.hideKeyboard(v);
			break;
		case R.id.container:
			faceLayout.hide();
			ViewUtil.hideKeyboard(v);
			break;
		case R.id.check_image:
			faceLayout.hide();
			ViewUtil.hideKeyboard(v);
			if (news.getImg() != null) {
				switch (commentsFrom) {
				case 1:
					Analytics.onEvent(getActivity(), "dtl_click_picture", new StrPair("original_page", "feed_comment"));
					break;
				case 2:
					Analytics.onEvent(getActivity(), "dtl_click_picture", new StrPair("original_page", "message_detail"));
					break;
				default:
					Analytics.onEvent(getActivity(), "dtl_click_picture", new StrPair("original_page", "home"));
					break;
				}
				Bundle args = new Bundle();
				args.putString("url", news.getImg());
				// Opens the image full size in a new ReusingActivity that hosts
				// ImageDetailFragment with the URL.
				startActivity(ReusingActivityHelper.builder(this).setFragment(ImageDetailFragment.class, args).build());
			}
			break;
		case R.id.expression:
			ViewUtil.hideKeyboard(v);
			// The expression button toggles between the emoji panel and the keyboard, and its
			// selected state marks when the panel is open.
			if (faceLayout.isHidden()) {
				switch (commentsFrom) {
				case 1:
					Analytics.onEvent(getActivity(), "dtl_click_emoticon", new StrPair("original_page", "feed_comment"));
					break;
				case 2:
					Analytics.onEvent(getActivity(), "dtl_click_emoticon", new StrPair("original_page", "message_detail"));
					break;
				default:
					Analytics.onEvent(getActivity(), "dtl_click_emoticon", new StrPair("original_page", "home"));
					break;
				}
				faceLayout.show(4);
				showFaceIcon.setSelected(true);
			} else {
				switch (commentsFrom) {
				case 1:
					Analytics.onEvent(getActivity(), "dtl_click_keyboard", new StrPair("original_page", "feed_comment"));
					break;
				case 2:
					Analytics.onEvent(getActivity(), "dtl_click_keyboard", new StrPair("original_page", "message_detail"));
					break;
				default:
					Analytics.onEvent(getActivity(), "dtl_click_keyboard", new StrPair("original_page", "home"));
					break;
				}
				faceLayout.hide();
				ViewUtil.showKeyboard(contentTextView);
				showFaceIcon.setSelected(false);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DanmuThreadPoolUtil.getInstance().clearScheduledExecutor(news);
	}

	private String getCommentPosition() {
		// Divides the avatar coordinates by the screen width and the container height and formats
		// each with two decimals, separated by a comma; this string is both logged and sent with
		// the comment.
		return String.format("%.2f,%.2f", Float.valueOf(commentView.getAvatarX() / dm.widthPixels),
				Float.valueOf(commentView.getAvatarY() / viewContainer.getHeight()));
	}

	private void comment(final int replyFloor) {
		final String content = commentView.getText();
		// Emptiness is decided by CommentView, while the 300-character limit is checked on the
		// trimmed text.
		if (!commentView.isNotEmpty()) {
			ToastUtil.toast(this, "同学，你并没有输入内容~");
		} else if (content.trim().length() > 300) {
			ToastUtil.toast(this, "同学，你输入的内容太多了哦~");
		} else {
			switch (commentsFrom) {
			case 1:
				Analytics.onEvent(getActivity(), "dtl_click_publish_comment", new StrPair("x,y", getCommentPosition()),
						new StrPair("length", String.valueOf(content.length())), new StrPair("original_page", "feed_comment"));
				if (replyFloor == 0) {
					Analytics.onEvent(getActivity(), "dtl_click_reply_picture", new StrPair("original_page", "feed_comment"));
				} else {
					Analytics.onEvent(getActivity(), "dtl_click_reply_barrage", new StrPair("original_page", "feed_comment"));
				}
				break;
			case 2:
				Analytics.onEvent(getActivity(), "dtl_click_publish_comment", new StrPair("x,y", getCommentPosition()),
						new StrPair("length", String.valueOf(content.length())), new StrPair("original_page", "message_detail"));
				if (replyFloor == 0) {
					Analytics.onEvent(getActivity(), "dtl_click_reply_picture", new StrPair("original_page", "message_detail"));
				} else {
					Analytics.onEvent(getActivity(), "dtl_click_reply_barrage", new StrPair("original_page", "message_detail"));
				}
				break;
			default:
				Analytics.onEvent(getActivity(), "dtl_click_publish_comment", new StrPair("x,y", getCommentPosition()),
						new StrPair("length", String.valueOf(content.length())), new StrPair("original_page", "home"));
				if (replyFloor == 0) {
					Analytics.onEvent(getActivity(), "dtl_click_reply_picture", new StrPair("original_page", "home"));
				} else {
					Analytics.onEvent(getActivity(), "dtl_click_reply_barrage", new StrPair("original_page", "home"));
				}
				break;
			}
			// Position is computed again at send time, after the analytics events have been
			// logged.
			new CommentApi().add(news.getNid(), content, replyFloor, getCommentPosition(), 1, new BaseBrinetoListener(Comments.this) {
				@Override
				public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
					super.onRequestSucceed(request, data);
					// Only the local copy is incremented; it is sent back under the same result
					// code and extra key that onBackPressed uses, so the caller can read the
					// updated news either way.
					news.setCommentCount(news.getCommentCount() + 1);
					Intent args = new Intent();
					args.putExtra("I am a news, hahaha!", news);
					Comments.this.finish(19870814, args);
				}
			});
		}
	}

	@Override
	public boolean onBackPressed() {
		// Unsent text requires confirmation, and discarding it finishes with RESULT_CANCELED
		// without returning the news.
		if (commentView.isNotEmpty()) {
			DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
				@Override
				public void onPositive(DialogInterface dialog) {
					super.onPositive(dialog);
					Comments.this.finish(Activity.RESULT_CANCELED);
				}
			};
			DialogUtils.showConfirm(getActivity(), ResUtil.getString(R.string.close), ResUtil.getString(R.string.close_sure),
					callback);
		} else {
			Intent data = new Intent();
			data.putExtra("I am a news, hahaha!", news);
			finish(19870814, data);
		}
		// Both branches return true, whether or not the fragment finishes.
		return true;
	}
}
