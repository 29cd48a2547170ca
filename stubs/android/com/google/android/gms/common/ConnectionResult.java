// Stand-in for Play services' ConnectionResult: why a client failed to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
}
