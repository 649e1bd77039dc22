/*
 * Keeps one process-wide list of activities in an eagerly built single instance. Activities add
 * and remove themselves, and finishAllActivity finishes every one still listed and then empties
 * the list. All three mutators lock on the instance.
 */
package com.mellenor.tplayer.activity.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存已创建的 Activity，便于统一关闭
 */
public class ActvityContainer {
    private static final ActvityContainer instance = new ActvityContainer();

    private final List<Activity> activities = new ArrayList<>();

    private ActvityContainer() {
    }

    public static ActvityContainer getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void finishAllActivity() {
        // Iterates over a copy so a removeActivity call made while finishing cannot disturb the
        // loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
