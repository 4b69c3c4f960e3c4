/*
 * Event types for sync changes; only MultipleClockInEvent carries data, a time sheet id, while the
 * others signal by their type alone.
 */
package com.lorlazo.android.events;

public class SyncEvents {
    public static class TimesheetsChangedEvent {}
    public static class JobsChangedEvent {}
    public static class MultipleClockInEvent {
        public MultipleClockInEvent(int timeSheetId) {
            this.timeSheetId = timeSheetId;
        }
        public int timeSheetId;
    }
    public static class ClockedOutFromExternalDeviceEvent {}
}
