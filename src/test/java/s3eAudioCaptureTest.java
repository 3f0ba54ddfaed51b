/*
 * Checks how s3eAudioCaptureToFile turns the recorder's answer into an error code and path. A
 * known recording comes back as a raw path, a cancel as cancelled, and a missing or unknown
 * address as a device error. The media provider is registered with one recording before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class s3eAudioCaptureTest {
    private static final Uri RECORDING = Uri.parse("content://media/external/audio/media/7");
    private LoaderActivity activity;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        mediaStore.recordings.put(RECORDING, "/sdcard/Recordings/7.amr");
    }

    // Records on a loader thread, as the host does, and answers the recorder with the given result.
    private s3eAudioCapture.AudioCaptureResult record(int resultCode, Intent data) throws Exception {
        AtomicReference<s3eAudioCapture.AudioCaptureResult> result = new AtomicReference<>();
        Thread loader = new Thread(() -> result.set(new s3eAudioCapture().s3eAudioCaptureToFile()));
        loader.start();
        ShadowActivity.IntentForResult recorder;
        // The loader thread's startActivityForResult is posted to the main looper, so the looper
        // is idled until the request shows.
        while ((recorder = shadowOf(activity).getNextStartedActivityForResult()) == null)
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.intent.getAction());
        // Goes to onActivityResult, which hands the loader the data only when resultCode is
        // RESULT_OK, and null otherwise.
        shadowOf(activity).receiveResult(recorder.intent, resultCode, data);
        // A bounded wait; if the loader has not finished, result.get() returns null.
        loader.join(5000);
        return result.get();
    }

    @Test
    public void recordingComesBackAsRawPath() throws Exception {
        s3eAudioCapture.AudioCaptureResult result = record(Activity.RESULT_OK, new Intent().setData(RECORDING));
        assertEquals(s3eAudioCapture.S3E_AUDIOCAPTURE_ERR_NONE, result.m_Error);
        assertEquals("raw:///sdcard/Recordings/7.amr", result.m_Path);
    }

    @Test
    public void failuresGiveErrorCodes() throws Exception {
        // A cancel reaches the capture as a null intent, while an intent without data counts as a
        // device error.
        assertEquals(s3eAudioCapture.S3E_AUDIOCAPTURE_ERR_CANCELLED, record(Activity.RESULT_CANCELED, null).m_Error);
        assertEquals(s3eAudioCapture.S3E_AUDIOCAPTURE_ERR_DEVICE, record(Activity.RESULT_OK, new Intent()).m_Error);
        Uri unknown = Uri.parse("content://media/external/audio/media/8");
        assertEquals(s3eAudioCapture.S3E_AUDIOCAPTURE_ERR_DEVICE,
            record(Activity.RESULT_OK, new Intent().setData(unknown)).m_Error);
    }
}
