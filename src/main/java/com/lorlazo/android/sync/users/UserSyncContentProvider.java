/*
 * Inherits all behaviour from StubContentProvider and adds none of its own.
 */
package com.lorlazo.android.sync.users;

import com.lorlazo.android.sync.StubContentProvider;

public class UserSyncContentProvider extends StubContentProvider{
}
