/*
 * Boots the app under Robolectric and prints a status report instead of asserting: the application
 * class, the activity's lifecycle stage and layout, the scm looper thread, the states of the
 * unique TasksWorker work, and whether SystemHelper is initialised and the install receiver
 * registered. The test WorkManager has to be installed before the activity is built, because
 * MainActivity's start schedules work through WorkManager.getInstance.
 */
package com.bellalia.scmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app as Android does at launch,
 * the Application from the manifest, WorkManager as the device's start-up initialises it, then
 * MainActivity to resumed, and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // SynchronousExecutor lets TasksWorker run on the calling thread, so its effects show by
        // the time the report prints.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content frame's first child is the root inflated from the activity's layout, and
        // getSourceLayoutResId names that layout.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity: " + activity.getClass().getName() + ", stage: " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
                + ", content view: " + view.getClass().getSimpleName() + " from layout/"
                + app.getResources().getResourceEntryName(view.getSourceLayoutResId()));
        // Searches every live thread by name; if no thread is called "scm looper", nothing is
        // printed.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("scm looper"))
                System.out.println("thread: " + thread.getName() + ", alive: " + thread.isAlive() + ", daemon: " + thread.isDaemon());
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(Manager.TASKS_WORK).get())
            System.out.println("work " + Manager.TASKS_WORK + ": " + info.getState());
        // needsInit false means TasksWorker has run and initialised SystemHelper.
        System.out.println("TasksWorker ran, SystemHelper initialised: " + !SystemHelper.getInstance().needsInit
                + ", install receiver registered: " + shadowOf((android.app.Application) app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction(ApkTools.ACTION_INSTALL_COMPLETE)));
    }
}
