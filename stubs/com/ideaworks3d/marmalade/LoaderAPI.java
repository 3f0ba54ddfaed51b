// Stand-in for the runtime's native loader API, which no registry serves: only the members that the extensions call.
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class LoaderAPI {
    static final Deque<View.OnKeyListener> s_KeyListeners = new LinkedBlockingDeque<View.OnKeyListener>();

    public static LoaderActivity getActivity() {
        return LoaderActivity.m_Activity;
    }

    public static void trace(String message) {
        Log.i("LoaderAPI", message);
    }

    // The app's settings are Java system properties of the same name here.
    public static int s3eConfigGet(String name, int value) {
        return Integer.getInteger(name, value);
    }

    public static void pushKeyListener(View.OnKeyListener listener) {
        s_KeyListeners.push(listener);
    }

    public static void popKeyListener() {
        s_KeyListeners.pop();
    }

    public static void s3eDeviceYield(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
