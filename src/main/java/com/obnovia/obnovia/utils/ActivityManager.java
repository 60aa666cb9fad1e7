package com.obnovia.obnovia.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the stack of open activities: each screen pushes itself in onCreate and pops itself in
 * onDestroy.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private final Stack<Activity> activityStack = new Stack<>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public void pushOneActivity(Activity activity) {
        activityStack.push(activity);
    }

    public void popOneActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
