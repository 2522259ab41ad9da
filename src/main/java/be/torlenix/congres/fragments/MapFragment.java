/*
 * Shows one marker on a Google map at coordinates taken from the host activity's intent extras. It
 * hosts a child SupportMapFragment and configures the map only once that fragment delivers it
 * asynchronously through getMapAsync. If the extras are missing, latitude and longitude each
 * default to 0. The map has zoom controls and rotation disabled and is centred on the marker at
 * zoom 15. When no network is available, a snackbar warning is shown after the map setup.
 */
package be.torlenix.congres.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.torlenix.congres.R;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends BaseFragment {

    /**
     * Set only in onMapReady and null until the map is delivered.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.map_activity_fragment, container, false);

        // An existing child map fragment is looked up first, so a recreated view reuses the one
        // the child manager restored instead of adding a second.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // Zoom buttons and rotation gestures are turned off. The camera is then placed on
                // the marker at zoom 15, and an animated zoom to 15 over 2000 ms is queued.
                if (map != null) {
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);

                    LatLng coordinate = new LatLng(
                            getActivity().getIntent().getDoubleExtra(ActivityUnits.LATITUDE, 0),
                            getActivity().getIntent().getDoubleExtra(ActivityUnits.LONGITUDE, 0));

                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(coordinate)
                            .title("");
                    Marker marker = map.addMarker(markerOptions);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                    marker.showInfoWindow();

                    // The network warning does not stop the map setup, which has already finished
                    // by this point.
                    if (!Network.isNetworkAvailable(getActivity()))
                        CancelableSnackBar.make(getRootView(), getActivity(), R.string.network_unavailable, -1).show();
                }
            }
        });

        return v;
    }
}
