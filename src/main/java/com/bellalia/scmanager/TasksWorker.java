package com.bellalia.scmanager;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TasksWorker extends Worker {

    static Logger logger = LoggerFactory.getLogger(TasksWorker.class);

    public TasksWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {

        try {
            SystemHelper.getInstance().init(getApplicationContext());
            SystemHelper.getInstance().runTimerTick(getApplicationContext());
        } catch (Exception e) {
            logger.error("", e);
        }

        return Result.success();
    }
}
