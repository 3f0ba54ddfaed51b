/*
 * Web view, tab host, view measuring and audio capture each run once inside one Robolectric
 * LoaderActivity, and their results are printed. Main-looper work runs only when idle() is called,
 * and the blocking audio call runs on its own thread so that this thread can answer the recorder
 * as the UI thread.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// The start: plays the host's part once for each class and prints what comes back.
// Run it with: mvn -q test -Dtest=HostExample
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // Log output, including LoaderAPI trace lines, goes to the console next to the printed
        // results.
        ShadowLog.stream = System.out;
        // setup() runs onCreate, which stores the activity in LoaderActivity.m_Activity for
        // LoaderAPI.getActivity.
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();

        s3eWebView web = new s3eWebView();
        // s3eWebViewCreate and findWebView are private, so reflection reaches them; false asks for
        // a white rather than transparent background.
        Method create = s3eWebView.class.getDeclaredMethod("s3eWebViewCreate", boolean.class);
        create.setAccessible(true);
        int handle = (Integer) create.invoke(web, false);
        System.out.println("s3eWebViewCreate: " + handle);
        Method find = s3eWebView.class.getDeclaredMethod("findWebView", int.class);
        find.setAccessible(true);
        // Makes the shadow run the client's page-start and page-finish callbacks on each later
        // load.
        shadowOf((WebView) find.invoke(web, handle)).performSuccessfulPageLoadClientCallbacks();
        System.out.println("s3eWebViewNavigate: " + web.s3eWebViewNavigate(handle, "rom://index.html"));
        System.out.println("s3eWebViewShow: " + web.s3eWebViewShow(handle, 0, 0, 320, 240));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("s3eWebViewSendJavaScript: " + web.s3eWebViewSendJavaScript(handle, "go()"));
        System.out.println("s3eWebViewRelease: " + web.s3eWebViewRelease(handle));

        TabHost tabHost = IwNUITabHostHelper.CreateTabHost();
        activity.setContentView(tabHost);
        for (int i = 0; i < 3; i++)
            IwNUITabHostHelper.AddTab(tabHost);
        tabHost.setOnTabChangedListener(new IwNUITabHostHelper.IwNUIOnTabChangeListener());
        tabHost.setCurrentTab(1);
        System.out.println("tabs: " + IwNUITabHostHelper.getTabCount(tabHost) + ", chosen: "
            + IwNUITabHostHelper.GetIndicatorTextView(tabHost, 1).getText());

        TextView text = new TextView(activity);
        long size = IwNUIViewHelper.measureAndGetSize(text,
            View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        // Width sits in the high 32 bits and height in the low 32, so 120 and 30 print as "120 x
        // 30".
        System.out.println("measureAndGetSize: " + (size >> 32) + " x " + (int) size);

        Uri recording = Uri.parse("content://media/external/audio/media/1");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").recordings.put(recording, "/sdcard/1.amr");
        s3eAudioCapture.AudioCaptureResult[] result = new s3eAudioCapture.AudioCaptureResult[1];
        // s3eAudioCaptureToFile waits in ExecuteIntent for the recorder's result, so it cannot run
        // on this thread, which must deliver that result.
        Thread loader = new Thread(() -> result[0] = new s3eAudioCapture().s3eAudioCaptureToFile());
        loader.start();
        ShadowActivity.IntentForResult recorder;
        // The loader thread's startActivityForResult is posted to the main looper, so the looper
        // is idled until the request appears.
        while ((recorder = shadowOf(activity).getNextStartedActivityForResult()) == null)
            shadowOf(Looper.getMainLooper()).idle();
        // receiveResult calls onActivityResult, which queues the data and releases the waiting
        // loader thread.
        shadowOf(activity).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(recording));
        loader.join();
        System.out.println("s3eAudioCaptureToFile: " + result[0].m_Error + " " + result[0].m_Path);
    }
}
