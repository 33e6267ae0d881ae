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


	public FragmentListAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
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
	}

	/**
	 * POSITION_NONE makes every notifyDataSetChanged treat all pages as removed, and the empty
	 * destroyItem above then leaves them attached.
	 */
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
}
