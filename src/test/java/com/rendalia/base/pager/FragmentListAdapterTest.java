/*
 * Checks that FragmentListAdapter follows changes to the very list passed to its constructor.
 * After the list's contents are replaced and notifyDataSetChanged is called, the ViewPager shows
 * the new fragments and drops the old ones.
 */
package com.rendalia.base.pager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentListAdapterTest {

    @Test
    public void aReplacedListShowsItsNewFragments() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        Fragment oldFirst = new Fragment(), newFirst = new Fragment();
        List<Fragment> list = new ArrayList<>(Arrays.asList(oldFirst, new Fragment()));
        FragmentListAdapter adapter = new FragmentListAdapter(activity.getSupportFragmentManager(), list);
        pager.setAdapter(adapter);
        // The pager is measured at exactly 480 by 480 and laid out by hand so it builds its pages
        // and adds the first fragments.
        int size = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        pager.measure(size, size);
        pager.layout(0, 0, 480, 480);
        assertTrue(oldFirst.isAdded());

        // The list is changed in place rather than swapped for a new one, since the adapter reads
        // the same instance. The assertions then need the new first fragment added and the old one
        // removed.
        list.clear();
        list.addAll(Arrays.asList(newFirst, new Fragment()));
        adapter.notifyDataSetChanged();
        assertTrue(newFirst.isAdded());
        assertFalse(oldFirst.isAdded());
    }
}
