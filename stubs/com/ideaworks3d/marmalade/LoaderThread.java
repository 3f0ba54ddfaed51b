// Stand-in for the runtime's loader thread, which no registry serves: hands work to the UI thread.
package com.ideaworks3d.marmalade;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;

public class LoaderThread {
    // Runs the runnable on the UI thread and returns once it has run.
    public void runOnOSThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
