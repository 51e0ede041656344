/*
 * Lets the user compose a post made of text, face codes picked from a panel, an optional image
 * passed in through the fragment arguments and an optional tag picked on the SearchTag screen.
 * When the post is sent, an image that was decoded into a bitmap is uploaded first, and the URL
 * from the upload response is handed to doPost; without a bitmap, doPost is called directly.
 * doPost issues NewsApi.add with this fragment as listener, so the fragment's onRequestSucceed and
 * onRequestFailed close the screen. The fields hasContent and hasImage and the tag label's text
 * decide whether leaving asks for confirmation. tagId and taginfo are set from the arguments or
 * from the picker's result, and the remove-tag dialog clears them.
 */
package com.brineto.gossip.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.face.ChatEmoji;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.face.FaceSelectLayout;
import com.brineto.gossip.helper.BaiduLocateHelper;
import com.brineto.gossip.helper.UpYunHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.netapi.NewsApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.BitmapUtils;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class CreateNew extends BaseFragment implements View.OnClickListener, ReusingActivity.onBackPressedCallback {
    private String path;
    private Bitmap bitmap;
    private View parent;
    private View actionBar;
    private ImageView showFaceIcon;
    private ImageView simage;
    private EditText contentTextView;
    private TextView tag;
    private FaceSelectLayout faceLayout;
    /**
     * Set on every text change, counting whitespace. Together with hasImage and the tag label, it
     * decides whether closing needs a confirmation.
     */
    private boolean hasContent;
    private boolean hasImage;
    /**
     * Nothing in this class assigns it, so every post sends 0 as its color.
     */
    private int backgroundColor = 0;
    private TagInfo taginfo;
    /**
     * A value of 0 means no tag. doPost uses it to choose which NewsApi.add overload to call.
     */
    private long tagId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.create_new, container, false);
        actionBar = parent.findViewById(R.id.actionbar);
        contentTextView = (EditText) parent.findViewById(R.id.text);
        contentTextView.setTextIsSelectable(true);

        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);

        // Without arguments, hasImage stays false and the text field keeps its layout styling with
        // no background resource. In that case simage is never assigned.
        if (getArguments() != null){
            hasImage = getArguments().getBoolean("isImageFeed");
            if (hasImage){
                path = getArguments().getString("url");
                initSmallImage();
                ViewUtil.showView(simage, false);
                contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                contentTextView.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // setMargins takes raw pixels, so these margins do not scale with screen density.
                param.setMargins(0, 40, 40, 0);
                contentTextView.setLayoutParams(param);
            }
            else {
                contentTextView.setBackgroundResource(R.drawable.cn_text_background);
            }
        }

        initFace();
        initTag();
        contentTextView.setHint(ResUtil.getString(R.string.creat_news_hint));
        contentTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled while there is text or an image, so an image post may
                // go out with no text.
                if (s.length() == 0 && !hasImage) {
                    if (actionBar != null)
                        ViewUtil.setViewEnabled(actionBar, R.id.right, false);
                } else {
                    if (actionBar != null)
                        ViewUtil.setViewEnabled(actionBar, R.id.right, true);
                }
                hasContent = s.toString().length() > 0;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the text at 14 wrapped lines. When the text goes past that, one character
                // is removed: the one before a collapsed caret inside the text, or else the last
                // one. The caret is then moved to the end.
                if (contentTextView.getLineCount() > 14) {
                    String str = s.toString();
                    int cursorStart = contentTextView.getSelectionStart();
                    int cursorEnd = contentTextView.getSelectionEnd();
                    // Example: text "hello" with the caret at 3 gives "he" + "lo" = "helo". With
                    // the caret at the end, or with a selected range, the else branch drops the
                    // last character instead.
                    if (cursorStart == cursorEnd && cursorStart < str.length() && cursorStart >= 1) {
                        str = str.substring(0, cursorStart - 1) + str.substring(cursorStart);
                    } else {
                        str = str.substring(0, s.length() - 1);
                    }

                    // setText fires this watcher again, so the line check runs once more on the
                    // shortened text.
                    contentTextView.setText(str);
                    contentTextView.setSelection(contentTextView.getText().length());
                }

                // The counter shows the current length out of 150. The toast fires only when the
                // length is exactly 150.
                int length = s == null ? 0 : s.length();
                ViewUtil.setTextView(parent, R.id.text_limit, String.format("%s/150", length));

                if (length == 150){
                    ToastUtil.toast(CreateNew.this, R.string.text_Limit_toast);
                }
            }
        });
        ViewUtil.setChildOnClickListener(parent, new int[] { R.id.small_image }, this);

        return parent;
    }

    private void initSmallImage(){
        simage = (ImageView) parent.findViewById(R.id.small_image);

        // The bitmap is decoded to the thumbnail's layout size. postMessage uploads the file only
        // when this field is non-null; otherwise it posts text only, even when hasImage is true.
        bitmap = BitmapUtils.getSampledBitmap(path, simage.getLayoutParams().width, simage.getLayoutParams().height);
        simage.setImageBitmap(bitmap);
    }

    private void initTag() {
        ImageView addTag = (ImageView) parent.findViewById(R.id.add_tag);
        addTag.setOnClickListener(this);
        tag =(TextView)parent.findViewById(R.id.select_tag_name);

        // A tag is taken from the arguments only when "tagName" is non-empty. Its id comes from
        // the long "tagIds", which Bundle.getLong returns as 0 when the key is absent, and 0
        // counts as no tag in doPost.
        if (getArguments() != null && !"".equals(getArguments().getString("tagName")) && getArguments().getString("tagName")!= null){
            String tagName = getArguments().getString("tagName");
            ViewUtil.setTextView(parent, R.id.select_tag_name, "#" + tagName);
            tagId= getArguments().getLong("tagIds");
            taginfo = new TagInfo(tagName,tagId);
        }
        ViewUtil.showView(tag, false);
        tag.setOnClickListener(this);
    }

    private void initFace() {
        contentTextView.setOnClickListener(this);

        showFaceIcon = (ImageView) parent.findViewById(R.id.btn_face);
        showFaceIcon.setOnClickListener(this);

        faceLayout = (FaceSelectLayout) parent.findViewById(R.id.face_view);
        faceLayout.setOnFaceItemClickListener(new FaceSelectLayout.onFaceItemClickListener() {
            @Override
            public void onFaceItemClick(ChatEmoji emoji) {
                // 如果点击了最后一个回退按钮,则调用删除键事件
                if (emoji.getId() == R.drawable.face_del_icon) {
                    // When the character before the caret is "]", the delete key removes back to
                    // the nearest "[" so a whole face code goes in one step. Example: "hi[abc]"
                    // with the caret at 7 finds "[" at 2 and deletes 2 to 7, leaving "hi".
                    // Otherwise one character is removed, and control falls through to the append
                    // check below.
                    int selection = contentTextView.getSelectionStart();
                    String text = contentTextView.getText().toString();
                    if (selection > 0) {
                        String lastChar = text.substring(selection - 1, selection);
                        if ("]".equals(lastChar)) {
                            int start = text.lastIndexOf("[", selection - 1);
                            int end = selection;
                            if (start >= 0) {
                                contentTextView.getText().delete(start, end);
                                return;
                            }
                        }
                        contentTextView.getText().delete(selection - 1, selection);
                    }
                }
                if (!TextUtils.isEmpty(emoji.getCharacter())) {
                    // Faces are added at the end of the text, as the comment below notes.
                    // Deleting, by contrast, works at the caret.
                    SpannableString spannableString = FaceConversionUtil.getInstace()
                            .addFace(getActivity(), emoji.getId(), emoji.getCharacter(), 19);
                    // append always inserts at the end of the text, not at the cursor position.
                    contentTextView.append(spannableString);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the keyboard shown and resizes the window, so the bottom controls stay above the
        // keyboard.
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCustomActionBar(parent, ResUtil.getString(R.string.post_message), R.drawable.back, R.drawable.bg_send_news);
        // The send button starts enabled even with empty text. postMessage still rejects empty
        // text-only posts.
        if (actionBar != null)
            ViewUtil.setViewEnabled(actionBar, R.id.right, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.complete, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.complete) {
            postMessage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                ViewUtil.hideKeyboard(v);
                // Asks before closing when there is text, a tag label or an image. The left button
                // finishes with RESULT_OK, while onBackPressed calls plain finish().
                if (hasContent || !"".equals(tag.getText().toString()) || hasImage) {
                    DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                        @Override
                        public void onPositive(DialogInterface dialog) {
                            super.onPositive(dialog);
                            finish(ReusingActivity.RESULT_OK);
                        }
                    };
                    DialogUtils.showConfirm(getActivity(), getString(R.string.close), getString(R.string.close_sure), callback);
                } else {
                    finish(ReusingActivity.RESULT_OK);
                }
                break;
            case R.id.right:
                postMessage();
                ViewUtil.hideKeyboard(v);
                break;
            case R.id.text:
                // Tapping the text field closes the face panel and resets the face icon before
                // bringing up the keyboard.
                if (!faceLayout.isHidden()) {
                    faceLayout.hide();
                    showFaceIcon.setSelected(false);
                }
                ViewUtil.showKeyboard(v);
                break;
            case R.id.small_image:
                ViewUtil.hideKeyboard(v);
                Analytics.onEvent(getActivity(), "pub_clicl_thumbnail");
                Bundle b = new Bundle();
                // ImageDetailFragment receives the same file path used for the thumbnail and the
                // upload.
                b.putString("path", path);
                startActivity(ReusingActivityHelper.builder(this)
                        .setFragment(ImageDetailFragment.class, b).build());
                break;
            case R.id.select_tag_name:
                // Confirming clears the label, taginfo and tagId, so doPost sends the post
                // untagged and writes no tag history.
                DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        super.onPositive(dialog);
                        tag.setText("");
                        taginfo = null;
                        tagId=0;
                        Analytics.onEvent(getActivity(), "pub_delete_topic_label", new StrPair("type",hasImage ? "pic" : "text"));
                    }
                };
                DialogUtils.showConfirm(getActivity(), "删除标签", ResUtil.getString(R.string.delete_tag_notify), callback);
                break;
            case R.id.add_tag:
                ViewUtil.hideKeyboard(v);
                // 113 is the request code that onActivityResult matches to read the picked tag.
                startActivityForResult(ReusingActivityHelper.builder(this).setFragment(SearchTag.class, null).build(), 113);
                break;
            case R.id.btn_face:
                ViewUtil.hideKeyboard(v);
                // Toggles between the face panel and the keyboard. The icon's selected state
                // follows the panel.
                if (!faceLayout.isHidden()) {
                    Analytics.onEvent(getActivity(), "pub_click_keyboard", new StrPair("type",hasImage ? "pic" : "text"));
                    faceLayout.hide();
                    ViewUtil.showKeyboard(contentTextView);
                    showFaceIcon.setSelected(false);
                }
                else {
                    Analytics.onEvent(getActivity(), "pub_click_emoticon", new StrPair("type",hasImage ? "pic" : "text"));
                    faceLayout.show();
                    showFaceIcon.setSelected(true);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void postMessage() {
        final String content = contentTextView.getText().toString();
        // Text made only of whitespace counts as empty unless there is an image.
        if (TextUtils.isEmpty(content.trim()) && !hasImage) {
            ToastUtil.toastError(this, R.string.empty_content);
            return;
        } else {
            showProgress(null, R.string.post_message);
            // Upload first, then post. The progress dialog stays up until the post's response, or
            // until the upload fails. The upload response's data.url becomes the image URL of the
            // post.
            if (bitmap != null) {
                // have image file
                UpYunHelper.uploadImageFile(path, 0, new BaseBrinetoListener(this) {
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        String imageUrl = data.data.getAsJsonObject().get("url").getAsString();
                        L.i("upyun image file : ", imageUrl);
                        doPost(content, imageUrl, backgroundColor);
                    }

                    @Override
                    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        // The upload's failure is routed through this fragment's onRequestFailed,
                        // so a 202 code from the upload would also finish the screen.
                        CreateNew.this.onRequestFailed(request, data);
                        dismissProgressDialog();
                        ViewUtil.hideKeyboard(contentTextView);
                    }

                    @Override
                    public void onError(Request<BrinetoResponse> request, DescribableException error) {
                        CreateNew.this.onError(request, error);
                    }
                });
            } else {
                doPost(content, null, backgroundColor);
            }

        }
    }

    @Override
    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestFailed(request, data);
        if (data.code == 202) {
            Analytics.onEvent(getActivity(), "pub_publish_success");
            ToastUtil.toastError(getActivity(), R.string.let_message_fly);
            finish(ReusingActivity.RESULT_OK, null);
        }
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        // A successful NewsApi.add response closes the composer with RESULT_OK.
        super.onRequestSucceed(request, data);
        Analytics.onEvent(getActivity(), "pub_publish_success");
        finish(ReusingActivity.RESULT_OK, null);
    }

    private void doPost(String content, String bitmapUrl, int color) {

        // Logged every time a post request is issued, including after an image upload.
        Analytics.onEvent(getActivity(), "pub_click_publish");
        // A tagId of 0 means no tag. Any other value is sent as a string and also recorded
        // in the local tag history. That history write happens as soon as the request is issued,
        // before the result is known.
        if (tagId == 0) {
            // The second argument is 2 when an image URL exists, and 0 otherwise.
            new NewsApi().add(content, !TextUtils.isEmpty(bitmapUrl) ? 2 : 0,
                    bitmapUrl, color, BaiduLocateHelper.getCity(), this);
        }else{
            new NewsApi().add(content, !TextUtils.isEmpty(bitmapUrl) ? 2 : 0,
                    bitmapUrl, color, BaiduLocateHelper.getCity(), String.valueOf(tagId), this);
            saveHistory(taginfo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 113:
                // After the tag is applied, the keyboard is shown again for further typing.
                if (resultCode == ReusingActivity.RESULT_OK && data != null) {
                    ViewUtil.showView(parent.findViewById(R.id.select_tag_name), false);
                    // The picked tag is read from the "tag" extra, the same key CreateTag uses for
                    // its result. A result without that extra keeps the tag picked before.
                    taginfo = data.getSerializableExtra("tag") != null ? (TagInfo)data.getSerializableExtra("tag") : taginfo;
                    if (taginfo != null) {
                        ViewUtil.setTextView(parent, R.id.select_tag_name, "#" + taginfo.getTn());
                        tagId = taginfo.getTid();
                        Analytics.onEvent(getActivity(), "pub_add_topic_label", new StrPair("label_name", taginfo.getTn()), new StrPair("type",hasImage ? "pic" : "text"));
                    }
                    ViewUtil.showKeyboard(contentTextView);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onDestroy() {
        // Dismisses the progress dialog so it is not left open when the fragment is destroyed
        // during a request.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Uses the same test as the left button: it closes at once when there is no text, no tag
        // label and no image, and otherwise asks first. It always returns true, so the activity
        // does not handle back itself.
        if (!hasContent && "".equals(tag.getText().toString()) && !hasImage) {
            finish();
        }
        else {
            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    finish();
                }
            };
            DialogUtils.showConfirm(getActivity(), ResUtil.getString(R.string.close),
                    ResUtil.getString(R.string.close_sure), callback);

        }
        return true;
    }

    /**
     * Tag history is stored in the "network_url" preferences under "hisTags" as "name,id;"
     * entries, most recent first, with no size limit. Example: history "b,2;a,1;" and tag a/1
     * gives the item "a,1;", which is cut out and put at the front: "a,1;b,2;". A new tag c/3
     * gives "c,3;b,2;a,1;". Tags with a null or empty name are not stored.
     */
    private void saveHistory(TagInfo tag)	{
        if(tag.getTn()==null||tag.getTn().equals(""))
            return;
        SharedPreferences sp = getActivity().getSharedPreferences("network_url",
                Context.MODE_PRIVATE);
        String longhistory = sp.getString("hisTags", "");
        String item=tag.getTn()+","+tag.getTid()+";";
        if (longhistory != null) {//有历史记录
            if (!longhistory.contains(item)) {//不包含，则添加
                StringBuilder sb = new StringBuilder(longhistory);
                sb.insert(0, item);
                sp.edit().putString("hisTags", sb.toString()).apply();
            }
            else {//已经包含，需要移动到前面
                StringBuilder sb = new StringBuilder(longhistory);
                // indexOf is evaluated twice, and both calls find the same first occurrence, so
                // only that occurrence is removed.
                sb.delete(sb.indexOf(item),sb.indexOf(item) + item.length());
                sb.insert(0, item);
                sp.edit().putString("hisTags", sb.toString()).apply();
            }
        }
    }
}
