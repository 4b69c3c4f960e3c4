/*
 * Process-wide event bus: getInstance lazily creates one shared instance, and post hands every
 * event to ThreadUtils.blockingRunOnMain before the inherited dispatch runs.
 */
package com.lorlazo.android.events;

import com.lorlazo.android.util.ThreadUtils;

public class EventBus extends org.greenrobot.eventbus.EventBus {
    private static volatile EventBus sEventBus;

    public static EventBus getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (sEventBus == null) {
            synchronized(EventBus.class) {
                if (sEventBus == null) {
                    sEventBus = new EventBus();
                }
            }
        }

        return sEventBus;
    }

    @Override
    public void post(final Object event) {
        ThreadUtils.blockingRunOnMain( () -> super.post(event) );
    }
}
