/*
 * Shows tourist items from the local database as markers on a Google map and frames the camera
 * around them, or around a configured default point when nothing can be placed. Once the map is
 * ready, the fragment installs a custom info window and a click listener, then calls initMarkers,
 * which fills mapIcons with a marker-to-tourist-id mapping. The info window, the click handler and
 * focusOnTourist all read that mapping. Focus requests made before the map has finished loading
 * are parked in shouldShow and replayed from the map-loaded callback. After each marker load, the
 * subtitle listener is notified so the host can read getSubTitle.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.TouristInfoDetailsActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.MapTriangleView;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TouristMapFragment extends BaseFragment{
    private SupportMapFragment mapFragment;
    private View emptyView;
    private ProgressBar progressView;
    private GoogleMap map;
    /**
     * Maps each tourist marker to its tourist row id; it is rebuilt by initMarkers and is the only
     * way the window, click and focus code recognise a marker.
     */
    private HashMap<Marker, Integer> mapIcons = new HashMap<>();
    /**
     * Pending focus request: null means none, a negative value means the default location, and any
     * other value is a tourist id to show once the map has loaded.
     */
    private Integer shouldShow = null;
    /**
     * Becomes true in the map-loaded callback; until then, the focus methods only record requests
     * in shouldShow.
     */
    private boolean isInitialized = false;
    private String subTitle;
    private UpdateInterface updateSubTitleInterface;

    /**
     * Grows by one per added marker, so later markers draw above earlier ones; initMarkers does
     * not reset it, so it keeps rising across reloads.
     */
    private float zIndex = 0;

    public TouristMapFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.map_fragment, container, false);
        emptyView = view.findViewById(R.id.empty_view);
        progressView = ((ProgressBar) view.findViewById(R.id.progress));

        mapFragment = new SupportMapFragment();
        // All map setup, including the first initMarkers call, waits for this callback because the
        // GoogleMap instance only exists from here.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                map = googleMap;
                //map settings
                if (map != null) {
                    //applySettings
                    map.setMyLocationEnabled(true);
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);
                    MapsInitializer.initialize(getActivity());

                    //make clickable info windows
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            View v = null;
                            // Markers missing from mapIcons, such as the plain one added by
                            // focusToDefault, get a null view, which leaves the info window to the
                            // map's default handling.
                            if (mapIcons.containsKey(marker)) {
                                v = inflater.inflate(R.layout.map_preview_dialog, null);

                                // The helper is acquired per window build and released in the
                                // finally block, even if a query throws.
                                SQLiteDataHelper dbHelper = getHelperInternal();
                                try {
                                    int color = LFUtils.getActionBarColor(dbHelper);

                                    TouristInfoModel touristInfoModel = dbHelper.getTouristDAO().queryForId(mapIcons.get(marker));
                                    if (touristInfoModel != null) {
                                        View parent = v.findViewById(R.id.parent);
                                        GradientDrawable background = (GradientDrawable) ((LayerDrawable) parent.getBackground()).findDrawableByLayerId(R.id.background);
                                        background.setColor(color);

                                        v.findViewById(R.id.cancel).setVisibility(View.GONE);
                                        TextView tv = (TextView) v.findViewById(R.id.title);
                                        tv.setText(touristInfoModel.getTitle());
                                        TextView desc = (TextView) v.findViewById(R.id.description);
                                        // The brief description is preferred; an empty or null one
                                        // falls back to the address.
                                        desc.setText(!TextUtils.isEmpty(touristInfoModel.getBriefDescription()) ? touristInfoModel.getBriefDescription() : touristInfoModel.getAddress());
                                        ImageView image = (ImageView) v.findViewById(R.id.image);
                                        // An item whose image id equals the configured default id
                                        // gets no picture, so the image view is hidden; otherwise
                                        // the file is decoded only if it exists, and otherwise the
                                        // view keeps its layout content.
                                        if (touristInfoModel.getImageId() != ConfigUnits.getInt(dbHelper, "imagesDefaultTouristicInfoId")) {
                                            File imageFile = ImageUtils.getImageFile(touristInfoModel.getImageId());
                                            if (imageFile.exists()) {
                                                image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                                            }
                                        } else {
                                            image.setVisibility(View.GONE);
                                        }

                                        MapTriangleView triangle = (MapTriangleView) v.findViewById(R.id.triangle);
                                        // The pointer triangle uses the same action bar colour as
                                        // the window background, so both parts of the bubble
                                        // match.
                                        triangle.setPaintColor(color);
                                        triangle.setVisibility(View.VISIBLE);
                                    }
                                } finally {
                                    if(dbHelper!=null) OpenHelperManager.releaseHelper();
                                }
                            }
                            return v;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            return null;
                        }
                    });

                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (mapIcons.containsKey(marker)) {
                                // Launched through the host activity, so the result with request
                                // code 10001 goes to the activity and not to this fragment; the
                                // title extra is forwarded from the host's own intent.
                                getActivity().startActivityForResult(new Intent(getActivity(), TouristInfoDetailsActivity.class)
                                        .putExtra("id", mapIcons.get(marker))
                                        .putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
                            }else {
                                // Reached for a marker that has no tourist id, for example the
                                // default-location marker.
                                CancelableSnackBar.make(getRootView(), getActivity(), R.string.map_loading_error, -1).show();
                            }
                        }
                    });

                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // Replays at most one parked request: a negative value frames the
                            // default area, anything else focuses that tourist, and the slot is
                            // then cleared.
                            isInitialized = true;
                            if (shouldShow != null) {
                                if(shouldShow<0){
                                    focusToDefault(true);
                                }else{
                                    focusOnTourist(shouldShow);
                                }
                                shouldShow = null;
                            }
                        }
                    });

                    initMarkers();
                }
            }
        });

        // Puts the map fragment into the map_container slot of the inflated layout and records the
        // transaction on the child back stack.
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment).addToBackStack(null).commit();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!Network.isNetworkAvailable(getActivity())) {
            CancelableSnackBar.make(getRootView(), getActivity(), R.string.network_unavailable, -1).show();
        }
        // Tints the spinner with the app's interactive colour; MULTIPLY blends it with the
        // drawable's own pixels.
        progressView.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(getActivity()), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Returns this so it can be chained after construction; the listener is called after every
     * initMarkers run, including failed ones.
     */
    public TouristMapFragment setData(UpdateInterface updateSubTitleInterface){
        this.updateSubTitleInterface = updateSubTitleInterface;
        return this;
    }

    /**
     * Needs map to be non-null, so it must run after onMapReady; it rebuilds every marker from the
     * database and frames the camera around them.
     */
    public void initMarkers(){
        SQLiteDataHelper dbHelper = getHelperInternal();
        Cursor cursor = null;
        try {
            boolean filterIsApplied;
            // Three tag sets are read with different flag combinations; tags and conditional
            // decide both the tourist id filter and whether the filter counts as active.
            Set<Integer> tags = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, false, Global.currentLanguage, true, false, false, false, null);
            Set<Integer> andConditional = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, false, Global.currentLanguage, false, false, false, true, null);
            Set<Integer> conditional = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, false, Global.currentLanguage, true, false, false, true, null);

            Set<Integer> touristIds = dbHelper.getPreparedQueries().getItemsWithConditionalTags(15, Global.currentLanguage, tags, conditional);

            // Old markers and their id mapping are dropped first so a reload does not duplicate
            // markers.
            mapIcons.clear();
            map.clear();

            String[] COLUMNS = new String[]{
                    "latitude", "longitude",
                    "localizedTitle", "MI.image", "T._id",
            };

            filterIsApplied = !tags.isEmpty() || !conditional.isEmpty();
            // A non-null subtitle tells the host that a tag filter is active.
            subTitle = filterIsApplied ? getString(R.string.tags_filter_on) : null;

            // with an active filter, only load items when at least one matches it
            if(!filterIsApplied || touristIds!=null&&!touristIds.isEmpty()){

                // An empty id set is passed on as null when no filter is active.
                if(touristIds.isEmpty())
                    touristIds = null;

                // When a filter is active but matches nothing, no query runs and cursor stays
                // null, which leads to the default-location branch below.
                cursor = dbHelper.getPreparedQueries().getTouristsForMap(Global.currentLanguage, touristIds, false, true, null,  COLUMNS);
            }


            if(cursor!=null&&cursor.moveToFirst()) {
                ArrayList<Double> axisX = new ArrayList<>();
                ArrayList<Double> axisY = new ArrayList<>();
                do {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String title = cursor.getString(cursor.getColumnIndex("localizedTitle"));
                    int mapIconId = cursor.getInt(cursor.getColumnIndex("image"));
                    int touristId = cursor.getInt(cursor.getColumnIndex("_id"));
                    LatLng latLng = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .title(title);

                    // An image id of 0 keeps the map's standard marker icon.
                    if(mapIconId!=0) {
                        File image = ImageUtils.getImageFile(mapIconId);
                        addIconToMarkerOptions(markerOptions, image);
                    }
                    markerOptions.zIndex(zIndex);
                    zIndex++;
                    Marker m = map.addMarker(markerOptions);
                    mapIcons.put(m, touristId);

                    // Rows whose latitude or longitude equals 999 still get a marker but are left
                    // out of the camera framing.
                    if (longitude != 999 && latitude != 999){
                        axisX.add(longitude);
                        axisY.add(latitude);
                    }

                } while (cursor.moveToNext());

                // If every row was excluded from framing, the default location is used instead.
                if (axisX.isEmpty()) {
                    focusToDefault(true);
                } else {
                double maxX = Collections.max(axisX);
                double minX = Collections.min(axisX);
                double maxY = Collections.max(axisY);
                double minY = Collections.min(axisY);

                //final position
                double latitude = minY + (maxY - minY) / 2;
                double longitude = minX + (maxX - minX) / 2;
                // The full spread plus a configured margin, used as the half-size of the box
                // below; for example, a spread of 1.0 and a margin of 0.1 give 1.1, so the box
                // runs from latitude 49.4 to 51.6.
                double latDelta = (maxY - minY) + ConfigUnits.getFloat(dbHelper, "mapLatitudeDelta");
                double longDelta = (maxX - minX) + ConfigUnits.getFloat(dbHelper, "mapLongitudeDelta");

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng point;

                // The four corners of the box around the centre define the bounds the camera must
                // show.
                point = new LatLng(latitude + latDelta, longitude + longDelta);
                builder.include(point);
                point = new LatLng(latitude + latDelta, longitude - longDelta);
                builder.include(point);
                point = new LatLng(latitude - latDelta, longitude - longDelta);
                builder.include(point);
                point = new LatLng(latitude - latDelta, longitude + longDelta);
                builder.include(point);

                LatLngBounds bounds = builder.build();
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                // The instant move places the camera at once; the animation that follows only runs
                // the callbacks that hide the loading views.
                map.moveCamera(cu);
                map.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (emptyView != null) {
                            progressView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (emptyView != null) {
                            progressView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });
                }
            }else{
                focusToDefault(true);
            }

            if (updateSubTitleInterface != null) {
                updateSubTitleInterface.update();
            }

        }catch (Exception e) {
            // Any failure in loading is logged, the spinner is hidden, and the subtitle listener
            // is still told so the host can refresh.
            e.printStackTrace();
            if (progressView != null) progressView.setVisibility(View.GONE);
            if (updateSubTitleInterface != null) {
                updateSubTitleInterface.update();
            }
        }finally {
            // The cursor and the helper are released on every path, including early failures where
            // the cursor is still null.
            if(cursor!=null&&!cursor.isClosed())
                cursor.close();
            if (dbHelper != null) releaseHelperInternal();
        }
    }

    /**
     * Frames the configured default location and drops an unregistered marker at its centre; when
     * move is false, the marker is added but the camera stays where it is.
     */
    public void focusToDefault(boolean move){
        if(!isInitialized){
            // -1 asks for the default location once the map has loaded
            if(shouldShow==null || shouldShow<0) {
                shouldShow = -1;
            }
        }else {
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                double latitude = ConfigUnits.getFloat(dbHelper, "mapLatitude");
                double longitude = ConfigUnits.getFloat(dbHelper, "mapLongitude");
                double latDelta = ConfigUnits.getFloat(dbHelper, "mapLatitudeDelta");
                double longDelta = ConfigUnits.getFloat(dbHelper, "mapLongitudeDelta");

                LatLng point = new LatLng(latitude, longitude);
                MarkerOptions kdkMarker = new MarkerOptions().position(point);
                // This marker is not put into mapIcons, so the info window and click handlers
                // treat it as unknown.
                map.addMarker(kdkMarker);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The configured deltas are used directly as half-sizes: a centre latitude of 50.8
                // with a delta of 0.2 spans 50.6 to 51.0.
                point = new LatLng(latitude + latDelta, longitude + longDelta);
                builder.include(point);
                point = new LatLng(latitude + latDelta, longitude - longDelta);
                builder.include(point);
                point = new LatLng(latitude - latDelta, longitude - longDelta);
                builder.include(point);
                point = new LatLng(latitude - latDelta, longitude + longDelta);
                builder.include(point);
                builder.include(new LatLng(latitude, longitude));
                LatLngBounds bounds = builder.build();

                if (move) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                    map.moveCamera(cu);

                    // As in initMarkers, the animation after the instant move is there to hide the
                    // empty and progress views when it ends or is cancelled.
                    map.animateCamera(cu, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                                progressView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                                progressView.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                if (!Network.isNetworkAvailable(getActivity())) {
                    CancelableSnackBar.make(getRootView(), getActivity(), R.string.network_unavailable, -1).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) releaseHelperInternal();
            }
        }
    }

    /**
     * Leaves the default icon in place when the file is absent, empty or not decodable; otherwise
     * the bitmap is scaled to 36 by 41 dp without filtering.
     */
    private void addIconToMarkerOptions(MarkerOptions markerOptions, File image) {
        if (image != null && image.exists() && image.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (bitmap == null) return;
            int width = (int) ImageUtils.dpToPx(getActivity(), 36);
            int height = (int) ImageUtils.dpToPx(getActivity(), 41);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, false)));
        }
    }

    /**
     * Before the map has loaded, the id is only parked and replaces any pending default request;
     * afterwards the first marker with that id is zoomed to and its info window is opened.
     */
    public void focusOnTourist(int idOfTourist){
        if(!isInitialized){
            shouldShow = idOfTourist;
        }else {
            if (!Network.isNetworkAvailable(getActivity())) {
                CancelableSnackBar.make(getRootView(), getActivity(), R.string.network_unavailable, -1).show();
            }

            Iterator<Marker> iterator = mapIcons.keySet().iterator();
            Marker m;
            while (iterator.hasNext()) {
                m = iterator.next();
                // The Integer from the map is unboxed for comparison with the int, so ids are
                // compared by value.
                if (mapIcons.get(m) == idOfTourist) {
                    // The camera jumps to the marker at zoom 15 and the animation then holds zoom
                    // 15 for 2000 ms, so its callbacks can hide the loading views.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                                progressView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                                progressView.setVisibility(View.GONE);
                            }
                        }
                    });
                    // The info window is opened from here, and the return stops the search at the
                    // first match; an id with no marker leaves the camera unchanged.
                    m.showInfoWindow();
                    return;
                }
            }
        }
    }

    /**
     * Null when no tag filter was active during the last marker load.
     */
    public String getSubTitle() {
        return subTitle;
    }
}
