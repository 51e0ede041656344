/*
 * Shows one news post with its comments in a pull-to-refresh list, and handles liking, replying,
 * reporting, deleting and private messaging. onCreateView reads the post id and caller context
 * from the arguments, then calls onRefresh. onRefresh fetches the post, builds a fresh
 * DetailAdapter and then chains loadMore to fetch the comments; later pages are appended to that
 * same adapter. The news and adapter fields are set only once the first request succeeds, and
 * nearly every later handler reads them. On back or after a delete, the fragment finishes with a
 * result Intent that carries the post or its list position for the caller.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.DetailAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.Comment;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.CommentApi;
import com.brineto.gossip.netapi.NewsApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.List;

/**
 * Acts as its own listener for refresh, load-more, clicks, item clicks, long clicks and the host
 * activity's back callback, so all of them route back into the shared news and adapter state.
 */
public class FeedDetail extends BaseFragment implements CustomListView.OnRefreshListener, View.OnClickListener,
        ReusingActivity.onBackPressedCallback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        CustomListView.OnLoadMoreListener {

    /**
     * Both API clients are created anew in each onCreateView and serve every post and comment
     * request made here.
     */
    private NewsApi newsApi;
    private CommentApi commentApi;
    
    private View parent;
    private LayoutInflater inflater;
    private CustomListView listView;
    private News news;
    private DetailAdapter adapter;
    /**
     * Set while a like or dislike request is in flight, so repeated taps on the like button are
     * ignored until that request succeeds or errors.
     */
    private boolean isClick;
    /**
     * Post id from the "nid" argument; it is used only for the initial view request, while later
     * calls use news.getNid().
     */
    private long currentNid;
    private int from;
    /**
     * When non-empty, overrides the source on the fetched News after each refresh.
     */
    private String newsFrom;
    /**
     * The caller's list position, echoed back in the result Intent after a successful delete.
     */
    private int mPosition;

    /**
     * Tab indicator from the caller; it is handed to the adapter and tags comment analytics, where
     * 2 logs "new" and 3 logs "hot".
     */
    private int page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        newsApi = new NewsApi();
        commentApi = new CommentApi();
        this.inflater = inflater;
        parent = inflater.inflate(R.layout.detail, container, false);
        // Without arguments these keep their defaults, so currentNid is 0 and newsFrom is null.
        if (getArguments() != null) {
            currentNid = getArguments().getLong("nid");
            from = getArguments().getInt("from");
            newsFrom = getArguments().getString("newsfrom");
            mPosition = getArguments().getInt("position");
            page = getArguments().getInt("page");
        }
        listView = (CustomListView) parent.findViewById(R.id.list_view);
        listView.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
        listView.setCanRefresh(true);
        listView.setCanLoadMore(true);
        listView.setAutoLoadMore(true);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        
        // The progress dialog stays up until the first view request succeeds.
        showProgress(null, R.string.loading);

        // Loads the post at once through the same path a pull-to-refresh uses.
        onRefresh();
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the keyboard hidden on entry and lets the window resize when it opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCustomActionBar(parent, ResUtil.getString(R.string.feed_detail), R.drawable.back, 0);
    }
    
    /**
     * Each refresh replaces the adapter rather than updating it, so comments loaded before are
     * dropped and fetched again by the chained loadMore call.
     */
    @Override
    public void onRefresh() {
        newsApi.view(currentNid, from, new BaseBrinetoListener(this) {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                news = GsonHelper.fromJson(data.data, News.class);
                if (!TextUtils.isEmpty(newsFrom)) {
                    news.setFrom(newsFrom);
                }
                adapter = new DetailAdapter(inflater, news, FeedDetail.this, FeedDetail.this, page);
                listView.setAdapter(adapter);
                listView.onRefreshComplete();
                // Load-more stays off while the initial comment batch is being fetched.
                listView.setCanLoadMore(false);
                listView.onRefreshComplete();
                
                dismissProgressDialog();
                
                // Fetches comments from 0 with a page length equal to the post's comment count, so
                // a post with 12 comments asks for 12 in one request.
                loadMore(0, news.getCommentCount());
            }
            
            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                listView.onRefreshComplete();
                // A missing post closes the screen with RESULT_OK after a 1000 ms delay; any other
                // failure only stops the refresh spinner.
                if (BrinetoResponse.news_not_exist == data.code) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            finish(Activity.RESULT_OK, null);
                        }
                    }, 1000);
                }
            }
            
            @Override
            public void onError(Request<BrinetoResponse> request,
                    DescribableException error) {
                // Errors below the response level close the screen at once.
                super.onError(request, error);
                listView.onRefreshComplete();
                finish();
            }
        });
    }
    
    /**
     * Continues from the floor of the last comment the adapter holds, 50 at a time, so it needs an
     * adapter from a successful refresh.
     */
    @Override
    public void onLoadMore() {
        loadMore(adapter.getLastCommentFloor(), 50);
    }
    
    /**
     * Appends the comments from the response to the current adapter, then clears the load-more
     * footer and the inline loading indicator. It reads news, so it must run after the post has
     * loaded.
     */
    private void loadMore(int start, int pageLength) {
        BaseBrinetoListener listener = new BaseBrinetoListener(this) {
            
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                List<Comment> cms = parseComment(data);
                adapter.addComments(cms);
                listView.onLoadMoreComplete();
                listView.setCanLoadMore(false);
                hideLoadingComment();
            }
        };
        commentApi.list(news.getNid(), start, pageLength , listener);
    }
    
    /**
     * Expects data.data to be a JSON object with a "comments" array; the TypeToken carries the
     * List<Comment> element type that Java erasure would otherwise lose.
     */
    private List<Comment> parseComment(BrinetoResponse data) {
        JsonElement commentsJson = ((JsonObject)data.data).get("comments");
        return GsonHelper.fromJson(commentsJson, new TypeToken<List<Comment>>(){}.getType());
    }

    @Override
    public void onClick(View v) {
        // Ids not handled here fall through to BaseFragment.onClick.
        switch (v.getId()) {
        case R.id.left:
            Analytics.onEvent(getActivity(), "mes_dtl_click_return");
            onBackPressed();
            break;
        case R.id.title:
            // Tapping the title bar scrolls the list back to the top.
            ViewUtil.scrollToTop(listView);
            break;
        case R.id.avatar:
        	Analytics.onEvent(getActivity(), "mes_dtl_click_owner_message",
					new StrPair("status", UserUtil.getUserStatusString()),
					new StrPair("position", "icon"));
            // Floor 0 addresses the post's author rather than a commenter.
            sendPrivateMessage(0, news.getAvatar());
            break;
        case R.id.like: 
            switchLike();
            break;
        case R.id.more:
        	Analytics.onEvent(getActivity(), "mes_dtl_click_more_option");
            more();
            break;
        default:
            super.onClick(v);
            break;
        }
    }
    
    /**
     * Toggles like state from news.isLike(): a liked post is disliked, and an unliked one is
     * liked. Local state and count change only after the server succeeds; for example, a count of
     * 7 becomes 8 on like and returns to 7 on dislike, then the adapter redraws.
     */
    private void switchLike() {
        if (!isClick) {
            isClick = true;
            if (news.isLike()) {
                newsApi.dislike(news.getNid(), new BaseBrinetoListener() {
                    
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        isClick = false;
                        news.setLike(false);
                        news.setLikeCount(news.getLikeCount() - 1);
                        adapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onError(Request<BrinetoResponse> request, DescribableException error) {
                        super.onError(request, error);
                        isClick = false;
                        
                    }
                });
            } else {
                Analytics.onEvent(getActivity(), "mes_dtl_click_share");
                newsApi.like(news.getNid(), new BaseBrinetoListener() {
                    
                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        isClick = false;
                        news.setLike(true);
                        news.setLikeCount(news.getLikeCount() + 1);
                        adapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onError(Request<BrinetoResponse> request, DescribableException error) {
                        super.onError(request, error);
                        isClick = false;
                    }
                });
            }
        }
    }
    
    /**
     * Users whose status is approving or unapproved get a confirm dialog that can open
     * CheckIdentity instead of the chat. Everyone else opens Chat with a Session built from the
     * post id and the target avatar and floor, plus a flag telling Chat it was opened from this
     * page.
     */
    public void sendPrivateMessage(int commentfloor, String toAvatar) {
        // statuses 4 and 3 have not verified their school yet
        if (UserUtil.getUserStatus() == UserUtil.APPROVING
                || UserUtil.getUserStatus() == UserUtil.UNAPPROVED) {
            // Only the positive button opens the identity check, and it passes an empty Bundle.
            DialogUtils.ConfirmCallback verifyCallback = new DialogUtils.BaseConfirmCallback() {
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    Bundle args = new Bundle();
                    startActivity(ReusingActivityHelper
                            .builder(FeedDetail.this)
                            .setFragment(CheckIdentity.class, args)
                            .build());
                }
            };
            DialogUtils.showConfirm(getActivity(), "尚未验证学校", 
                    ResUtil.getString(R.string.verify_college_sure),
                    verifyCallback);
        } else {
            L.i("send private message ", news);
            Session session = new Session();
            session.toAvatar = toAvatar;
            session.nid = news.getNid();
            session.toFloor = commentfloor;
            Bundle args = new Bundle();
            args.putBoolean("from_detail_page", true);
            args.putSerializable("session_id", session);
            startActivity(ReusingActivityHelper.builder(this)
                    .setFragment(Chat.class, args).build());
        }
    }
    
    /**
     * Builds the overflow menu: report and private message always, delete only when news.getJt()
     * is above 0, and a trailing entry showing the post id when getIt() is 1 or 2. With jt 0 and
     * it 1 the menu is report, message, id; with jt 1 and it 2 it is report, message, delete, id.
     */
    private void more() {
        String[] tmp;
        if (news.getJt() > 0) {
            tmp = new String[] { ResUtil.getString(R.string.report),
                    ResUtil.getString(R.string.send_private_message),
                    ResUtil.getString(R.string.delete) };
        } else {
            tmp = new String[] { ResUtil.getString(R.string.report),
                    ResUtil.getString(R.string.send_private_message) };
        }
        String[] items;
        if (news.getIt() == 1
                || news.getIt() == 2) {
            // Grows the array by one slot and copies into it, so the id entry lands last whatever
            // the base length.
            items = new String[tmp.length + 1];
            System.arraycopy(tmp, 0, items, 0, tmp.length);
            items[items.length - 1] = ResUtil.getString(R.string.showNid) + news.getNid();
        } else {
            items = tmp;
        }
        DialogUtils.showItemsDialog(getActivity(), null, items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow the order built above; the id entry has no action and
                        // ends in default or in the guarded case 2.
                        switch (which) {
                        case 0:
                            reportMessage();
                            break;
                        case 1:
                        	Analytics.onEvent(getActivity(), "mes_dtl_click_owner_message",
        							new StrPair("status", UserUtil.getUserStatusString()),
        									new StrPair("position", "more_option"));
                            sendPrivateMessage(0, news.getAvatar());
                            break;
                        case 2:
                            // Without delete, index 2 is the nid entry.
                            if (news.getJt() > 0) removeMessage();
                            break;
                        default:
                            break;
                        }
                    }
                });
    }
    
    /**
     * Asks for confirmation, then deletes the post and finishes with its own result code, putting
     * the caller's list position under "position" so the caller can drop the row.
     */
    private void removeMessage() {
    	Analytics.onEvent(getActivity(), "mes_dtl_click_remove");
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                showProgress(null, null);
                newsApi.delete(news.getNid(),
                        new BaseBrinetoListener() {
                    @Override
                    public void onRequestSucceed(
                            Request<BrinetoResponse> request,
                            BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        Intent data1 = new Intent();
                        data1.putExtra("position", mPosition);
                        finish(19870813, data1);
                    }
                });
            };
            
            @Override
            public String getPositiveHint() {
                return ResUtil.getString(R.string.sure);
            }
            
            @Override
            public String getNegativeHint() {
                return ResUtil.getString(R.string.ohno);
            }
        };
        
        DialogUtils.showConfirm(getActivity(), null,
                ResUtil.getString(R.string.sure_delete),
                callback);
    }

    /**
     * After confirmation, reports the post and shows a toast on success; no local state changes.
     */
    private void reportMessage() {
    	Analytics.onEvent(getActivity(), "mes_dtl_click_report");
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                newsApi.report(news.getNid(),
                        new BaseBrinetoListener() {
                    @Override
                    public void onRequestSucceed(
                            Request<BrinetoResponse> request,
                            BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        ToastUtil.toast(FeedDetail.this, R.string.reportSucceed);
                    }
                });
            };
            
            @Override
            public String getPositiveHint() {
                return ResUtil.getString(R.string.sure);
            }
            
            @Override
            public String getNegativeHint() {
                return ResUtil.getString(R.string.ohno);
            }
        };
        
        DialogUtils.showConfirm(getActivity(), null,
                ResUtil.getString(R.string.sure_report),
                callback);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Hides any keyboard opened over this view when the screen is paused.
        ViewUtil.hideKeyboard(parent);
    }

    /**
     * Hands the current News back to the caller, so like and comment-count changes made here reach
     * the previous screen, under a result code distinct from the delete one.
     */
    @Override
    public boolean onBackPressed() {
        Intent data = new Intent();
        data.putExtra("I am a news, hahaha!", news);
        finish(19870814, data);
        return true;
    }

    /**
     * Position 1 opens a reply to the post itself, with floor 0 and index -1. Other positions map
     * to adapter item position-1 and pass position-2 as the reply index, so tapping position 5
     * replies to the floor of adapter item 4 with index 3. Positions where position-1 is not below
     * getCount() are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 1) {//comment btn
            replyComment(0, -1);
        } else if (position-1 < adapter.getCount()) {
            Comment comment = (Comment)adapter.getItem(position-1);
            replyComment(comment.getFloor(), position-2);
            
        }
    }

    /**
     * Opens Comments for the post with request code 111; floor picks the comment being answered (0
     * for the post itself), and commentsFrom is always 1.
     */
    private void replyComment(int floor, int index) {
        Bundle args = new Bundle();
        args.putSerializable("news", news);
        args.putInt("floor", floor);
        args.putInt("commentsFrom", 1);
        args.putInt("index", index);
        startActivityForResult(
                ReusingActivityHelper.builder(this)
                        .setFragment(Comments.class, args).build(),
                111);
    }

    /**
     * Hides the inline loading indicator once a comment batch arrives.
     */
    private void hideLoadingComment() {
        View view = parent.findViewById(R.id.loading);
        ViewUtil.goneView(view, false);
    }

    /**
     * Reports a single comment, identified by the post id and its floor, after confirmation.
     */
    private void reportComment(final Comment comment) {
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                showProgress(null, null);
                commentApi.report(news.getNid(), comment.getFloor(),  new BaseBrinetoListener(FeedDetail.this) {
                    
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        ToastUtil.toast(FeedDetail.this, R.string.reportSucceed);
                    };
                });
            };
            
            @Override
            public String getPositiveHint() {
                return ResUtil.getString(R.string.sure);
            }
            
            @Override
            public String getNegativeHint() {
                return ResUtil.getString(R.string.ohno);
            }
        };
        
        DialogUtils.showConfirm(getActivity(), null,
                ResUtil.getString(R.string.sure_report),
                callback);
    }

    /**
     * After confirmation, deletes the comment by floor. On success it decrements the post's
     * comment count and removes the row at position, which is the adapter index captured at
     * long-press time.
     */
    private void removeComment(final Comment comment, final int position) {
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                showProgress(null, null);
                commentApi.remove(news.getNid(), comment.getFloor(), new BaseBrinetoListener(FeedDetail.this) {

                    @Override
                    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                        super.onRequestSucceed(request, data);
                        news.setCommentCount(news.getCommentCount()-1);
                        adapter.removeItem(position);
                    }
                });
            };
            
            @Override
            public String getPositiveHint() {
                return ResUtil.getString(R.string.sure);
            }
            
            @Override
            public String getNegativeHint() {
                return ResUtil.getString(R.string.ohno);
            }
        };
        
        DialogUtils.showConfirm(getActivity(), null,
                ResUtil.getString(R.string.sure_delete),
                callback);
    }

    /**
     * Long presses at list position 2 or later open a menu for the comment at adapter index
     * position-1, so position 3 targets item 2. Delete is offered only when the comment's getJt()
     * is above 0; otherwise the menu has one item. Positions below 2 do nothing, but the press is
     * still consumed by returning true.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (position >= 2) {
            int adapterPosition = position - 1;
            final Comment comment = (Comment)adapter.getItem(adapterPosition);
            String items[];
            if (comment.getJt() > 0) {
                items = new String[] {   
                        ResUtil.getString(R.string.report),
                        ResUtil.getString(R.string.delete) };
            } else {
                items = new String[] {   
                        ResUtil.getString(R.string.report)};
            }
            // A final copy, so the anonymous listener can capture it.
            final int finalPosition = adapterPosition;
            DialogUtils.showItemsDialog(getActivity(), null, items,
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                            	// Only pages 2 and 3 log an analytics event; the report itself
                            	// happens for any page.
                            	switch (page) {
								case 2:
									Analytics.onEvent(getActivity(), "dtl_click_comment_report", new StrPair("tab", "new"));
									break;
								case 3:
									Analytics.onEvent(getActivity(), "dtl_click_comment_report", new StrPair("tab", "hot"));
									break;
								default:
									break;
								}
                                reportComment(comment);
                                break;
                            case 1:
                            	switch (page) {
								case 2:
									Analytics.onEvent(getActivity(), "dtl_click_commen_remove", new StrPair("tab", "new"));
									break;
								case 3:
									Analytics.onEvent(getActivity(), "dtl_click_commen_remove", new StrPair("tab", "hot"));
									break;
								default:
									break;
								}
                                removeComment(comment, finalPosition);
                                break;
                            default:
                                break;
                            }
                        }
                    });
        }
        return true;
    }

}
