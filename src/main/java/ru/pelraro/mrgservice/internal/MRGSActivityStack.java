package ru.pelraro.mrgservice.internal;

import android.app.Activity;

import java.util.LinkedList;

/**
 * Started activities, the last started on top.
 */
final class MRGSActivityStack {
    private final LinkedList<Activity> activities = new LinkedList<>();

    synchronized void push(Activity activity) {
        activities.remove(activity);
        activities.addLast(activity);
    }

    synchronized void pop(Activity activity) {
        activities.remove(activity);
    }

    synchronized Activity peek() {
        return activities.isEmpty() ? null : activities.getLast();
    }
}
