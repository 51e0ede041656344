/*
 * Shows the device contacts with a letter side bar, lets the user tick several, and passes their
 * phone numbers to SmsInvite for inviting. loadContacts reads the contacts on a pool thread and
 * hands them to showContacts on the UI thread. showContacts creates the ContactAdapter, which
 * holds the selection. The next action calls invite, which joins the selected numbers and starts
 * SmsInvite with request code 108; a RESULT_OK from it closes this screen with the same result.
 * The type, topicId, content and other arguments pass through to SmsInvite unchanged.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.ContactAdapter;
import com.brineto.gossip.helper.ContactHelper;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ThreadPoolUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.SideBar;

import java.util.List;

public class SelectContacts extends BaseFragment implements AdapterView.OnItemClickListener {

    private View parent;
    private ListView list;
    /**
     * Null until the first contact load finishes; several handlers start a load when they find it
     * null.
     */
    private ContactAdapter adapter;
    private LayoutInflater inflater;
    private View loading;

    /**
     * These come from the fragment arguments and are only passed on to SmsInvite.
     */
    private String type;
    private long topicId;
    private String content;
    private String other;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        parent = inflater.inflate(R.layout.select_contact, container, false);
        list = (ListView) parent.findViewById(R.id.listview);
        loading = parent.findViewById(R.id.loading);

        // Without arguments, the strings stay null and topicId stays 0.
        if (getArguments() != null) {
            type = getArguments().getString("type");
            topicId = getArguments().getLong("topicId");
            content = getArguments().getString("content");
            other = getArguments().getString("other");
        }

        SideBar sideBar = (SideBar) parent.findViewById(R.id.sidebar);
        sideBar.setTextView((TextView) parent.findViewById(R.id.cur));
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A letter touch before loading finishes starts another load instead of scrolling.
                if (adapter == null) {
                    loadContacts();
                } else {
                    // A letter with no section gives -1, which leaves the scroll position
                    // unchanged.
                    int position = adapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        list.setSelection(position);
                    }
                }
            }
        });
        loadContacts();
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the title, the back icon and the next label of the custom action bar.
        setCustomActionBarText(parent, ResUtil.getString(R.string.contact), R.drawable.back, R.string.next);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 108:
            if (resultCode == Activity.RESULT_OK) {
                // A successful SmsInvite result, with its data, goes straight back to this
                // screen's caller; other results leave the screen open.
                finish(resultCode, data);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            loadContacts();
        }
        // Toggling the selection is left to the adapter, and invite reads the selected numbers
        // from it.
        adapter.onItemClick(parent, view, position, id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.right:
            invite();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    private void invite() {
        StringBuilder sb = new StringBuilder();
        // loadContacts only schedules the work, so adapter is still null right after it and the
        // check below shows the network_error message. A later tap works once the list appears.
        if (adapter == null) {
            loadContacts();
        }
        if (adapter == null || adapter.getSelectedPhoneNumbers() == null || adapter.getSelectedPhoneNumbers().isEmpty()) {
            ToastUtil.toastError(this, adapter == null ? R.string.network_error : R.string.select_a_contact);
            return;
        }
        for (String num : adapter.getSelectedPhoneNumbers()) {
            if (!TextUtils.isEmpty(num)) {
                // Spaces and hyphens are removed and each number ends with ';'. For example, "555
                // 01-23" becomes "5550123;".
                num = num.replace(" ", "").replace("-", "");
                sb.append(num);
                sb.append(";");
            }
        }
        // sb stays empty when every selected number is empty, and that gets the same message as
        // selecting nothing.
        if (sb.length() > 0) {
            Bundle args = new Bundle();
            args.putString("phoneNumber", sb.toString());
            args.putString("type", type);
            args.putString("content", content);
            args.putLong("topicId", topicId);
            args.putString("other", other);
            // The selected contact objects are sent along with the joined numbers.
            args.putParcelableArrayList("contacts", adapter.getSelectedContacts());
            startActivityForResult(ReusingActivityHelper.builder(this).setFragment(SmsInvite.class, args).build(),
                    108);
        } else {
            ToastUtil.toastError(this, R.string.select_a_contact);
        }
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        ToastUtil.toast(this, R.string.invite_ok);
        finish(Activity.RESULT_OK, null);
    }

    private void showContacts(List<ContactHelper.SortModel> data) {
        adapter = new ContactAdapter(data, inflater);
        list.setAdapter(adapter);
        // Fast scroll stays off; letter jumps go through the side bar instead.
        list.setFastScrollEnabled(false);
        list.setOnItemClickListener(this);
    }

    private void loadContacts() {
        ThreadPoolUtil.getInstance().Cached().execute(new Runnable() {
            @Override
            public void run() {
                // Reading contacts runs on a pool thread. The view check and the hand-over happen
                // after it, because the fragment may be gone by then and widgets may only be
                // touched on the UI thread.
                final List<ContactHelper.SortModel> data = ContactHelper.getContacts();
                if (list == null || getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the loading view before the list appears.
                        ViewUtil.goneView(loading, true);
                        showContacts(data);
                    }
                });
            }
        });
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
