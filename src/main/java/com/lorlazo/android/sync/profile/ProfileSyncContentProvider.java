package com.lorlazo.android.sync.profile;

import com.lorlazo.android.sync.StubContentProvider;

/**
 * A stub content provider - all we need for syncing is a content provider with an appropriate authority.
 */
public class ProfileSyncContentProvider extends StubContentProvider {
}
