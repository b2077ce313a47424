/*
 * Runs the registered tasks on one background thread. Each pass sleeps one second, then calls
 * runTasks with a tick counter. Every task in list order is asked shouldRun(times) and, if it
 * agrees, executed on that same thread. stop sets a volatile flag that the loop checks around the
 * sleep and between tasks.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.u9service.U9Service;
import com.soldetra.soldetra.net.LogUploader;

import java.util.ArrayList;

public class TaskScheduler {

    final String TAG = getClass().getName();
    /**
     * The first tick passes -10, and Java's % keeps the sign, so modulo-zero tasks first fire on
     * the eleventh tick (times 0).
     */
    final int startIndex = -10;
    final int tickMillis = 1000;
    Thread thread;
    Context context;
    U9Service service;
    /**
     * Volatile, so a stop() from another thread is seen by the loop.
     */
    volatile boolean stopped;
    ArrayList<ScheduledTask> tasks = new ArrayList<ScheduledTask>();

    public TaskScheduler(Context context) {
        this.context = context;
        this.stopped = false;
        registerTasks();
        createThread();
    }

    public void setService(U9Service service) {
        this.service = service;
    }

    public synchronized void start() {
        // isAlive stops a second start while the thread runs; a Thread ends for good, so a
        // scheduler whose loop has ended throws IllegalThreadStateException here.
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    public void stop() {
        stopped = true;
    }

    private void registerTasks() {
        tasks.clear();
        tasks.add(new WifiScanTask(context));
        tasks.add(new WifiStateTask(context));
        tasks.add(new HalfHourTask(context));
        tasks.add(new HourTask(context));
        tasks.add(new StatusSyncTask(context));
        tasks.add(new WifiUploadTask(context));
        tasks.add(new NetworkCheckTask(context));
        tasks.add(new MinuteTask(context));
        tasks.add(new HeartbeatTask(context));
    }

    private void createThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int times = startIndex;
                while (true) {
                    if (stopped == true) {
                        break;
                    }
                    try {
                        Thread.sleep(tickMillis);
                        // Checked again after the sleep, so a stop during the sleep runs no
                        // further tick.
                        if (stopped == true) {
                            break;
                        }
                        runTasks(times++);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void runTasks(int times) {
        int size = tasks.size();


        // Each task's exception is caught and logged, so one failing task does not skip the tasks
        // after it.
        for (int i = 0; i < size; ++i) {
            try {
                if (stopped == true) {
                    break;
                }
                if (tasks.get(i).shouldRun(times)) {
                    tasks.get(i).execute();
                }
            } catch (Exception e) {
                LogUploader.info(context, TAG, "work", e.getMessage());
            }
        }
    }
}
