/*
 * Empty content provider for the timesheet sync authority, inheriting all StubContentProvider
 * behavior.
 */
package com.lorlazo.android.sync.timesheets;

import com.lorlazo.android.sync.StubContentProvider;

public class TimesheetSyncContentProvider extends StubContentProvider {

}
