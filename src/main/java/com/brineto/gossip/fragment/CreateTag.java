/*
 * Lets the user create a tag from a name and an introduction. The name is prefilled from the host
 * activity's intent. Each field's watcher checks its own new text together with the other field's
 * text, so the send button is enabled only while both are non-empty. On submit, the trimmed name
 * and the intro are checked and sent with TagApi.newtag, with this fragment as listener. On
 * success, the response data is parsed into a TagInfo and returned with RESULT_OK under the "tag"
 * extra, the key CreateNew reads for a picked tag. Leaving asks for confirmation whenever either
 * field has text.
 */
package com.brineto.gossip.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.brineto.gossip.R;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.netapi.TagApi;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class CreateTag extends BaseFragment implements ReusingActivity.onBackPressedCallback {
    private View parent;
    private View actionBar;
    private EditText tagName;
    private EditText tagIntro;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.create_tag, container, false);
        actionBar = parent.findViewById(R.id.actionbar);

        tagName = (EditText) parent.findViewById(R.id.new_tag_name);
        tagIntro = (EditText) parent.findViewById(R.id.new_tag_intro);

        // The name comes from the activity intent, not the fragment arguments. When the extra is
        // missing, setText(null) leaves the field empty.
        String tagText=getActivity().getIntent().getStringExtra("tagName");
        tagName.setText(tagText);

        tagName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // These checks use untrimmed text, so whitespace alone enables the button.
                // submitNewTag then trims and rejects it.
                if (charSequence.length() == 0) {
                    if (actionBar != null)
                        ViewUtil.setViewEnabled(actionBar, R.id.right, false);
                } else {
                    if (actionBar != null) {
                        if (!TextUtils.isEmpty(ViewUtil
                                .getTextViewText(parent, R.id.new_tag_intro))) {
                            ViewUtil.setViewEnabled(actionBar, R.id.right, true);
                        } else {
                            ViewUtil.setViewEnabled(actionBar, R.id.right, false);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        tagIntro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start,
                                      int before, int count) {
                // Mirrors the name watcher. The button needs this field's new text and a non-empty
                // name.
                if (charSequence.length() == 0) {
                    if (actionBar != null)
                        ViewUtil.setViewEnabled(actionBar, R.id.right, false);
                } else {
                    if (actionBar != null) {
                        if (!TextUtils.isEmpty(ViewUtil
                                .getTextViewText(parent, R.id.new_tag_name))) {
                            ViewUtil.setViewEnabled(actionBar, R.id.right, true);
                        } else {
                            ViewUtil.setViewEnabled(actionBar, R.id.right, false);
                        }

                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBar(parent, ResUtil.getString(R.string.new_tag), R.drawable.back, R.drawable.bg_send_news);
        // The button starts disabled even when the name is prefilled. It is enabled once the intro
        // is typed.
        if (actionBar != null)
            ViewUtil.setViewEnabled(actionBar, R.id.right, false);
    }

    private void submitNewTag() {
        // The name is trimmed before it is checked and sent. The intro is trimmed only for the
        // empty check and is sent as typed. Example: a name of "  hi " is sent as "hi" and logged
        // as length 2.
        String name = tagName.getText().toString().trim();
        String intro = tagIntro.getText().toString();

        if (TextUtils.isEmpty(name)) {
            ToastUtil.toastError(this, R.string.tag_name_empty);
        } else {
            if (TextUtils.isEmpty(intro.trim())) {
                ToastUtil.toastError(this, R.string.tag_intro_empty);
            }
            else {
                Analytics.onEvent(getActivity(), "label_cre_title_count", new StrPair("count_num", String.valueOf(name.length())));
                Analytics.onEvent(getActivity(), "label_cre_des_count", new StrPair("count_num", String.valueOf(intro.length())));
                // The progress dialog stays up until a response reaches the base class handling.
                showProgress(null, "提交");
                new TagApi().newtag(name, intro, 0, this);
            }
        }
    }

    @Override
    public void onClick(View item) {
        // The keyboard is hidden before any click is dispatched, including clicks passed to the
        // base class.
        ViewUtil.hideKeyboard(item);
        switch (item.getId()) {
            case R.id.left:
                onback();
                break;
            case R.id.right:
                Analytics.onEvent(getActivity(), "label_cre_label");
                submitNewTag();
                break;

            default:
                super.onClick(item);
                break;
        }
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        JsonElement element = data.data;
        // The created tag is parsed from the response's data element and handed back to the caller
        // as a Serializable extra.
        TagInfo tag = GsonHelper.fromJson(element, TagInfo.class);
        Intent intent = new Intent();
        intent.putExtra("tag", tag);
        finish(ReusingActivity.RESULT_OK, intent);
    }

    @Override
    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestFailed(request, data);
    }

    private void onback() {
        // Closes without asking only when both fields are empty. Otherwise it asks with the
        // sure_exit text and closes on confirmation.
        if (TextUtils.isEmpty(ViewUtil.getTextViewText(parent,
                R.id.new_tag_name))
                && TextUtils.isEmpty(ViewUtil.getTextViewText(parent,
                R.id.new_tag_intro))) {
            finish();
        } else {
            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    finish();
                }
            };
            DialogUtils.showConfirm(getActivity(), null, ResUtil.getString(R.string.sure_exit), callback);
        }
    }

    @Override
    public boolean onBackPressed() {
        onback();
        // Always consumes back, so the activity's own back handling does not run.
        return true;
    }
}
