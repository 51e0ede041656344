/*
 * Shows a web page in a WebView with JavaScript enabled, taking its title and address from the
 * "title" and "url" arguments. The loading view is hidden once the page reports that it has
 * finished loading.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.ViewUtil;

public class WebFragment extends BaseFragment {

    private String title;
    private String url;
    private View parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, or with an empty url below, the fragment asks to finish.
        if (getArguments() == null) {
            finish();
        }
        title = getArguments().getString("title");
        url = getArguments().getString("url");
        if (TextUtils.isEmpty(url)) {
            finish();
        }
        parent = inflater.inflate(R.layout.web, container, false);
        WebView web = (WebView) parent.findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        final View loading = parent.findViewById(R.id.loading);
        // onPageFinished can fire for each page the WebView finishes, so the loading view is
        // hidden on the first one and stays hidden afterwards.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, WebFragment.this.url);
                ViewUtil.goneView(loading, false);
            }
        });
        // 开始加载网页
        web.loadUrl(url);
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is applied here, after onCreateView has inflated parent and read the
        // arguments.
        setCustomActionBarText(parent, title, R.drawable.back, 0);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

}
