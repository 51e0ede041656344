/*
 * Specialises BaseFeedsFragment as a college news list. The loadData variant that takes a listener
 * fetches items through FeedApi.college, a click on a normal news item opens FeedDetail, and empty
 * results show a college-specific message. update() just triggers the inherited onRefresh, and
 * each resume sets the current page helper to page 1.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.News;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class SchoolFeedFragment extends BaseFeedsFragment {

    /**
     * Created in onCreate, and recreated in loadData if still null, so a request never runs
     * without a client.
     */
    private FeedApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api=new FeedApi();
    }

    @Override
    protected void loadData(long nid,long t,int len,long time,int page,BaseBrinetoListener listener){
        if(api==null) api=new FeedApi();
        // Only nid, len and listener reach the request. t, time and page are ignored.
        api.college(nid,len,listener);
    }

    @Override
    protected void loadData(long nid, long t, long time, int page, boolean refresh) {

        // Adds nothing and only delegates to the base class.
        super.loadData(nid, t, time, page, refresh);
    }

    @Override
    public void update(){
        onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // List positions are one ahead of adapter indexes, so a click at position 1 reads adapter
        // item 0, and that same index is sent as "position". Only normal news items open the
        // detail screen, using request code 111.
        News news=(News) adapter.getItem(position-1);
        if(adapter.isNormalNews(position-1)) {
            Bundle args = new Bundle();
            args.putLong("nid", news.getNid());
            args.putString("newsfrom", news.getFrom());
            args.putInt("page", 1);
            args.putInt("position", position - 1);
            startActivityForResult(ReusingActivityHelper.builder(this).setFragment(FeedDetail.class, args).build(), 111);
        }
    }

    @Override
    protected void showEmpty(String str) {

        // Before the first load a toast is enough. After that, the base empty view is built by
        // super.showEmpty first, and then its text, image and guide line are replaced with the
        // college versions.
        if (noInit) {
            ToastUtil.toastError(SchoolFeedFragment.this, R.string.school_empty);
        }else{//大学视图无数据的形式
            super.showEmpty(str);
            View root=getEmptyView();
            ViewUtil.setTextView(root, R.id.empty_text,ResUtil.getString(R.string.school_empty));
            ((ImageView)root.findViewById(R.id.empty_image)).setImageResource(R.drawable.school_empty);
            ((ImageView) root.findViewById(R.id.guide_line)).setImageResource(R.drawable.school_guide_line);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks page 1 as the current page each time the fragment returns to the front.
        currentPageHelper.setCurrentPage(1);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBar(parent, ResUtil.getString(R.string.my_college), R.drawable.back, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Clicks on the right action bar item do nothing here; all other clicks go to the base
            // class.
            case R.id.right:
                break;
            default:
                super.onClick(v);
        }
    }
}
