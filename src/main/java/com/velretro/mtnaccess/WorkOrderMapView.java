/*
 * Shows every locally stored work order that has a location as a coloured marker on a map, and
 * frames the camera around them. onCreate sets up the toolbar and asks the MapView for its map.
 * onMapReady then reads the assigned, accepted and history lists from LocalDb and lets addMarkers
 * place the markers while growing one shared bounds builder; once the map has loaded, it moves the
 * camera. The remaining lifecycle methods pass each activity callback on to the MapView, which
 * needs them to draw and to release its resources.
 */
package com.velretro.mtnaccess;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.model.SynopsisFields;
import com.velretro.mtnaccess.model.WorkOrder;

import java.util.List;

/**
 * The stored work orders as markers on a map, one colour per section (assigned, accepted,
 * history). Its options menu is the list's; there "switch to list view" closes this screen.
 */
public class WorkOrderMapView extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned in onCreate, which Android always calls before the other lifecycle methods that
     * forward to this view.
     */
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_order_map_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The right_menu1 button opens the view-options dialog of an OverLayDialogbox bound to
        // this activity.
        toolbar.findViewById(R.id.right_menu1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new OverLayDialogbox(WorkOrderMapView.this).openViewOptionsMenuDialog();
            }
        });

        mapView = findViewById(R.id.map_view);
        // The MapView must get the saved state in onCreate before getMapAsync; onMapReady is
        // called back once the map is available.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Each sum counts only markers actually placed. For example, 2 assigned orders, 1 accepted
        // order without a location and 3 history orders give 2 + 0 + 3 = 5.
        int markers = addMarkers(map, LocalDb.getAssignedWoFromLocalDb(), BitmapDescriptorFactory.HUE_AZURE, bounds)
                + addMarkers(map, LocalDb.getAcceptedWoFromLocalDb(), BitmapDescriptorFactory.HUE_VIOLET, bounds)
                + addMarkers(map, LocalDb.getHistoryWoFromLocalDb(), BitmapDescriptorFactory.HUE_ORANGE, bounds);
        // With no markers the builder holds no point, and build() would throw an
        // IllegalStateException, so the camera is left where it starts.
        if (markers > 0) {
            // Bounds can only be applied once the map has its size.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // The 100 is the padding, in pixels, kept between the outermost markers and
                    // the map's edges.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
                }
            });
        }
    }

    /**
     * Adds one marker tinted with hue for each work order that has a location and includes its
     * position in bounds. It returns how many it added, so the caller can tell whether bounds
     * holds any point.
     */
    private int addMarkers(GoogleMap map, List<WorkOrder> workOrders, float hue, LatLngBounds.Builder bounds) {
        int added = 0;
        for (WorkOrder workOrder : workOrders) {
            SynopsisFields synopsis = workOrder.getWorkOrderData().getSynopsisFields();
            // Orders with no synopsis or no location cannot be placed, so they are neither counted
            // nor included in bounds.
            if (synopsis == null || synopsis.getLoc() == null) {
                continue;
            }
            LatLng position = new LatLng(synopsis.getLoc().getLatitude(), synopsis.getLoc().getLongitude());
            // The title carries the reference number; the snippet shown under it joins the site id
            // and the status with " - ".
            map.addMarker(new MarkerOptions()
                    .position(position)
                    .title("Remedy Ref " + synopsis.getRemedyRefNo())
                    .snippet(synopsis.getSiteId() + " - " + synopsis.getStatus())
                    .icon(BitmapDescriptorFactory.defaultMarker(hue)));
            bounds.include(position);
            added++;
        }
        return added;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity itself, the mirror of onResume, where it resumes
        // after it.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map writes its own state into the same bundle that onCreate later hands back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
}
