/*
 * Builds and manages a bottom tab bar with no tab content, for use from native code. CreateTabHost
 * assembles a TabHost whose children carry the framework ids that setup() looks for. Tabs are then
 * added, removed and inspected by zero-based index. Each tab's tag and initial label is "tab"
 * followed by its index, so indexToId and idToIndex convert between the two, and the change
 * listener hands that index to native code. Because tags encode positions, tabs only grow at the
 * end or are rebuilt from zero.
 */
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

public class IwNUITabHostHelper {
    public static TabHost CreateTabHost() {
        LoaderActivity activity = LoaderAPI.getActivity();
        TabHost tabHost = new TabHost(activity, null);
        LinearLayout linearLayout = new LinearLayout(activity);
        TabWidget tabWidget = new TabWidget(activity);
        // TabHost.setup() finds its widget and content frame by these two ids, so both must be set
        // before that call.
        tabWidget.setId(android.R.id.tabs);
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setId(android.R.id.tabcontent);
        tabHost.addView(linearLayout);
        linearLayout.addView(frameLayout);
        linearLayout.setGravity(Gravity.BOTTOM);
        linearLayout.addView(tabWidget, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        tabWidget.setGravity(Gravity.FILL_VERTICAL);
        // The content frame is hidden, so only the tab strip is visible.
        frameLayout.setVisibility(View.GONE);
        tabHost.setup();
        return tabHost;
    }

    public static void Setup(TabHost tabHost)
    {
        tabHost.setup();        
    }

    /**
     * Shared by every tab: each tab's content is a fresh empty View that starts hidden.
     */
    public static TabHost.TabContentFactory tabContentFactory = 
        new TabHost.TabContentFactory() {
            @Override public View createTabContent(String s) {
                View view = new View(LoaderAPI.getActivity());
                view.setVisibility(View.GONE);
                return view;
            }};
            
    private static String indexToId(int index) {
        return "tab" + index;
    }

    private static int idToIndex(String id) {
        // Drops the three-character "tab" prefix, so "tab12" becomes 12; a tag without a numeric
        // suffix throws NumberFormatException.
        return Integer.parseInt(id.substring(3));
    }

    public static int getTabCount(TabHost tabHost) {
        return tabHost.getTabWidget().getTabCount();
    }

    /**
     * index must be the position where the new tab lands, because it names the tag and picks the
     * indicator that is stretched to full height.
     */
    private static void AddTab(TabHost tabHost, int index) {
        tabHost.addTab(
            tabHost.newTabSpec(indexToId(index))
                .setIndicator(indexToId(index))
                .setContent(tabContentFactory));
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.getChildTabViewAt(index).getLayoutParams().height = 
            LayoutParams.FILL_PARENT;        
    }

    public static void AddTab(TabHost tabHost) {
        int index = getTabCount(tabHost);
        AddTab(tabHost, index);
    }

    public static void RemoveTab(TabHost tabHost) {
        // Removes the last tab by clearing all tabs and re-adding indices 0 to count-1 with
        // default "tabN" labels, so 3 tabs become tab0 and tab1. Earlier changes to the indicators
        // are not carried over. With no tabs, count is -1 and nothing is re-added.
        int count = getTabCount(tabHost) - 1;
		tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
        for (int index = 0; index < count; index++)
            AddTab(tabHost, index);
    }

    public static View GetIndicatorView(TabHost tabHost, int index) {
        TabWidget tabWidget = tabHost.getTabWidget();
        return tabWidget.getChildTabViewAt(index);
    }

    public static ImageView GetIndicatorImageView(TabHost tabHost, int index) {
        View view = GetIndicatorView(tabHost, index);
        // Returns null when there is no indicator view, or when the indicator has no child with
        // that id.
        if (view != null) {
            view = view.findViewById(android.R.id.icon);
        }
        return (ImageView)view;        
    }

    public static TextView GetIndicatorTextView(TabHost tabHost, int index) {
        View view = GetIndicatorView(tabHost, index);
        if (view != null) {
            view = view.findViewById(android.R.id.title);
        }
        return (TextView)view;        
    }

    public static class IwNUIOnTabChangeListener implements TabHost.OnTabChangeListener {
        @Override
        public void onTabChanged(String id) {
            // For example, switching to tag "tab2" reports index 2 to native code.
            onTabChangedNative(idToIndex(id));
        }

        private native void onTabChangedNative(int index);
    }
}
