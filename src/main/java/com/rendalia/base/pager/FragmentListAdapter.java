package com.rendalia.base.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * The list is held by reference, so callers must call notifyDataSetChanged after changing it.
 * getItem throws for a position outside it.
 */
public class FragmentListAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;
	private FragmentManager fragmentManager;


	public FragmentListAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
		this.fragmentManager = fragmentManager;
	}

	/**
	 * 获取每一个Fragment
	 */
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	/**
	 * 设置Fragment总数
	 */
	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * 不让viewpager销毁销毁的item
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// A fragment that left the list is removed, so the pager makes its page again from the list.
		if (!fragments.contains(object)) {
			fragmentManager.beginTransaction().remove((Fragment) object).commitNowAllowingStateLoss();
		}
	}

	/**
	 * POSITION_NONE makes every notifyDataSetChanged treat all pages as removed; destroyItem above
	 * then removes those that left the list and keeps the rest attached.
	 */
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
}
