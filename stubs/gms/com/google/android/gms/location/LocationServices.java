// Stand-in for Google Play services' LocationServices entry point: the API token for
// GoogleApiClient.Builder.addApi and the FusedLocationApi (backed by the platform GPS provider).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() { }
}
