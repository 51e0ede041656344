/*
 * Runs a search screen with two modes that share one ListView. While the user types, the list
 * shows up to eight saved history entries filtered by the input. After a search, it shows either
 * college or topic results, chosen with two tabs. History is kept in Pref as one comma-separated
 * string, newest first, and each successful search moves its keyword to the front. btn_cancel
 * works as either cancel or search depending on isSearch, which the text watcher keeps up to date,
 * and the result lists from the last response stay in fields so switching tabs can rebuild the
 * adapter without a new request.
 */
package com.brineto.gossip.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.CollegeAdapter;
import com.brineto.gossip.adapter.SearchAdapter;
import com.brineto.gossip.adapter.TagAdapter;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.model.College;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.netapi.SearchApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Search extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listview;
    private LinearLayout table;
    private View searchDivider;// 搜索分割线
    private EditText editview;
    private ImageView clear;
    private View parent;
    private SearchAdapter adapter;
    /**
     * Number of history entries shown, never more than HISTORY_COUNT.
     */
    private int count;
    private static final int HISTORY_COUNT = 8;
    /**
     * True while the input has text; it makes btn_cancel run a search instead of closing.
     */
    private boolean isSearch;
    private TextView schoolTab;
    private TextView topicTab;
    private List<College> colleges; // 搜索到的大学
    private List<TagInfo> tags;//搜索到的标签或主题
    /**
     * Picks which stored result list and which tab styling showResult uses.
     */
    private boolean isSchool;
    private LayoutInflater inflater;
    private SearchApi searchApi;
    private static final String HISTORY = "history";
    private String keyWord;
    /**
     * Preference store holding the history string under the HISTORY key.
     */
    private Pref sp = Pref.get("network_url");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before the window content is set, so it runs ahead
        // of super.onCreate.
        getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置不显示标题
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // 设置软键盘默认弹起
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        searchApi=new SearchApi();
        // Kept so that showResult can build result adapters later.
        this.inflater = inflater;
        parent = inflater.inflate(R.layout.search, container, false);
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.btn_cancel,R.id.isschool, R.id.istopic, R.id.clear}, this);
        table = (LinearLayout) parent.findViewById(R.id.table);
        searchDivider = parent.findViewById(R.id.search_hdivider);
        editview = (EditText) parent.findViewById(R.id.auto_serach);
        listview = (ListView) parent.findViewById(R.id.search_list);
        schoolTab = (TextView) parent.findViewById(R.id.isschool);
        topicTab = (TextView) parent.findViewById(R.id.istopic);
        clear= (ImageView) parent.findViewById(R.id.clear);
        // initAutoComplete uses listview, editview and parent, so it must run after they are
        // assigned above.
        initAutoComplete();
        editview.requestFocus();
        return parent;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                // Clearing the text fires the text watcher, which turns the button back into
                // cancel and hides the clear icon.
                editview.setText("");
                editview.requestFocus();
                Analytics.onEvent(getActivity(),"srh_clear_content");
                break;
            case R.id.btn_cancel:
                if (!isSearch) {//取消按钮
                    Analytics.onEvent(getActivity(),"srh_cancel_icon");
                    finish();
                } else {//搜索按钮
                    Analytics.onEvent(getActivity(),"srh_search_icon");
                    search();
                }
                break;
            case R.id.isschool:
                // Tab taps only switch which stored list is shown; they send no new request.
                isSchool=true;
                showResult();
                Analytics.onEvent(getActivity(), "srh_click_school");
                break;
            case R.id.istopic:
                isSchool=false;
                Analytics.onEvent(getActivity(),"srh_click_topic");
                showResult();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void search() {
        ViewUtil.hideKeyboard(getView());
        // An empty keyword shows a toast and sends no request.
        keyWord = ViewUtil.getTextViewText(parent, R.id.auto_serach);
        if (TextUtils.isEmpty(keyWord)) {//验证搜索内容
            ToastUtil.toastError(this, R.string.empty_keyword);
            return;
        } else {
            searchApi.search(keyWord, new BaseBrinetoListener(this) {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    super.onRequestSucceed(request, data);

                    //搜索完以后，显示表格、分割线和搜索结果
                    ViewUtil.showView(table, false);
                    ViewUtil.showView(searchDivider, false);
                    // The list is reset to full width, wrap-content height and zero margins before
                    // results fill it.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, 0);
                    listview.setLayoutParams(lp);

                    // The response data is read as a JSON object, with colleges under "carr" and
                    // tags under "tarr".
                    JsonObject result =(JsonObject) data.data;
                    JsonElement cjsonElement = result.get("carr");// 获取搜索到的大学数据
                    JsonElement tjsonElement = result.get("tarr");// 获取搜索到的标签或主题

                    colleges = GsonHelper.fromJson(cjsonElement, new TypeToken<List<College>>() {
                    }.getType());//转换成college对象列表
                    tags = GsonHelper.fromJson(tjsonElement, new TypeToken<List<TagInfo>>() {
                    }.getType());//转换成tag对象列表

                    // Colleges are shown unless only tags came back. For example, 0 colleges and 3
                    // tags selects topics, 2 colleges and 3 tags selects schools, and when both
                    // lists are empty schools are selected.
                    isSchool=((colleges!=null && !colleges.isEmpty()) || tags==null || tags.isEmpty());
                    //优先显示大学
                    showResult();
                    // Only searches that succeed are saved to history.
                    saveHistory(keyWord);//保存到历史记录中
                }
            });
        }
    }

    private void showResult() {
        // Each call builds a new adapter from the stored list and replaces the item click
        // listener, so the history listener stays out of use until the text changes again.
        ViewUtil.showView(listview, false);
        if (isSchool) {
            schoolTab.setBackgroundResource(R.drawable.college_tab_pressed);
            schoolTab.setTextColor(Color.WHITE);
            topicTab.setBackgroundColor(Color.TRANSPARENT);
            topicTab.setTextColor(Color.BLACK);
            CollegeAdapter collegeAdapter = new CollegeAdapter(colleges, inflater);
            listview.setAdapter(collegeAdapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle args = new Bundle();
                    // A college click opens TagDetail with the college id, the college name and
                    // the SCHOOL type.
                    args.putLong("tagId", ((College)parent.getItemAtPosition(position)).getCollegeId());
                    args.putString("content", ((College) parent.getItemAtPosition(position)).getCollegeName());
                    args.putInt("type", NewsHelper.SCHOOL);
                    Analytics.onEvent(getActivity(), "srh_click_result");
                    startActivity(ReusingActivityHelper.builder(Search.this).setFragment(TagDetail.class, args).build());

                }
            });

        } else {
            topicTab.setBackgroundResource(R.drawable.topic_tab_pressed);
            topicTab.setTextColor(Color.WHITE);
            schoolTab.setBackgroundColor(Color.TRANSPARENT);
            schoolTab.setTextColor(Color.BLACK);
            TagAdapter topicAdapter = new TagAdapter(tags, inflater);
            listview.setAdapter(topicAdapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    Bundle args = new Bundle();
                    // A topic click passes the tag id, the TOPIC type, its other field and its
                    // name.
                    args.putLong("tagId", ((TagInfo) adapterView.getItemAtPosition(position)).getTid());
                    args.putInt("type", NewsHelper.TOPIC);
                    args.putString("other", (((TagInfo) adapterView.getItemAtPosition(position)).getOther()));
                    args.putString("content", (((TagInfo) adapterView.getItemAtPosition(position)).getTn()));
                    Analytics.onEvent(getActivity(), "st_click_result");
                    startActivity(ReusingActivityHelper.builder(Search.this).setFragment(TagDetail.class, args).build());
                }
            });
        }

    }

    //刷新adapter中的数据
    private void refreshHistory() {
        // Parsed the same way as in initAutoComplete. Java's split drops trailing empty strings,
        // so "a,b," gives two entries, while an empty store still gives one empty string. Only the
        // first eight, which are the newest, are kept: a stored string of ten entries shows its
        // first eight.
        String[] hisArrays = sp.getString(HISTORY, "").split(",");
        if (hisArrays.length < HISTORY_COUNT) {
            count = hisArrays.length;
        } else {
            count = HISTORY_COUNT;
        }
        List<String> history = new ArrayList<String>();
        history.addAll(Arrays.asList(hisArrays).subList(0, count));

        // An existing adapter is reused, and updateList swaps in the new data.
        if (adapter == null) {
            adapter = new SearchAdapter(getActivity(), history);
        }
        adapter.updateList(history);
    }

    // 初始化历史记录列表和输入框监听
    private void initAutoComplete() {

        String[] hisArrays = sp.getString(HISTORY, "").split(",");
        if (hisArrays.length < HISTORY_COUNT) {
            count = hisArrays.length;
        } else {
            count = HISTORY_COUNT;
        }
        List<String> history = new ArrayList<String>();
        history.addAll(Arrays.asList(hisArrays).subList(0, count));
        // The initial history adapter, with this fragment handling clicks on its items.
        adapter = new SearchAdapter(getActivity(), history);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        editview.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                //没历史时不显示列表
                if (!adapter.hasHistory()) {
                    // On any change of focus, the list is hidden when there is no history and
                    // shown otherwise.
                    ViewUtil.goneView(listview, false);
                } else {
                    ViewUtil.showView(listview, false);
                }
            }
        });
        editview.addTextChangedListener(new TextWatcher() {//输入框内容改变时，刷新列表

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter is notified both before and after each edit.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                // 告诉 Adapter, 更新 list
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                //隐藏表格和分割线
                ViewUtil.goneView(searchDivider, false);
                ViewUtil.goneView(table, false);

                if (s.length()>0){
                    isSearch=true;
                    ViewUtil.showView(clear, false);
                    ViewUtil.setTextView(parent,R.id.btn_cancel,ResUtil.getString(R.string.search));
                }else{
                    isSearch=false;
                    ViewUtil.goneView(clear, false);
                    ViewUtil.setTextView(parent, R.id.btn_cancel, ResUtil.getString(R.string.cancel));
                }
                // The history adapter and this fragment's item listener are attached again because
                // showResult may have replaced them, and then the list is filtered by the current
                // text.
                refreshHistory();
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(Search.this);
                adapter.getFilter().filter(s);

            }
        });
    }

    //保存搜索记录到历史库
    private void saveHistory(String keyWord) {
        // Null or empty keywords are never stored.
        if (keyWord == null || keyWord.equals("")) return;
        String longhistory = sp.getString(HISTORY, "");
        // 按完整的记录项查找，避免匹配到其他记录的一部分
        int index = ("," + longhistory).indexOf("," + keyWord + ",");
        // Example: with the stored string "a,bc," and keyword "bc", searching ",a,bc," gives index
        // 2. That is also where "bc," starts in the stored string, because the added leading comma
        // shifts everything by exactly the one comma in front of the match.
        if (index < 0) {//不包含搜索关键字
            StringBuilder sb = new StringBuilder(longhistory);
            sb.insert(0, keyWord + ",");
            sp.put(HISTORY, sb.toString());
        } else {//包含搜索关键字
            StringBuilder sb = new StringBuilder(longhistory);
            // Removes the old entry together with its trailing comma, then puts it in front, so
            // "a,bc," becomes "bc,a,". New keywords are simply added in front; the string is not
            // trimmed here, and only the display is limited to eight.
            sb.delete(index, index + keyWord.length() + 1);
            sb.insert(0, keyWord + ",");
            sp.put(HISTORY, sb.toString());
        }

    }

    // item点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 点击最后一项时不搜索
        if (parent.getAdapter().getCount() - 1 != position) {

            // The chosen history entry is put into the input, which also fires the text watcher,
            // and is then searched.
            String keyword = (String) parent.getItemAtPosition(position);// 获取点击的历史记录
            editview.setText(keyword);
            Analytics.onEvent(getActivity(), "srh_click_suggest");
            search();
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
