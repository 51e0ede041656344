/*
 * Supplies the fragments of a two-page pager from a list handed in through setFragments. It
 * forwards refresh and scroll-to-top requests to a page by casting that page to BaseFeedsFragment.
 */
package com.brineto.gossip.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.brineto.gossip.fragment.BaseFeedsFragment;

import java.util.ArrayList;
import java.util.List;

public class FeedFragmentPageAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragList;

    public FeedFragmentPageAdapter(FragmentManager fm){
        super(fm);
    }

    public void setFragments(List<Fragment> fragList) {
        if (this.fragList == null) {
            this.fragList = new ArrayList<>();
        }

        // Appends rather than replaces, so after a second call the first fragments still sit at
        // indexes 0 and 1. Calling getItem before any setFragments call fails on the null list.
        this.fragList.addAll(fragList);
    }

    @Override
    public Fragment getItem(int item) {
        return fragList.get(item);
    }

    public void update(int item) {
        Fragment fragment = fragList.get(item);
        // Entries must be BaseFeedsFragment for the casts here and in scrollToTop.
        if(fragment != null) {
            ((BaseFeedsFragment)fragment).update();
        }
    }

    public void scrollToTop(int item) {
        BaseFeedsFragment fragment = (BaseFeedsFragment)fragList.get(item);
        if(fragment != null) {
            fragment.scrollToTop();
        }
    }

    @Override
    public int getCount() {
        // Fixed at 2 regardless of how many fragments were set.
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
