// Stand-in for Google Play services' Api token (e.g. LocationServices.API) passed to
// GoogleApiClient.Builder.addApi. Only carries a name.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) { mName = name; }

    public String getName() { return mName; }

    @Override public String toString() { return "Api{" + mName + "}"; }
}
