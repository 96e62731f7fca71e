package com.bellalia.scmanager;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the application context for the singletons that need one, and schedules TasksWorker.
 */
public class Manager {
    public static class Holder {
        static final Manager INSTANCE = new Manager();
    }

    static Logger log = LoggerFactory.getLogger(Manager.class);

    public static final String TASKS_WORK = "scm_tasks";

    public Context appContext;

    private Manager() {

    }

    public static Manager get() {
        return Holder.INSTANCE;
    }

    /**
     * Keeps the context and enqueues TasksWorker as unique periodic work, every 15 minutes
     * (WorkManager's shortest period); an existing schedule is kept.
     */
    public void init(Context context) {
        appContext = context;
        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(TasksWorker.class, 15, TimeUnit.MINUTES).build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(TASKS_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
