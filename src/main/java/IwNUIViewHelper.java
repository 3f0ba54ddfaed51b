/*
 * Measures a view, packing measured width into high 32 bits, height low.
 */
import android.view.View;

public class IwNUIViewHelper {
    static long measureAndGetSize(final View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return ((long)view.getMeasuredWidth() << 32) | view.getMeasuredHeight();
    }
}
