/*
 * Builds a CommonToolbar from code with only a Context. Then checks that setToolbarTitle writes
 * its title view and that a click on the right text reaches the listener set by
 * setOnRightTextClickListener.
 */
package com.rendalia.base.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonToolbarTest {

    @Test
    public void aToolbarMadeInCodeTakesItsTitleAndRightClicks() {
        CommonToolbar toolbar = new CommonToolbar(RuntimeEnvironment.getApplication());
        toolbar.setToolbarTitle("Videos");
        assertEquals("Videos", toolbar.getTitleText().getText().toString());
        List<String> heard = new ArrayList<>();
        toolbar.setOnRightTextClickListener(() -> heard.add("right"));
        toolbar.getRightText().performClick();
        assertEquals("[right]", heard.toString());
    }
}
