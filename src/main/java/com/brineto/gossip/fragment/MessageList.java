/*
 * Shows the list of private-message sessions, first read from the local database and then
 * refreshed from the server on every resume and pull-down. Each refresh sends two independent
 * requests: the session list, whose response is saved to the database, reloaded and bound to a new
 * SessionAdapter, and an unread size that updates whichever adapter exists when it arrives. Rows
 * open a chat or, on long press, offer deletion; opening is blocked by a verification dialog for
 * approving or unapproved users. A "directKZ" argument makes the first successful load jump
 * straight into the nid -1 session.
 */
package com.brineto.gossip.fragment;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.SessionAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.NotificationHelper;
import com.brineto.gossip.model.Dao;
import com.brineto.gossip.model.Message;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.netapi.MsgApi;
import com.brineto.gossip.netapi.PmApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.receiver.PushDataDispatcher;
import com.brineto.gossip.receiver.PushDataParser.PushDataType;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.List;

public class MessageList extends BaseFragment implements CustomListView.OnRefreshListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Request code for the chat opened through the "directKZ" path. Any result for this code closes
	 * this screen.
	 */
	private static final int REQUEST_CHAT = 123;
	private LayoutInflater inflater;
	private View parent;
	private PmApi pmapi;
	private SessionAdapter pmAdapter;
	private CustomListView customListView;
	private View loading;
	private List<Session> sessions;
	/**
	 * Set from the "directKZ" argument and cleared after the first successful load, so later
	 * refreshes do not open the chat again.
	 */
	private boolean direct2KZ;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHAT:
			finish();
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// Kept in a field because showLoading and showListView look up the loading and empty views
		// inside it later.
		parent = inflater.inflate(R.layout.message_list, container, false);

		if (getArguments() != null) {
			direct2KZ = getArguments().getBoolean("directKZ");
		}

		customListView = (CustomListView) parent.findViewById(R.id.refreshable_view);
		customListView.setOnItemClickListener(this);
		customListView.setOnItemLongClickListener(this);
		customListView.setOnRefreshListener(this);
		customListView.setCanRefresh(true);
		// Local sessions are read here, but nothing is bound to the list until the first network
		// response; the loading view stays up until then.
		sessions = Session.loadFromDatabase();
		NotificationManager mNotificationManager = NotificationHelper.getNotificationManager();
		// The notification cancelled here and the push data removed below use the same id. Keep
		// the two in step.
		mNotificationManager.cancel(PushDataType.private_message);
		PushDataDispatcher.remove(PushDataType.private_message);
		// The loading view stays until onRequestSucceed, onRequestFailed or onError calls
		// showListView.
		showLoading();
		return parent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			break;
		case R.id.title:
			ViewUtil.scrollToTop(customListView);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar(parent, ResUtil.getString(R.string.message), 0, 0);
	}

	@Override
	public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
		super.onRequestFailed(request, data);
		// Failure paths also switch to the list and stop the pull-down spinner; otherwise the
		// loading view would stay forever. With no adapter yet, the empty view is shown.
		showListView();
		customListView.onRefreshComplete();
	}

	@Override
	public void onError(Request<BrinetoResponse> request, DescribableException error) {
		super.onError(request, error);
		showListView();
		customListView.onRefreshComplete();
	}

	@Override
	public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
		super.onRequestSucceed(request, data);
		// Counts messages in the nid -1 session whose alias differs from the session's
		// currentUser. Example: 3 such messages, with an old adapter holding 2, gives a count of 5
		// on the new adapter.
		sessions = Session.parseList(data.data);
		int secretaryMsgCount = 0;
		for (Session session : sessions) {
			if (session.nid == -1 && session.pmList != null) {
				for (Message m : session.pmList) {
					if (m.alias != session.currentUser) {
						secretaryMsgCount++;
					}
				}
			}
		}
		// Parsed sessions are saved and then read back, so the list shows the database's version
		// of the sessions rather than the raw parsed objects.
		Dao.save(sessions);
		sessions = Session.loadFromDatabase();
		// The unread-size request runs separately and may already have updated the old adapter.
		// Carrying lastUrSize over keeps that value when the adapter is replaced; it stays 0 on
		// the first load.
		int lastUrSize = 0;
		if (pmAdapter != null) {
			lastUrSize = pmAdapter.getUrSize();
			secretaryMsgCount += pmAdapter.getSecretaryMsgCount();
		}
		pmAdapter = new SessionAdapter(sessions, inflater);
		pmAdapter.updateUrSize(lastUrSize);
		pmAdapter.setSecretaryMsgCount(secretaryMsgCount);
		customListView.setAdapter(pmAdapter);
		customListView.onRefreshComplete();
		showListView();
		// The secretary count is zeroed before the chat opens. When no nid -1 session exists, a
		// placeholder with nid -1 and null pmList and cid is passed to Chat instead.
		if (direct2KZ) {
			pmAdapter.setSecretaryMsgCount(0);
			Analytics.onEvent(getActivity(), "mes_click_secretary");
			Bundle args = new Bundle();
			if (pmAdapter.getKZMsgSession() != null) {
				Session session = pmAdapter.getKZMsgSession();
				args.putSerializable("session_id", session);
			} else {
				Session session = new Session();
				session.nid = -1;
				session.pmList = null;
				session.cid = null;
				args.putSerializable("session_id", session);
			}
			args.putBoolean("directKZ", true);
			startActivityForResult(
					ReusingActivityHelper.builder(this).setFragment(Chat.class, args).build(),
					REQUEST_CHAT);
			pmAdapter.notifyDataSetChanged();
			// Cleared only after launching, so each "directKZ" argument opens the chat at most
			// once.
			direct2KZ = false;
		}
	}

	@Override
	public void onRefresh() {
		// The PmApi is created lazily and reused. A new MsgApi is built on each refresh.
		if (pmapi == null) {
			pmapi = new PmApi();
		}
		pmapi.list(this);
		MsgApi msgApi = new MsgApi();
		msgApi.ursize(new BaseBrinetoListener(this) {
			@Override
			public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
				super.onRequestSucceed(request, data);
				// Reads the "size" field of the response object. If the list response has not
				// arrived yet there is no adapter and the value is dropped; onRequestSucceed later
				// keeps only the old adapter's size.
				int size = data.data.getAsJsonObject().get("size").getAsInt();
				if (pmAdapter != null) {
					pmAdapter.updateUrSize(size);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List position p maps to adapter item p - 1, and positions 0 and 1 do nothing; for
		// example, position 2 opens adapter item 1. onItemLongClick uses the same mapping.
		if (position > 1) {
			Session session = (Session) pmAdapter.getItem(position - 1);
			open(session);
		}
	}

	private void open(Session session) {
		// Approving and unapproved users get a confirm dialog whose positive button opens
		// CheckIdentity, and the session is not opened. All other statuses open Chat.
		if (UserUtil.getUserStatus() == UserUtil.APPROVING || UserUtil.getUserStatus() == UserUtil.UNAPPROVED) {
			DialogUtils.ConfirmCallback verifyCallback = new DialogUtils.BaseConfirmCallback() {
				@Override
				public void onPositive(DialogInterface dialog) {
					super.onPositive(dialog);
					Bundle args = new Bundle();
					MessageList.this.startActivity(ReusingActivityHelper.builder(MessageList.this)
							.setFragment(CheckIdentity.class, args).build());
				}
			};
			DialogUtils.showConfirm(getActivity(), "尚未验证学校",
					ResUtil.getString(R.string.verify_college_sure), verifyCallback);
		} else {
			Analytics.onEvent(getActivity(), "mes_click_private_message");
			Bundle args = new Bundle();
			args.putSerializable("session_id", session);
			startActivity(
					ReusingActivityHelper.builder(this).setFragment(Chat.class, args).build());
			// The session is updated locally and the adapter redrawn right away, without waiting
			// for the next refresh.
			session.justUpdateSession();
			pmAdapter.notifyDataSetChanged();
		}
	}

	private void showLoading() {
		// The loading view is looked up once and cached. The empty view is looked up on every
		// call.
		if (loading == null) {
			loading = parent.findViewById(R.id.loading);
		}
		ViewUtil.showView(loading, false);
		ViewUtil.goneView(customListView, false);
		View empty = parent.findViewById(R.id.empty);
		ViewUtil.goneView(empty, false);
		loading.bringToFront();
	}

	private void showListView() {
		if (loading == null) {
			loading = parent.findViewById(R.id.loading);
		}
		View empty = parent.findViewById(R.id.empty);
		ViewUtil.showView(customListView, false);
		ViewUtil.goneView(loading, false);
		customListView.bringToFront();
		// The empty view is raised above the list only when there is no adapter yet or it holds no
		// sessions.
		if (pmAdapter == null || pmAdapter.isSessionEmpty()) {
			ViewUtil.showView(empty, false);
			empty.bringToFront();
		} else {
			ViewUtil.goneView(empty, false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		if (position >= 2) {
			final Session session = (Session) pmAdapter.getItem(position - 1);
			final DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
				@Override
				public void onPositive(DialogInterface dialog) {
					super.onPositive(dialog);
					session.delete();
					Analytics.onEvent(MessageList.this.getActivity(), "mes_click_clear");
					// The row is removed from the adapter by the same p - 1 index, without
					// reloading. The screen switches to the empty view only when the last session
					// is gone.
					pmAdapter.removeItem(position - 1);
					if (pmAdapter.isSessionEmpty()) {
						showListView();
					}
				}
			};
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The which values follow the order of the items array below: 0 is "open" and
					// 1 is "delete". Reordering that array would swap the actions.
					switch (which) {
					case 0:
						open(session);
						break;
					case 1:
						DialogUtils.showConfirm(MessageList.this.getActivity(), null,
								ResUtil.getString(R.string.sure_delete_private_message), callback);
						break;
					default:
						break;
					}

				}
			};
			String[] items = new String[] { ResUtil.getString(R.string.open),
					ResUtil.getString(R.string.delete) };
			DialogUtils.showItemsDialog(getActivity(), null, items, listener);
		}
		// Returns true even for positions 0 and 1, so a long press is always consumed and no item
		// click follows it.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume refetches both the list and the unread size, including the first one right
		// after creation.
		currentPageHelper.setCurrentPage(5);
		onRefresh();
	}
}
