/*
 * Robolectric tests of how AppCategory lays out its two app lists. In portrait they sit on the
 * pages of a ViewPager, with the tab strip in `tbi` kept in step with the pager in both
 * directions. In landscape there is no pager, and both lists and the Check button are visible
 * together. Each test starts the activity through `launch` and reads its views and fields
 * directly.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppTestSupport {

    /**
     * Checks that only the tab at index `selected` is selected and every other tab is not; an
     * index outside the strip would expect no tab to be selected.
     */
    private static void assertSelectedTab(TabPageIndicator tabs, int selected) {
        for (int i = 0; i < tabs.getChildCount(); i++)
            assertEquals(i == selected, tabs.getChildAt(i).isSelected());
    }

    @Test
    public void portraitPutsTheListsOnTabbedPages() {
        AppCategory activity = launch(0).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TabPageIndicator tabs = activity.tbi;

        assertEquals(2, tabs.getChildCount());
        assertEquals("Preloaded apps", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Regional apps", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(1, pager.getCurrentItem());
        assertSelectedTab(tabs, 1);

        // A tap on the first tab must move the pager and the tab selection together.
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertSelectedTab(tabs, 0);

        // Moving the pager directly must update the tab selection as well.
        pager.setCurrentItem(1);
        assertSelectedTab(tabs, 1);
    }

    @Test
    public void onItsOwnThePagerOpensOnTheFirstPage() {
        AppCategory activity = launch(1).get();

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertSelectedTab(activity.tbi, 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsBothListsSideBySide() {
        AppCategory activity = launch(0).get();

        // The landscape layout has no pager, so the lookup returns null.
        assertNull(activity.findViewById(R.id.pager));
        assertTrue(activity.m_vwAppList.isShown());
        assertTrue(activity.m_vwDownloadList.isShown());
        assertTrue(activity.btn_check.isShown());
    }
}
