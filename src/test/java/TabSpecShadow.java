import android.widget.TabHost;

import org.robolectric.annotation.Implements;

// Robolectric's own TabSpec shadow is a fake that never makes an indicator view;
// this empty one, named in robolectric.properties, lets the platform's TabSpec run.
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
