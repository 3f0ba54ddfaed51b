import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's own TabHost shadow is a fake that never fills the TabWidget;
// this empty one, named in robolectric.properties, lets the platform's TabHost run.
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
