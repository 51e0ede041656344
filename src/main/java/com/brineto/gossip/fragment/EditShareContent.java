/*
 * Lets the user edit a Sina Weibo post and share it through the Umeng social service. onCreateView
 * reads the fragment arguments and prefills the field with the content, a suffix and, for
 * non-invite shares, a share URL. A TextWatcher keeps the text within MAXLINES lines and updates
 * the character counter. The right action builds the share media, signs in to Sina first if
 * needed, and then directShare posts it, shows the result in a toast and finishes. The left action
 * closes, asking for confirmation while the field holds text.
 */
package com.brineto.gossip.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.brineto.gossip.R;
import com.brineto.gossip.helper.ShareHelper;
import com.brineto.gossip.netapi.NewsApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.FileUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ScreenShotUtils;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.io.File;

public class EditShareContent extends BaseFragment {

	private String content;
	private String img;
	private boolean isInvite;
	private EditText contentTextView;
	/**
	 * Updated on every text change, so the prefill at setText already makes it true; close() skips
	 * the confirmation only when the user has emptied the field.
	 */
	private boolean hasContent;
	private final int MAXLINES = 8;
	private View parent;
	private String shareId;
	private long nid;

	/**
	 * Shared by onCreateView (SSO handler), onClick (share media, OAuth) and directShare, so the
	 * media set in onClick is what directShare posts.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		parent = inflater.inflate(R.layout.edit_share_content, container,
				false);
		if (getArguments() != null) {
			content = getArguments().getString("content");
			img = getArguments().getString("img");
			shareId = getArguments().getString("shareId");
			nid = getArguments().getLong("nid");
			isInvite = getArguments().getBoolean("invite2Share", false);
		}
		// An invite replaces any passed content with the invite text, and the share URL is left
		// out further down.
		if (isInvite) {
			content = ResUtil.getString(R.string.invite_share_weibo);
		}
		contentTextView = (EditText) parent.findViewById(R.id.text);
		contentTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				hasContent = s.toString().length() > 0;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 此处响应输入
				if (contentTextView.getLineCount() > MAXLINES) {
					// The field is over MAXLINES, so the characters past the last line that fits are
					// dropped: those before a collapsed caret that sits inside the text, otherwise the
					// last ones. setText runs this watcher again, which trims the rest if the text
					// still does not fit and sets the counter.
					String text = s.toString();
					// For example, with 300 characters and the eighth line ending at 280, over is
					// 20; the floor of 1 makes each pass remove at least one character.
					int over = Math.max(1, s.length() - contentTextView.getLayout().getLineEnd(MAXLINES - 1));
					int selectionStart = contentTextView.getSelectionStart();
					int selectionEnd = contentTextView.getSelectionEnd();
					// A caret at 150 with over 20 removes characters 130 to 149 and keeps the
					// tail; a selection, or a caret at the end or too near the start, cuts from
					// the end instead.
					if (selectionStart == selectionEnd
							&& selectionStart < text.length()
							&& selectionStart >= over)
						text = text.substring(0, selectionStart - over)
								+ text.substring(selectionStart);
					else
						text = text.substring(0, s.length() - over);
					contentTextView.setText(text);
					contentTextView.setSelection(contentTextView.getText()
							.length());
					return;
				}
				// The 144 is only displayed; nothing here caps the length at it.
				int length = s == null ? 0 : s.length();
				ViewUtil.setTextView(parent, R.id.text_limit,
						String.format("%s/144", length));
			}
		});
		StringBuilder sb = new StringBuilder();
		// A 100-character content becomes its first 80 characters plus an ellipsis, 81 in all,
		// before the suffix is added.
		if (content.length() > 80) {
			String str80 = content.substring(0, 80);
			sb.append(str80);
			sb.append("…");
		} else {
			sb.append(content);
		}
		sb.append(ResUtil.getString(R.string.at_us));
		if (!isInvite) {
			sb.append(ShareHelper.getShareUrl(shareId));
		}
		// This setText fires the watcher, which sets hasContent, fills the counter and trims the
		// text if it runs past MAXLINES.
		contentTextView.setText(sb.toString());
		contentTextView.setSelection(sb.toString().length());
		// The Sina SSO handler is set on the shared controller before any OAuth call in onClick
		// can use it.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opens the keyboard with the screen and resizes the layout, so the field stays visible
		// above it.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setCustomActionBarText(parent, ResUtil.getString(R.string.weibo_share),
				R.drawable.back, R.string.share);
	}

	private void close() {
		if (!hasContent) {
			finish();
		} else {
			DialogUtils.ConfirmCallback dismiss = new DialogUtils.BaseConfirmCallback() {

				@Override
				public void onPositive(DialogInterface dialog) {
					super.onPositive(dialog);
					finish();
				}
			};
			DialogUtils.showConfirm(getActivity(),
					ResUtil.getString(R.string.close),
					ResUtil.getString(R.string.close_sure), dismiss);
		}
	}

	private void directShare() {
		mController.directShare(getActivity(), SHARE_MEDIA.SINA,
				new SocializeListeners.SnsPostListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						String showText = "";
						// Only code 200 counts as success; any other code is shown in the toast
						// next to the failure text.
						if (eCode == 200) {
							showText = "分享成功";
							// For a news share, the share count is reported to the server and the
							// cached screenshot named after nid is deleted.
							if (!isInvite && nid > 0) {
								NewsApi newsApi = new NewsApi();
								newsApi.shareCount(nid,
										new BaseBrinetoListener() {
										});
								File file = ScreenShotUtils.getFileByName(
										getActivity(), nid + ".png");
								if (file.exists()) {
									FileUtil.recursionDeleteFile(file);
								}
							}
						} else {
							showText = "分享失败 [" + eCode + "]";
						}
						ToastUtil.toast(getActivity(), showText);
						// The fragment finishes after both success and failure.
						finish();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			close();
			break;
		case R.id.right:
			UMImage urlImage = null;
			// A news share uses the passed img; an invite uses the bundled app icon bitmap.
			if (!isInvite) {
				urlImage = new UMImage(getActivity(), img);
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.about_icon);
				urlImage = new UMImage(getActivity(), bitmap);
			}
			SinaShareContent sinaContent = new SinaShareContent(urlImage);
			// The share text is read from the field at tap time, so the user's edits are what get
			// posted.
			String shareContent = contentTextView.getText().toString();
			sinaContent.setShareContent(shareContent);
			mController.setShareMedia(sinaContent);
			// Without a Sina session, OAuth runs first and the post is sent only when it
			// completes; on error or cancel nothing happens and the fragment stays open.
			if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.SINA)) {
				directShare();
			} else {
				mController.doOauthVerify(getActivity(), SHARE_MEDIA.SINA,
						new SocializeListeners.UMAuthListener() {

							@Override
							public void onStart(SHARE_MEDIA platform) {

							}

							@Override
							public void onError(SocializeException e,
									SHARE_MEDIA platform) {

							}

							@Override
							public void onComplete(Bundle value,
									SHARE_MEDIA platform) {
								directShare();
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {

							}
						});
			}
			break;
		default:
			// Other ids go to the base fragment's handler.
			super.onClick(view);
			break;
		}
	}
}
