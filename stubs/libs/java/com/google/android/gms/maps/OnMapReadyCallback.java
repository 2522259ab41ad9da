// Stand-in for Google Maps' OnMapReadyCallback (maps for support fragments are not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
