package com.lorlazo.android.events;

/**
 * Supports fire and forget type events.
 */
public class OneWayEvents {
    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public static class AuthenticationFailedEvent {}
}
