/*
 * Job sync content provider that adds nothing to StubContentProvider.
 */
package com.lorlazo.android.sync.jobs;

import com.lorlazo.android.sync.StubContentProvider;

public class JobSyncContentProvider extends StubContentProvider {

}
