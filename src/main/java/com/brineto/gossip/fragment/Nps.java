/*
 * Shows a score picker running from 10 down to 1 and submits the chosen value. onCreateView builds
 * the rows and checks one of them. checkItem moves the single check mark and remembers the chosen
 * row. onClick turns that row's index back into a score, sends it with InfoApi, and the screen
 * closes with RESULT_OK when the request succeeds.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.InfoApi;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ViewUtil;

public class Nps extends BaseFragment {

    private View parent;
    /**
     * The row that is currently checked; onClick converts its index in the list into the score.
     */
    private View checkItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The right action-bar button is labelled submit, and onClick treats its id as the send
        // action.
        setCustomActionBarText(parent, ResUtil.getString(R.string.nps), R.drawable.back, R.string.submit);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.nps, container, false);

        LinearLayout ll = (LinearLayout) parent.findViewById(R.id.list);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkItem(v);
            }
        };
        // Rows are built top-down from score 10 (i = 0) to score 1 (i = 9); only 10 and 5 get an
        // extra label appended.
        for (int i = 0; i < 10; i++) {
            View v = inflater.inflate(R.layout.nps_item, ll, false);
            int score = 10 - i;
            String sstr = String.valueOf(score);
            if (score == 10) {
                sstr += ResUtil.getString(R.string.nps_10);
            } else if (score == 5) {
                sstr += ResUtil.getString(R.string.nps_5);
            }
            ViewUtil.setTextView(v, R.id.score, sstr);
            ll.addView(v);
            v.setOnClickListener(l);
        }
        // The child at index 1 starts checked, which onClick scores as 11 - 1 = 10.
        checkItem = ll.getChildAt(1);
        checkItem(checkItem);
        return parent;
    }

    private void checkItem(View item) {
        checkItem = item;
        LinearLayout ll = (LinearLayout) parent.findViewById(R.id.list);
        // Index 0 is skipped. Every other child shows its check mark only if it is the chosen row,
        // so at most one row stays marked.
        for (int i = 1; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            View check = v.findViewById(R.id.check);
            check.setVisibility(v == item ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.right) {
            int score = 0;
            // With no row chosen, the score falls back to 10.
            if (checkItem == null) {
                score = 10;
            } else {
                LinearLayout ll = (LinearLayout) parent.findViewById(R.id.list);
                // The score comes from the row's position: index 1 gives 10 and index 10 gives 1.
                score = 11 - ll.indexOfChild(checkItem);
            }
            // The progress dialog stays up until the request finishes; success closes the screen
            // in onRequestSucceed.
            showProgress(null, R.string.send);
            Analytics.onEvent(getActivity(), "send_NPS", new StrPair("NPS", String.valueOf(score)));
            new InfoApi().nps(score, this);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        finish(Activity.RESULT_OK, null);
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
