/*
 * Lets the user pick a point on a Google map and returns it, with a reverse-geocoded address, as
 * the activity result. onCreate reads optional preset "lat"/"lng" extras, checks Play services and
 * builds the location client. onResume requests the map asynchronously, and onMapReady stores it,
 * connects the client and wires map taps and the OK button. onConnected then centres the camera on
 * the preset point, the device's last fix or default coordinates from resources. Each tap goes
 * through showLocation, which moves the single marker and geocodes on a background thread, posting
 * the address back to the UI thread. selectedLatitude, selectedLongitude and selectedAddress are
 * the shared state that the OK button returns.
 */
package net.melsafen.jcalendar.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import net.melsafen.log.LoggerFactory.Logger;
import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.jcalendar.view.ToastUtils;

public class MapViewActivity extends TrackViewFragmentActivity implements OnMapReadyCallback {

	static Logger logger = LoggerFactory.getInstance().getLogger("MapViewActivity");

	/**
	 * Null until onMapReady assigns it; onConnected can use it because the client is connected
	 * only after that assignment.
	 */
	private GoogleMap googleMap;
	private Marker marker;
	/**
	 * Built in onCreate, connected in onMapReady, and disconnected after the first location update
	 * or in onDestroy.
	 */
	private GoogleApiClient googleApiClient; 

	/**
	 * The pair (0, 0) means "nothing selected" to the OK button; it is preset from intent extras
	 * and overwritten by each showLocation.
	 */
	private double selectedLatitude = 0;
	private double selectedLongitude = 0; 
	/**
	 * Set only when the geocoding for the current point returns, so OK pressed before that returns
	 * an empty address.
	 */
	private String selectedAddress = "";
		
	/**
	 * Records the point, replaces the marker and optionally zooms to level 16, then geocodes off
	 * the main thread because Geocoder.getFromLocation blocks. Requires googleMap to be non-null.
	 */
	private void showLocation(final double latitude, final double longitude, boolean moveCamera) {
		selectedLatitude = latitude;
		selectedLongitude = longitude;
		// Cleared so the previous point's address is never returned with the new coordinates.
		selectedAddress = "";
		
		// Keeps at most one marker on the map.
		if (marker != null) {
			marker.remove();
			marker = null;
		}

		LatLng latLng = new LatLng(latitude, longitude);
		// Map taps pass false so the camera stays where the user placed it; restoring a preset
		// point passes true.
		if (moveCamera)
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.icon(GeneralUtil.getMarkerIcon(this, R.drawable.event_loc_marker_orange));
		marker = googleMap.addMarker(markerOptions);
		marker.showInfoWindow();

		// Getting address from found locations.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Asks for names in the Persian locale for Iran.
				Geocoder geocoder = new Geocoder(MapViewActivity.this, new Locale("fa", "ir"));
				try {
					// With maxResults 1 the list holds at most one entry, so in the loop below
					// only index 0 can add a feature name.
					List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

					if (null != addresses && addresses.size() > 0) {
						StringBuilder sb = new StringBuilder();
						// Every part is followed by ", " even when the getter returns null, giving
						// text such as "null, " that the cleanup below removes.
						sb.append(addresses.get(0).getCountryName()).append(", ");
						sb.append(addresses.get(0).getAdminArea()).append(", ");
						sb.append(addresses.get(0).getLocality()).append(", ");
						// Walks indices 3 down to 0, appending each present feature name with a
						// comma after all but index 0.
						for (int i = 3; i >= 0; --i) { 
							if (addresses.size() > i && addresses.get(i).getFeatureName() != null) {
								sb.append(addresses.get(i).getFeatureName());
								if (i != 0)
									sb.append(", ");
							}
						}
						// Example: country "Iran", admin area null, locality "Tehran", feature "X"
						// builds "Iran, null, Tehran, X", which becomes "Iran,  Tehran, X". Any
						// remaining "null" is dropped and "Unnamed Road" is replaced by a fixed
						// Persian phrase.
						final String address = sb.toString().replaceAll("null,", "").replaceAll("null", "").replaceAll("null,", "").replaceAll("Unnamed Road", "جاده بی نام");
						// The views and the selection fields must be touched on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A lookup that ends after a later tap's is for a point no longer
								// selected, and is dropped.
								if (latitude != selectedLatitude || longitude != selectedLongitude)
									return;
								MapViewActivity.this.selectedAddress = address;
								// Once an address is known, the help overlay is hidden and OK is
								// shown.
								findViewById(R.id.rlHelp).setVisibility(View.INVISIBLE); 
								findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
								ToastUtils.makeText(MapViewActivity.this, address, Toast.LENGTH_SHORT).show();
							} 
						});
					}
				} catch (Exception e) {
					// A geocoder failure, such as an IOException when no network is available,
					// leaves the address empty and the buttons unchanged.
					logger.error("Unable to decode geo poi to human text address", e);
				}
			}
		}).start();
	}

	/**
	 * The my-location button is shown only while a fix is known.
	 */
	private void updateLocationIndicator(Location lastLoc) {
		boolean visible = (lastLoc != null);
      findViewById(R.id.btnMyLocation).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Animates the camera to the device's current location, if it is known.
	 */
	private void moveToMyLocation() {
		// Returns null while the my-location layer has no fix, and then the camera does not move.
		Location myLoc = googleMap.getMyLocation();
		if (myLoc != null) {
			LatLng myPoint = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPoint, 16));
		}
	}

	/**
	 * Requests the map asynchronously if it has not been loaded yet.
	 */
	private void setUpMapIfNeeded() {
		// Once onMapReady has stored the map, later onResume calls do not request it again.
		if (googleMap == null) {
			SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFrag.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) { 
		this.googleMap = googleMap;
		if (googleMap == null) {
			finish();
			return;
		}
		// Connecting here makes onConnected run after googleMap is set, so its camera moves have a
		// map.
		googleApiClient.connect();
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// Turning on the my-location layer needs location permission to be granted already.
		googleMap.setMyLocationEnabled(true);

		googleMap.getUiSettings().setZoomControlsEnabled(false);

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				showLocation(latLng.latitude, latLng.longitude, false);
			}
		});
		
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// (0, 0) counts as no selection, so a toast is shown and the activity stays open.
				if ((selectedLatitude == 0) && (selectedLongitude == 0)) {
					ToastUtils.makeText(MapViewActivity.this, R.string.no_location_selected, Toast.LENGTH_SHORT).show();  
				} else {
					Intent data = new Intent();
					// Uses the same keys that onCreate reads, so a caller can pass a returned
					// result back in as the preset.
					data.putExtra("lat", selectedLatitude);
					data.putExtra("lng", selectedLongitude);
					data.putExtra("address", selectedAddress);
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		});
	}

	/**
	 * Returns true only when Play services reports SUCCESS; for a user-resolvable error it also
	 * shows the library's dialog with request code 2404.
	 */
	public boolean checkPlayServices(Activity context) 
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

		int result = googleAPI.isGooglePlayServicesAvailable(context);

		if (result != ConnectionResult.SUCCESS) 
		{
			if (googleAPI.isUserResolvableError(result))
			{
				googleAPI.getErrorDialog(context, result, 2404).show();
			}

			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the inflated views use it, and the
		// no-title feature must be requested before setContentView.
		new ThemeManager(this).applyTheme(false);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Dims the screen behind this activity by half, so it looks like a dialog.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = .5f;
		setContentView(R.layout.activity_map_view);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.select_location);
		
		findViewById(R.id.ivTitleIcon).setVisibility(View.GONE);

		// Both extras must be present; a single one is ignored.
		if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
			selectedLatitude = getIntent().getExtras().getDouble("lat");
			selectedLongitude = getIntent().getExtras().getDouble("lng");
		}

		if (!checkPlayServices(this)) {
			ToastUtils.makeText(this, R.string.play_service_is_not_installed, Toast.LENGTH_LONG).show();
			finish();
		}

		findViewById(R.id.btnMyLocation).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MapViewActivity.this.moveToMyLocation();
			}
		});

		GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
		googleApiClientBuilder.addApi(LocationServices.API);

		googleApiClientBuilder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {
				logger.warn("on Connection Suspended");
			}

			@Override
			public void onConnected(Bundle bundle) {
				// Asks for one high-accuracy update; it is used only when no last fix exists.
				LocationRequest request = LocationRequest.create();
				request.setNumUpdates(1);
				request.setInterval(5 * 1000);
				request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				request.setFastestInterval(5 * 1000);

				Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				updateLocationIndicator(location);

				// The camera choice is a preset point first, then the device fix at zoom 15, then
				// the resource default at zoom 5.
				if (location == null) {
					if ((selectedLatitude != 0) && (selectedLongitude != 0)) {
						showLocation(selectedLatitude, selectedLongitude, true);
					} else {
						LatLng newPoint = new LatLng(Double.parseDouble(getString(R.string.default_latitude)), Double.parseDouble(getString(R.string.default_longitude)));
						if (googleMap != null) {
							googleMap.moveCamera(CameraUpdateFactory.zoomTo(5));
							googleMap.moveCamera(CameraUpdateFactory.newLatLng(newPoint));
						}
					}

					// The single update only shows the my-location button and ends the connection;
					// the camera is not moved.
					LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							updateLocationIndicator(location);
							try {
								googleApiClient.disconnect();
							} catch (Exception e) {
								logger.error("failed to find location", e);
							}
						}
					});
				} else {
					if ((selectedLatitude != 0) && (selectedLongitude != 0)) {
						showLocation(selectedLatitude, selectedLongitude, true);
					} else {
						LatLng newPoint = new LatLng(location.getLatitude(), location.getLongitude());
						if (googleMap != null) {
							googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
							googleMap.moveCamera(CameraUpdateFactory.newLatLng(newPoint));
						}
					}
				}
			}
		});

		googleApiClientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				logger.warn("failed location conenction");
			}
		});

		// Only built here; the connection waits for onMapReady.
		googleApiClient = googleApiClientBuilder.build();
	}

	@Override
	protected void onDestroy() {
		// Ends the location updates still requested and the connection kept after a known fix.
		googleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();

		// The map loads asynchronously, so on the first resume it can still be null.
		if (googleMap != null)
			updateLocationIndicator(googleMap.getMyLocation());
	}

}
