// Stand-in for Google Play services' Api token (e.g. LocationServices.API) passed to
// GoogleApiClient.Builder.addApi. A plain token with no members.
package com.google.android.gms.common.api;

public final class Api {
}
