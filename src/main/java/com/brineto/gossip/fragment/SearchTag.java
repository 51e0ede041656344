/*
 * Lets the user pick a tag and returns it to the caller as a "tag" extra with RESULT_OK. The tag
 * comes either from a default list of stored history plus server hot tags, or from server matches
 * for the typed text. onCreateView inflates the views and calls initAutoComplete, which loads
 * history from preferences, requests the hot list and attaches a text watcher. The watcher
 * switches the one ListView between two adapters: blank input brings back the default list through
 * initHotTaglist, and other text starts a search. Without an exact match, the first result row
 * opens CreateTag, whose result onActivityResult forwards.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.SearchTagAdapter;
import com.brineto.gossip.adapter.TagMatchAdapter;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.netapi.SearchApi;
import com.brineto.gossip.netapi.TagApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchTag extends BaseFragment {

    /**
     * Adapter for search results; it stays null until the first search reply arrives.
     */
    private TagMatchAdapter adapter;
    private EditText editview;
    private ListView listview;
    private ImageView clear;
    private LayoutInflater inflater;

    private SearchApi searchApi;
    /**
     * Tags read from the "hisTags" preference; initAutoComplete fills it once and clearHistory
     * empties it.
     */
    private List<TagInfo> hisTags = new ArrayList<TagInfo>();
    private List<TagInfo> hotTags = new ArrayList<TagInfo>();
    /**
     * Last search result. Click rows index into it, so each reply replaces it together with
     * adapter and isMatch.
     */
    private List<TagInfo> tags = new ArrayList<TagInfo>();
    private SearchTagAdapter stAdapter;
    /**
     * True when some tag in tags equals the typed text, ignoring case. It decides whether click
     * positions are shifted by the create row.
     */
    private boolean isMatch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Asks the host activity for a window without a title bar and keeps the soft keyboard
        // hidden when the window first shows. Both are set before the base onCreate runs.
        getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchApi = new SearchApi();
        this.inflater = inflater;
        View parent = inflater.inflate(R.layout.search_tag, container, false);
        // The cancel and clear buttons route their clicks to onClick below.
        ViewUtil.setChildOnClickListener(parent, new int[] { R.id.tag_search_cancel, R.id.tag_search_clear }, this);
        editview = (EditText) parent.findViewById(R.id.tag_search_input);
        listview = (ListView) parent.findViewById(R.id.search_tag_list);
        clear = (ImageView) parent.findViewById(R.id.tag_search_clear);

        // initAutoComplete uses editview, listview and clear, so it runs after they are looked up.
        initAutoComplete();
        editview.requestFocus();
        return parent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tag_search_clear:
            // Setting empty text fires the watcher, which hides the clear button and reloads the
            // default list.
            editview.setText("");
            editview.requestFocus();
            Analytics.onEvent(getActivity(), "srh_clear_content");
            break;
        case R.id.tag_search_cancel:
            Analytics.onEvent(getActivity(), "lab_sel_cancel");
            finish();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    /**
     * Fetches hot tags and, on success, shows them with the history in a SearchTagAdapter that has
     * its own click and scroll handling. Each call sends a new request: at start, whenever the
     * input becomes blank, and after history is cleared.
     */
    private void initHotTaglist() {
        ViewUtil.hideKeyboard(editview);
        new TagApi().hot(new BaseBrinetoListener(this) {

            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                // A reply that comes after the user typed again leaves the matches in place.
                if (!TextUtils.isEmpty(editview.getText().toString().trim())) return;
                // The reply body is parsed directly as a list of TagInfo.
                hotTags = GsonHelper.fromJson(data.data, new TypeToken<List<TagInfo>>() {}.getType());
                stAdapter = new SearchTagAdapter(inflater, hisTags, hotTags);
                listview.setAdapter(stAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row kind comes from the adapter's view type. Kinds 0 and 1 ignore
                        // clicks, kind 3 asks before clearing history, and any other kind returns
                        // the row's tag.
                        switch (stAdapter.getItemViewType(position)) {
                        case 0:
                        case 1:
                            break;
                        case 3:
                            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                                @Override
                                public void onPositive(DialogInterface dialog) {
                                    super.onPositive(dialog);
                                    clearHistory();
                                    Analytics.onEvent(getActivity(), "lab_sel_del_all");
                                }
                            };
                            DialogUtils.showConfirm(getActivity(),
                                    ResUtil.getString(R.string.history_delete_title),
                                    ResUtil.getString(R.string.history_delete_text), callback);
                            break;
                        default:
                            Analytics.onEvent(getActivity(), "lab_sel_hot_label");
                            Intent data = new Intent();
                            // The click position indexes getAllList directly, so that list must
                            // hold one entry per row, in row order.
                            data.putExtra("tag", stAdapter.getAllList().get(position));
                            finish(Activity.RESULT_OK, data);
                            break;
                        }
                    }
                });
                listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Any change of scroll state dismisses the keyboard.
                        ViewUtil.hideKeyboard(editview);
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                // On failure the list keeps what it already showed, and hotTags is set to null.
                hotTags = null;
            }
        });
    }

    private void initAutoComplete() {
        // The file name and the "hisTags" key must match clearHistory, or clearing would not
        // affect what is loaded here.
        SharedPreferences sp = getActivity().getSharedPreferences("network_url", Context.MODE_PRIVATE);
        // History is stored as "name,id" pairs joined by ';'. For example, "music,12;film,40"
        // yields two TagInfo entries with ids 12 and 40; the empty default means no history.
        String longhistory = sp.getString("hisTags", "");

        if (!"".equals(longhistory)) {
            String[] hisArrays = longhistory.split(";");
            for (String item : hisArrays) {
                String[] kv = item.split(",");
                TagInfo tag = new TagInfo(kv[0], Long.parseLong(kv[1]));
                hisTags.add(tag);
            }
        }

        // The default list is requested before the watcher is attached, so it appears while the
        // input is still empty.
        initHotTaglist();
        editview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button follows raw length, so it shows even when only spaces are
                // typed. The blank check below treats such input as empty.
                if (s.length() > 0)
                    ViewUtil.showView(clear, false);
                else
                    ViewUtil.goneView(clear, false);

                final String text = s.toString();
                if (TextUtils.isEmpty(text.trim())) {
                    // The old result adapter is emptied before the default list replaces it.
                    if (adapter != null)
                        adapter.clear();
                    initHotTaglist();
                } else {
                    // The untrimmed text is sent. The copy captured in text is compared later to
                    // drop stale replies.
                    searchApi.search(s.toString(), new BaseBrinetoListener(SearchTag.this) {

                        @Override
                        public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                            super.onRequestSucceed(request, data);
                            // A reply for text that has since changed is dropped.
                            if (!text.equals(editview.getText().toString())) return;
                            // Matches sit in the "tarr" array of the reply object.
                            JsonElement tjsonElement = ((JsonObject) data.data).get("tarr");
                            tags = GsonHelper.fromJson(tjsonElement, new TypeToken<List<TagInfo>>() {
                            }.getType());

                            isMatch = false;
                            for (TagInfo tag : tags) {
                                // Example: typing "Jazz" when a returned tag is named "jazz" sets
                                // isMatch, so rows map one to one onto tags.
                                if (tag.getTn().equalsIgnoreCase(text)) {
                                    isMatch = true;
                                    break;
                                }
                            }

                            // The adapter gets the typed text and the match flag, and the click
                            // handling below must mirror its row layout.
                            adapter = new TagMatchAdapter(inflater, tags, text);
                            adapter.setMatch(isMatch);
                            listview.setAdapter(adapter);
                            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent data = new Intent();
                                    if (isMatch) {
                                        Analytics.onEvent(getActivity(), "lab_sel_history_label");
                                        data.putExtra("tag", tags.get(position));
                                        finish(Activity.RESULT_OK, data);
                                    } else {
                                        // without an exact match the first row offers to create the tag
                                        if (position == 0) {
                                            Analytics.onEvent(getActivity(), "lab_sel_click_create_label");
                                            // CreateTag receives the typed text as "tagName"; its
                                            // result comes back to onActivityResult under request
                                            // code 113.
                                            startActivityForResult(ReusingActivityHelper.builder(SearchTag.this).
                                                    setFragment(CreateTag.class, null).build().putExtra("tagName", text),
                                                    113);
                                        } else {
                                            Analytics.onEvent(getActivity(), "lab_sel_suggest_label");
                                            // Row 0 is the create row, so, for example, row 2
                                            // returns tags.get(1).
                                            data.putExtra("tag", tags.get(position - 1));
                                            finish(Activity.RESULT_OK, data);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 113:
            // A cancelled creation or missing data keeps this screen open, so the user can choose
            // again.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Intent intent = new Intent();
                // The created tag is copied into a new intent, so the caller gets the same "tag"
                // extra as for a picked tag.
                intent.putExtra("tag", data.getSerializableExtra("tag"));
                finish(Activity.RESULT_OK, intent);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Writing the empty string makes initAutoComplete load no history next time, and apply saves
     * it in the background. The in-memory list is also emptied and the default list rebuilt, so
     * the history rows disappear at once.
     */
    private void clearHistory() {
        SharedPreferences sp = App.get().getSharedPreferences("network_url", Context.MODE_PRIVATE);
        sp.edit().putString("hisTags", "").apply();
        hisTags.clear();
        initHotTaglist();
    }

}
