/*
 * Sends an anonymous SMS invitation to one or more phone numbers passed in the fragment arguments.
 * The selected contacts are shown by name as chips in a FlowLayout. The message text comes from
 * ShareApi, which is called with a topic when topicId is set and without one otherwise; when the
 * server returns no text or fails, a fallback is used instead. Tapping the action-bar send button
 * splits and normalizes the numbers and sends the text to each with SmsManager, then finishes with
 * RESULT_OK. The add-contacts button just finishes so the user returns to the previous screen.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.ContactHelper;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.mobile.MobileNumberFilter;
import com.brineto.gossip.netapi.ShareApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.FlowLayout;

import java.util.List;

public class SmsInvite extends BaseFragment {

    /**
     * Intent action strings for the sent and delivered PendingIntents built in sendMessage.
     */
    String SENT = "sms_sent";
    String DELIVERED = "sms_delivered";
    private View parent;
    /**
     * Semicolon-separated recipient list, split in sendInvite.
     */
    private String phoneNumber;
    private List<ContactHelper.SortModel> contacts;
    private String type;
    private long topicId;
    private String mContent;
    private String other;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.sms_invite, container, false);
        // Without arguments every field stays null or 0, and the empty phoneNumber check below
        // then closes the screen.
        if (getArguments() != null) {
            phoneNumber = getArguments().getString("phoneNumber");
            contacts = getArguments().getParcelableArrayList("contacts");
            type = getArguments().getString("type");
            topicId = getArguments().getLong("topicId");
            mContent = getArguments().getString("content");
            other = getArguments().getString("other");
        }
        ViewUtil.setChildOnClickListener(parent, R.id.add_contacts, this);
        initContacts();
        // Runs after initContacts, so the view is still built and returned even though the screen
        // is finishing.
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
        }
        return parent;
    }

    private void initContacts() {
        // A null or empty list is only logged, and the FlowLayout stays empty.
        if (contacts == null || contacts.isEmpty()) {
            LogCat.L.e("contacts size is null");
        } else {
            FlowLayout flowLayout = (FlowLayout) parent.findViewById(R.id.contacts);
            for (ContactHelper.SortModel sortModel : contacts) {
                // Inserting at index 0 reverses the order: contacts A, B, C appear as C, B, A.
                flowLayout.addView(inflateTextView(sortModel), 0);
            }
        }
    }

    private TextView inflateTextView(ContactHelper.SortModel sortModel) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent so the TextView can be attached to the FlowLayout
        // separately.
        View layout = inflater.inflate(R.layout.contacts, null);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(sortModel.name);
        return textView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBarText(parent, ResUtil.getString(R.string.anonymous_invite), R.drawable
                .back, R.string.send);
        // Wraps the topic text as a quoted hashtag, e.g. hello becomes "#hello#" with the quotes,
        // for use as the fallback in the topic branch.
        mContent = "\"#" + mContent + "#\"";
        // getLong returns 0 when the key is absent, so 0 selects the generic invite request
        // without a topic.
        if (topicId == 0) {
            new ShareApi().shareContent(type, new BaseBrinetoListener(this) {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    super.onRequestSucceed(request, data);
                    // Server text wins; an empty or missing "content" falls back to the invite_sms
                    // resource, as do both failure callbacks below.
                    String content = GsonHelper.getString(data.data, "content", null);
                    if (!TextUtils.isEmpty(content)) {
                        ViewUtil.setTextView(parent, R.id.content, content);
                    } else {
                        ViewUtil.setTextView(parent, R.id.content, ResUtil
                                .getString(R.string.invite_sms));
                    }
                }

                @Override
                public void onError(Request<BrinetoResponse> request, DescribableException error) {
                    super.onError(request, error);
                    ViewUtil.setTextView(parent, R.id.content, ResUtil.getString(R.string
                            .invite_sms));
                }

                @Override
                public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse
                        data) {
                    super.onRequestFailed(request, data);
                    ViewUtil.setTextView(parent, R.id.content, ResUtil.getString(R.string
                            .invite_sms));
                }
            });
        } else {
            // The topic request sends topicId, type and other, and each fallback here uses the
            // wrapped mContent instead of invite_sms.
            new ShareApi().shareContent(topicId, type, other, new BaseBrinetoListener(this) {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    super.onRequestSucceed(request, data);
                    String content = GsonHelper.getString(data.data, "content", null);
                    if (!TextUtils.isEmpty(content)) {
                        ViewUtil.setTextView(parent, R.id.content, content);
                    } else {
                        ViewUtil.setTextView(parent, R.id.content, mContent);
                    }
                }

                @Override
                public void onError(Request<BrinetoResponse> request, DescribableException error) {
                    super.onError(request, error);
                    ViewUtil.setTextView(parent, R.id.content, mContent);
                }

                @Override
                public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse
                        data) {
                    super.onRequestFailed(request, data);
                    ViewUtil.setTextView(parent, R.id.content, mContent);
                }
            });
        }
    }

    private void sendMessage(String number, String content) {
        // Silently skips a blank number or text, so a bad entry does not stop the other sends.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(content)) {
            return;
        }
        // The same pair of PendingIntents is shared by every part of the message.
        PendingIntent sentPI = PendingIntent.getActivity(getActivity(), 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getActivity(getActivity(), 0, new Intent
                (DELIVERED), 0);
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text that is too long for one SMS into parts, and each part is sent
        // as a separate text message.
        List<String> messages = smsManager.divideMessage(content);
        for (String message : messages) {
            smsManager.sendTextMessage(number, null, message, sentPI, deliveredPI);
        }
    }

    private void sendInvite() {
        // Reads the text currently in the content view, which the ShareApi callbacks filled, so
        // the user's edits, if any, are what gets sent.
        String content = ViewUtil.getTextViewText(parent, R.id.content);
        if (TextUtils.isEmpty(content)) {
            ToastUtil.toastError(this, R.string.sms_empty);
        } else {
            String[] waitInvite = phoneNumber.split(";");
            // MobileNumberFilter.normalize turns the split entries into the numbers actually sent
            // to; e.g. "a;b" yields the normalized form of a and b.
            List<String> targetList = MobileNumberFilter.normalize(waitInvite);
            for (String target : targetList) {
                sendMessage(target, content);
            }
            // RESULT_OK lets the caller know invites were sent; it is returned once every number
            // in the list has been passed to sendMessage.
            finish(Activity.RESULT_OK, null);
        }

    }

    @Override
    public void onClick(View item) {
        switch (item.getId()) {
            // R.id.right is the action-bar send button set up in onActivityCreated; other ids fall
            // through to BaseFragment's handler.
            case R.id.right:
                sendInvite();
                break;
            case R.id.add_contacts:
                finish();
                break;
            default:
                super.onClick(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
