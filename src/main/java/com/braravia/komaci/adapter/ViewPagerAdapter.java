/*
 * Supplies ViewPager pages from the fragment list passed in at construction, treating a null list
 * as zero pages, while FragmentStatePagerAdapter saves and destroys page state.
 */
package com.braravia.komaci.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragmentList;

    public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // The null branch is not reached by the pager, since getCount then reports zero pages.
        return (fragmentList == null) ? null : fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return (fragmentList == null) ? 0 : fragmentList.size();
    }
}
