// Stand-in for the runtime's LoaderActivity, which no registry serves: the activity that hosts the extensions.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LoaderActivity extends Activity {
    static {
        System.loadLibrary("loader"); // the loader's native side (stubs/loader.c)
    }

    public static LoaderActivity m_Activity;
    private final LoaderThread m_LoaderThread = new LoaderThread();
    private final BlockingQueue<Intent[]> m_Results = new LinkedBlockingQueue<Intent[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }

    public LoaderThread LoaderThread() {
        return m_LoaderThread;
    }

    // Called on the loader thread: starts the intent and waits for its result, null unless RESULT_OK.
    public Intent ExecuteIntent(final Intent intent) {
        runOnUiThread(() -> startActivityForResult(intent, 0));
        try {
            return m_Results.take()[0];
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_Results.add(new Intent[] { resultCode == RESULT_OK ? data : null });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View.OnKeyListener listener = LoaderAPI.s_KeyListeners.peek();
        if (listener != null && listener.onKey(getWindow().getDecorView(), keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
