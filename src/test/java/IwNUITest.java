/*
 * Checks the tab host helper and the view measuring helper. Each test starts with an empty tab
 * host as the content view of a new LoaderActivity. The tests cover tab titles and counts after
 * adding and removing, the tab-change trace line, and the packed measured size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IwNUITest {
    private TabHost tabHost;

    @Before
    public void setUp() {
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        tabHost = IwNUITabHostHelper.CreateTabHost();
        activity.setContentView(tabHost);
    }

    private void addThreeTabs() {
        for (int i = 0; i < 3; i++)
            IwNUITabHostHelper.AddTab(tabHost);
    }

    private String title(int index) {
        return IwNUITabHostHelper.GetIndicatorTextView(tabHost, index).getText().toString();
    }

    @Test
    public void tabsAddAndRemove() {
        assertNotNull(tabHost.getTabWidget());
        assertEquals(0, tabHost.getTabContentView().getChildCount());
        addThreeTabs();
        assertEquals(3, IwNUITabHostHelper.getTabCount(tabHost));
        // Tabs are titled "tab" plus their index.
        assertEquals("tab1", title(1));
        assertNotNull(IwNUITabHostHelper.GetIndicatorImageView(tabHost, 1));

        // Removing takes the last tab away, so tab0 and tab1 keep their titles.
        IwNUITabHostHelper.RemoveTab(tabHost);
        assertEquals(2, IwNUITabHostHelper.getTabCount(tabHost));
        assertEquals("tab0", title(0));
        assertEquals("tab1", title(1));
        // Calling Setup again on a filled host leaves the tab count as it was.
        IwNUITabHostHelper.Setup(tabHost);
        assertEquals(2, IwNUITabHostHelper.getTabCount(tabHost));
    }

    @Test
    public void chosenTabReachesTheHost() {
        addThreeTabs();
        tabHost.setOnTabChangedListener(new IwNUITabHostHelper.IwNUIOnTabChangeListener());
        tabHost.setCurrentTab(2);
        // The listener passes the new index on, and it shows up as a LoaderAPI trace line.
        assertTrue(ShadowLog.getLogsForTag("LoaderAPI").stream().anyMatch(item -> item.msg.equals("onTabChangedNative 2")));
    }

    @Test
    public void measureAndGetSizePacksWidthAndHeight() {
        TextView view = new TextView(tabHost.getContext());
        long size = IwNUIViewHelper.measureAndGetSize(view,
            View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        // 120 << 32 | 30 is 515396075550, with the width in the high word and the height in the
        // low word.
        assertEquals(120L << 32 | 30, size);
    }
}
