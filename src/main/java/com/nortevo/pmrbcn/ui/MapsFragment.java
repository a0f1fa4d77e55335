/*
 * Shows rows of the local SQLite table reservas as markers on a Google Map and can follow the
 * device's GPS position. Each fix from the inner listener moves the camera to that point, keeping
 * the current zoom and tilt, and adds markers for the rows within 300 metres. A tap on the map
 * does the same around the tapped point. Permission checks start when the view is created, go
 * through dialogs and a result launcher, and tint the clear button to show the outcome. Map setup
 * in onMapReady runs only once location permission exists, and every lifecycle call is forwarded
 * to the MapView.
 */
package com.nortevo.pmrbcn.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nortevo.pmrbcn.R;
import com.nortevo.pmrbcn.db.Master_Helper;

public class MapsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Request code compared only in onRequestPermissionsResult; the launcher-based requests below
     * deliver their result to the launcher callback instead.
     */
    private static final int CODIGO_PERMISOS_LOCALIZACION = 1001;

    /**
     * Null until onMapReady runs, so the clear button checks it first and the permission callback
     * reruns map setup only when it is already set.
     */
    GoogleMap mMap;
    Marker mkBus;//- Markers
    FloatingActionButton fBtGpsOn, fBtGpsOff, fBtLayout;
    /**
     * One listener instance is kept for the fragment's life, because removeUpdates must receive
     * the same object that requestLocationUpdates registered.
     */
    Localizacion Local = new Localizacion();
    /**
     * Created lazily on the first GPS start, so locationStop and onDestroyView must handle null.
     */
    public LocationManager mlocManager;
    String sLatitud="41.43967463109201";
    String sLongitud="2.153862366753602";
    LinearLayout LayoutLateral;
    /**
     * Toggle state read by toogleGPS; locationStart sets it back to false when the GPS provider is
     * off.
     */
    Boolean GpsActivo = false;
    private boolean EnseñaBotones = true;
    int contador = 0;
    /**
     * Bearing, zoom and tilt copied from each fix and from the camera before it is moved.
     */
    Float norte, zoom2, tilt2;
    SwitchCompat swPantalla, swPantalla2;
    String RutaSeleccionada;
    private MapView mMapV;
    /**
     * Coordinates of the latest fix, also used as the centre for the nearby-marker search.
     */
    Double dLat, dLong;
    private View root;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1000;
    private static final long MIN_TIME_BETWEEN_UPDATES = 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    /**
     * Set to true or false only by the two permission outcome handlers.
     */
    private boolean tienePermisoLocalizacion = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        root = inflater.inflate(R.layout.fragment_maps, container, false);

        // The two buttons have separate roles: fBtGpsOn toggles tracking, while fBtGpsOff clears
        // markers and its tint shows the permission and provider state.
        fBtGpsOn = root.findViewById(R.id.fBtGpsOn);
        fBtGpsOff = root.findViewById(R.id.fBtGpsOff);
        fBtLayout = root.findViewById(R.id.fBtLayout);
        LayoutLateral = root.findViewById(R.id.layoutLateral);

        swPantalla = root.findViewById(R.id.swPantalla);
        swPantalla2 = root.findViewById(R.id.swPantalla2);
        // Iniciamos el layout lateral sin visualizar
        LayoutLateral.setVisibility(View.GONE);

        fBtGpsOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every marker, including those added by location fixes and taps. It does
                // not stop location updates. Before the map is ready there is nothing to clear.
                if (mMap != null) {
                    mMap.clear();
                }
            }
        });

        // Creamos el MapView de la librería
        mMapV = root.findViewById(R.id.mMapV);
        // MapView.onCreate must be forwarded before getMapAsync, with the same bundle that
        // onSaveInstanceState fills.
        mMapV.onCreate(savedInstanceState);
        // onMapReady is called back on this fragment once the map is loaded.
        mMapV.getMapAsync(this);

        // Inicializamos el botón de localización
        fBtGpsOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Each tap flips between starting and stopping updates.
                    toogleGPS();
            }
        });

        // Solicitamos permisos de localización al usuario
        verificarYPedirPermisosDeLocalizacion();

        // The permission check above runs on every view creation, so a returning user who already
        // granted it only gets the green tint.
        return root;
    }

    /**
     * Adds a blue default marker for every row, with no distance filter, unlike
     * agregarMarcadoresCercanos.
     */
    public void agregarMarcadoresDesdeSQLite(GoogleMap googleMap) {
        Master_Helper dbHelper = new Master_Helper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Longitud comes before Latitud, so cursor index 1 is longitude and index 2 is latitude.
        String query = "SELECT ID_Reserva, Longitud, Latitud, Numero_Places, Desc_Tipus_Estacionament FROM reservas";
        Cursor cursor = db.rawQuery(query, null);

        // An empty table makes moveToFirst false, and no markers are added.
        if (cursor.moveToFirst()) {
            do {
                @SuppressLint("Range") int idReserva = cursor.getInt(0);
                @SuppressLint("Range") double longitud = cursor.getDouble(1);
                @SuppressLint("Range") double latitud = cursor.getDouble(2);
                @SuppressLint("Range") String numeroPlaces = cursor.getString(3);
                @SuppressLint("Range") String tipoEstacionamiento = cursor.getString(4);

                LatLng posicion = new LatLng(latitud, longitud);

                googleMap.addMarker(new MarkerOptions()
                        .position(posicion)
                        .title("Reserva ID: " + idReserva)
                        .snippet("Tipo: " + tipoEstacionamiento + " - Plazas: " + numeroPlaces)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database that produced it.
        cursor.close();
        db.close();
    }

    /**
     * Does nothing while the fragment is detached, because there is no activity to take the
     * requested orientation.
     */
    private void rotateScreen(boolean isLandscape) {
        if (getActivity() != null) {
            if (isLandscape) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * GpsActivo is flipped before the start or stop call, so if that call throws, the flag keeps
     * its new value and the exception is only logged.
     */
    private void toogleGPS() {
        try {
            if (GpsActivo) {
                GpsActivo = false;
                locationStop();
            } else {
                GpsActivo = true;
                locationStart();
            }
        } catch (Exception err) {
            Log.e("ErrorGPS", err.toString());
        }
    }

    /**
     * When the GPS provider is off, this only opens the system location settings and registers no
     * listener. GpsActivo goes back to false, so the next tap starts again.
     */
    private void locationStart() {
    if (mlocManager == null) {
        // The manager is fetched from the hosting activity, so this throws when the fragment is
        // detached; toogleGPS catches it.
        mlocManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    // Handlers in Localizacion reach the fragment's fields through the enclosing instance, not
    // through this reference.
    Local.setMapsFragment(this);
    boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
//Si el GPS está desactivado, abrimos los ajustes de ubicación
    if (!gpsEnabled) {
        GpsActivo = false;
        // Red on the clear button marks that GPS was off when tracking was requested.
        fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    } else {
        // Green on both buttons marks tracking as started, before any fix arrives.
        fBtGpsOn.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN)); //Boton verde
        fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));//Boton Verde

        try {
            // Updates come from GPS only, at the 1000 ms and 10 m minimums. Without the permission
            // a SecurityException is printed, the buttons stay green and GpsActivo stays true.
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, Local);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}

/**
 * Unregisters the listener only when fine location permission is granted and the network or GPS
 * provider is enabled. Otherwise it returns with nothing removed and the button tint unchanged.
 */
private void locationStop() {
    if (mlocManager == null) {
        return;
    }

    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        if (mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                mlocManager.removeUpdates(Local);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // Red on fBtGpsOn marks tracking as stopped.
            fBtGpsOn.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        }
    }
}

  //Proveedor
    private class Localizacion implements LocationListener {
        /**
         * Set by locationStart; the handlers below do not read it.
         */
        MapsFragment mapsFragment;

        public MapsFragment getMapsFragment() {
            return mapsFragment;
        }

        public void setMapsFragment(MapsFragment mapsFragment) {
            this.mapsFragment = mapsFragment;
        }

        @Override
        public void onLocationChanged(Location loc) {
            try {
                // Any exception here, including one from an unset marker, is swallowed so the rest
                // of the update still runs.
                mkBus.remove();
            } catch (Exception ex) {
            }
            // Location.getBearing returns 0 when the fix has no bearing, so the camera then faces
            // north.
            norte = loc.getBearing();
            sLatitud = String.valueOf(loc.getLatitude());
            sLongitud = String.valueOf(loc.getLongitude());
            dLat = loc.getLatitude();
            dLong = loc.getLongitude();
            LatLng posicion = new LatLng(dLat, dLong);

            // Mantenemos el zoom y la inclinación actuales de la cámara
            CameraPosition ActualCam = mMap.getCameraPosition();
            // With zoom and tilt copied from the current camera, only the target and bearing
            // change. For example, a fix while zoomed to 17 stays at 17.
            zoom2 = ActualCam.zoom;
            tilt2 = ActualCam.tilt;
            CameraPosition bcn;
            bcn = new CameraPosition.Builder().target(posicion).zoom(zoom2).bearing(norte).tilt(tilt2).build();
            // moveCamera jumps without animation, so frequent fixes do not queue animations.
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(bcn));
            // mMap is used without a null check here, which relies on onMapReady having run before
            // the first fix.
            agregarMarcadoresCercanos(mMap, dLat, dLong);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Red on a disabled provider matches the tint locationStart uses when GPS is off.
            fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        }

        @Override
        public void onProviderEnabled(String provider) {
            fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // AVAILABLE tints green, OUT_OF_SERVICE red as a disabled provider does, and
            // TEMPORARILY_UNAVAILABLE blue.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.BLUE));
                    break;
            }
        }
    }



    private void actualizaRecordar() {
    }

    private void recuperaRecordar() {
    }

    /**
     * Chooses one of three paths: already granted tints the button green, a needed rationale shows
     * the explanation dialog first, and otherwise the system permission prompt launches directly.
     * It returns early while detached.
     */
    private void verificarYPedirPermisosDeLocalizacion() {
    if (getActivity() == null) {
        return;
    }

    // Only fine location is checked here, while onMapReady also accepts coarse location.
    int estadoDePermiso = ContextCompat.checkSelfPermission(
            getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

    // PERMISSION_GRANTED leads straight to the granted handler, without the launcher and without
    // rerunning onMapReady.
    if (estadoDePermiso == PackageManager.PERMISSION_GRANTED) {
        permisoDeLocalizacionConcedido();
    } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
        mostrarExplicacionPermiso();
    } else {
        solicitarPermisoLocalizacion.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}

    /**
     * The dialog cannot be cancelled, so the user must either open this app's settings page or
     * close the activity.
     */
    private void mostrarDialogoIrAConfiguracion() {
        new AlertDialog.Builder(getContext())
                .setTitle("Permiso Necesario")
                .setMessage("Para utilizar la funcionalidad de localización, debes habilitar el permiso " +
                        "manualmente en la configuración de la aplicación.")
                .setPositiveButton("Abrir Configuración", (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package: URI selects this app's details screen in the system settings.
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton("Salir", (dialog, which) -> {
                    dialog.dismiss();
                    // Finishes the whole hosting activity, not just this fragment.
                    getActivity().finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. The callback runs the granted or denied handler.
     */
    private ActivityResultLauncher<String> solicitarPermisoLocalizacion = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // On a grant, the map set up with an early return in onMapReady is configured
                // fully by calling it again.
                if (isGranted) {
                    permisoDeLocalizacionConcedido();
                    // A map that became ready while the request was pending gets its setup now.
                    if (mMap != null) {
                        onMapReady(mMap);
                    }
                    Log.e("permiso1", "permiso concedido");
                } else {
                    // El usuario denegó que se le concediera el permiso de localización.
                    permisoDeLocalizacionDenegado();
                    Log.e("permiso1", "permiso NO concedido");
                }
            });

    /**
     * Shown when the system says a rationale is due. Granting relaunches the request; refusing
     * moves on to the settings dialog.
     */
    private void mostrarExplicacionPermiso() {
        new AlertDialog.Builder(getContext())
                .setTitle("Permiso de Localización Requerido")
                .setMessage("Esta aplicación necesita el permiso de localización para funcionar correctamente. " +
                        "Sin él, la aplicación no podrá continuar.")
                .setPositiveButton("Conceder Permiso", (dialog, which) -> {
                    // This button does not dismiss the dialog explicitly, unlike the other
                    // buttons.
                    solicitarPermisoLocalizacion.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                })
                .setNegativeButton("Denegar", (dialog, which) -> {
                    dialog.dismiss();
                    mostrarDialogoIrAConfiguracion();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Green on the clear button is the same tint used for an enabled or available provider.
     */
    private void permisoDeLocalizacionConcedido() {
        tienePermisoLocalizacion = true;
        // Indicamos al usuario que el permiso ya está concedido
        fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
    }

    /**
     * Blue marks a refused permission and is also the tint for a temporarily unavailable provider.
     * The dialog that follows cannot be dismissed without choosing.
     */
    private void permisoDeLocalizacionDenegado() {
        tienePermisoLocalizacion = false;
        // Indicamos al usuario que el permiso no se ha concedido
        fBtGpsOff.setBackgroundTintList(ColorStateList.valueOf(Color.BLUE));
        new AlertDialog.Builder(getContext())
                .setTitle("Permiso Necesario")
                .setMessage("Para utilizar la funcionalidad de localización, necesitas conceder el permiso. " +
                        "Si seleccionas 'Denegar', se borrarán los datos de la aplicación.")
                .setPositiveButton("Intentar de nuevo", (dialog, which) -> {
                    dialog.dismiss();
                    // Retrying relaunches the prompt, and a further refusal comes back to this
                    // handler.
                    solicitarPermisoLocalizacion.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                })
                .setNegativeButton("Denegar", (dialog, which) -> {
                    dialog.dismiss();
                    // The data is cleared before the activity finishes.
                    clearAppData();
                    getActivity().finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Runs the shell command pm clear on this app's package. Any exception, including one from
     * getActivity returning null, is only printed.
     */
    private void clearAppData() {
        try {
            Runtime runtime = Runtime.getRuntime();
            runtime.exec("pm clear " + getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only handles request code CODIGO_PERMISOS_LOCALIZACION. Requests made with the launcher above
     * do not arrive here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The super call comes first so the fragment base class sees the result before the local
        // handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODIGO_PERMISOS_LOCALIZACION) {
            // An empty grantResults array, as the system delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permisoDeLocalizacionConcedido();
                Log.e("permiso1", "permiso concedido");
            } else {
                permisoDeLocalizacionDenegado();
                Log.e("permiso1", "permiso NO concedido");
            }
        }
    }

    /**
     * Returns the point reached by travelling range metres from point on the given bearing in
     * degrees, on a sphere. point.x is read as latitude and point.y as longitude. For example,
     * from (0, 0) with range 111195 and bearing 0 the result is about (1, 0), because 111195 /
     * 6371000 is one degree in radians.
     */
    public static PointF calculateDerivedPosition(PointF point,
                                                  double range, double bearing) {
        double EarthRadius = 6371000; // m
        double latA = Math.toRadians(point.x);
        double lonA = Math.toRadians(point.y);
        // Range divided by the radius gives the arc angle in radians.
        double angularDistance = range / EarthRadius;
        double trueCourse = Math.toRadians(bearing);
        // Spherical destination latitude from the start latitude, arc angle and course.
        double lat = Math.asin(
                Math.sin(latA) * Math.cos(angularDistance) +
                        Math.cos(latA) * Math.sin(angularDistance)
                                * Math.cos(trueCourse));
        // Longitude change from atan2, which keeps the correct quadrant for any course.
        double dlon = Math.atan2(
                Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));
        // Adding pi, taking the remainder by 2 pi and subtracting pi brings the longitude back
        // near the -pi to pi range.
        double lon = ((lonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;
        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);
        // Returned as floats, so precision is reduced to float.
        return new PointF((float) lat, (float) lon);
    }

    /**
     * Scans every row of reservas, keeps those within 300 m of the given point, and adds one
     * marker per row kept. Nothing removes earlier markers, so repeated calls stack markers until
     * the clear button clears the map.
     */
    public void agregarMarcadoresCercanos(GoogleMap googleMap, double latitudUsuario, double longitudUsuario) {
        // Reset for each row by the parse below, so a failed parse never keeps the previous row's
        // value.
        Integer numero = 0;
        Master_Helper dbHelper = new Master_Helper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // As in the other query, index 1 is longitude and index 2 is latitude, with Desc_Horari at
        // 5 and Long_Estacionament at 6.
        String query = "SELECT ID_Reserva, Longitud, Latitud, Numero_Places, Desc_Tipus_Estacionament, Desc_Horari,Long_Estacionament FROM reservas";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                @SuppressLint("Range") int idReserva = cursor.getInt(0);
                @SuppressLint("Range") double longitud = cursor.getDouble(1);
                @SuppressLint("Range") double latitud = cursor.getDouble(2);
                @SuppressLint("Range") String numeroPlaces = cursor.getString(3);
                @SuppressLint("Range") String tipoEstacionamiento = cursor.getString(4);
                @SuppressLint("Range") String Desc_Horari = cursor.getString(5);
                @SuppressLint("Range") String Long_Estacionament = cursor.getString(6);

                try {
                    // If the text does not parse, numero is 0, as in the import.
                    numero = Integer.parseInt(numeroPlaces); // convierte la cadena a un número
                } catch (Exception E) {
                    numero = 0;
                }
                // Radius of the nearby search; for example, a row 0.0027 degrees of latitude north
                // of the point is about 300.2 m away and is skipped.
                double radioMetros = 300.0; // distancia en metros

                // Haversine distance in metres between the search point and the row.
                double distancia = calcularDistancia(latitudUsuario, longitudUsuario, latitud, longitud);
                if (distancia <= radioMetros) {
                    LatLng posicion = new LatLng(latitud, longitud);

                    // The single | evaluates both tests. An empty Desc_Horari or one containing al
                    // goes to the icon chosen by place count, and any other value gets the cad
                    // icon with Desc_Horari alone as the title.
                    if (Desc_Horari.equals("") | Desc_Horari.contains("al")) {
                        // Counts 0 to 5 each get their own dot drawable, and any other value,
                        // including negatives, gets dot_6. Counts 0 and 1 are drawn at alpha 0.3,
                        // count 2 at 0.5, and the rest fully opaque.
                        switch (numero) {
                            case 0:
                                googleMap.addMarker(new MarkerOptions()
                                        .position(posicion)
                                        .title( Desc_Horari +" "+tipoEstacionamiento)
                                        .alpha(0.3F)
                                        .snippet("PLazas: " + numeroPlaces + " - Medida: " + Long_Estacionament+" m")
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.dot_0))));
                                break;
                            case 1:
                                googleMap.addMarker(new MarkerOptions()
                                        .position(posicion)
                                        .alpha(0.3F)

                                        .title( Desc_Horari +" "+tipoEstacionamiento)
                                        .snippet("Plazas: " + numeroPlaces + " - Medida: " + Long_Estacionament+" m")
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.dot_1))));
                                break;
                            case 2:
                                googleMap.addMarker(new MarkerOptions()
                                        .position(posicion)
                                        .alpha(0.5F)
                                        .title( Desc_Horari +" "+tipoEstacionamiento)
                                        .snippet("Plazas: " + numeroPlaces + " - Mida: " + Long_Estacionament + " m")
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.dot_2))));
                                break;
                            case 3:
                                googleMap.addMarker(new MarkerOptions()
                                        .position(posicion)
                                        .title( Desc_Horari +" "+tipoEstacionamiento)
                                        .snippet("Plazas: " + numeroPlaces + " - Mida: " + Long_Estacionament + " m")
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.dot_3))));
                                break;
                            case 4:
                                googleMap.addMarker(new MarkerOptions()
                                        .position(posicion)
                                        .title( Desc_Horari +" "+tipoEstacionamiento)
                                        .snippet("Plazas: " + numeroPlaces + " - Mida: " + Long_Estacionament + " m")
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.dot_4))));
                                break;
                            case 5:
                                googleMap.addMarker(new MarkerOptions()
                                        .position(posicion)
                                        .title( Desc_Horari +" "+tipoEstacionamiento)
                                        .snippet("Plazas: " + numeroPlaces + " - Mida: " + Long_Estacionament + " m")
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.dot_5))));
                                // Printed to standard output only for a count of exactly 5.
                                System.out.println("Número entre 1 y 5");
                                break;
                            default:
                                googleMap.addMarker(new MarkerOptions()
                                        .position(posicion)
                                        .title( Desc_Horari +" "+tipoEstacionamiento)
                                        .snippet("Plazas: " + numeroPlaces + " - Mida: " + Long_Estacionament + " m")
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.dot_6))));
                                break;
                        }

                    } else {
                        // This branch has no alpha setting, so the marker is drawn fully opaque.
                        googleMap.addMarker(new MarkerOptions()
                                .position(posicion)
                                .title(Desc_Horari)
                                .snippet("Plazas: " + numeroPlaces + " - Mida: " + Long_Estacionament + " m")
                                .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.cad))));
                    }
                }
            } while (cursor.moveToNext());
        }
        // Closed after the scan, so the database is opened and closed once for each fix or tap.
        cursor.close();
        db.close();
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6371000 m. For example, two
     * points one degree of latitude apart on the same meridian give about 111195 m.
     */
    public double calcularDistancia(double lat1, double lon1, double lat2, double lon2) {
        final int R = 6371000; // radio de la Tierra en metros
        double latDistancia = Math.toRadians(lat2 - lat1);
        double lonDistancia = Math.toRadians(lon2 - lon1);
        // a is the squared half-chord between the points, built from the latitude and longitude
        // differences and the cosines of both latitudes.
        double a = Math.sin(latDistancia / 2) * Math.sin(latDistancia / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistancia / 2) * Math.sin(lonDistancia / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle; multiplying by R turns it into
        // metres.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Draws a drawable resource into a new ARGB_8888 bitmap at its intrinsic size, for use as a
     * marker icon. It returns null when the resource yields no drawable.
     */
    private Bitmap getBitmapFromDrawable(int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), resourceId);
        if (drawable == null) {
            return null;
        }
        // A drawable without an intrinsic size reports -1, and createBitmap rejects sizes below 1,
        // so the icon resources need a fixed size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable draws at its previous bounds, which
        // may be empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Without fine or coarse location permission this returns early. In that case the style,
     * initial camera, UI settings and tap listener are all skipped, and only mMap is set, until the
     * permission launcher runs this again once the permission is granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the permission check, so the clear button and the permission callback can
        // use the map even when setup stops early.
        mMap = googleMap;

        // Either fine or coarse location is enough here, because setMyLocationEnabled needs one of
        // them.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);

        try {
            // A false result means the style JSON was rejected; a missing raw resource throws
            // instead. Both are only logged, and the default style stays.
            boolean success = mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
            if (!success) {
                Log.e("MapsActivity", "Error al cargar el estilo.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivity", "No se encontró el estilo.", e);
        }


        LatLng casa = new LatLng(41.378225, 2.157119);
        // The camera starts at this fixed point at zoom 14, before any location fix arrives.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(casa, 14.0f));


        // Configuraciones adicionales del mapa:
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);

        // Al pulsar en el mapa se muestran las plazas cercanas al punto pulsado
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull LatLng latLng) {
                // Adds markers for rows within 300 m of the tapped point, using the same path as a
                // GPS fix but without moving the camera.
                agregarMarcadoresCercanos(mMap, latLng.latitude, latLng.longitude);
            }
        });
    }

    /**
     * Performs the same setup as onMapReady, including the permission early return, but installs
     * no map tap listener.
     */
    public void onMapReady2(GoogleMap googleMap) {
        mMap = googleMap;

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);

        try {
            boolean success = mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
            if (!success) {
                Log.e("MapsActivity", "Error al cargar el estilo.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivity", "No se encontró el estilo.", e);
        }


        LatLng casa = new LatLng(41.378225, 2.157119);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(casa, 14.0f));


        // Configuraciones adicionales del mapa:
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each MapView lifecycle call follows the fragment's own: after super when starting or
        // resuming, before super when pausing or stopping.
        mMapV.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapV.onResume();
    }

    @Override
    public void onPause() {
        mMapV.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mMapV.onStop();
        super.onStop();
    }

    /**
     * The view's MapView goes with the view, and so do the location updates that would otherwise
     * reach a fragment without a view.
     */
    @Override
    public void onDestroyView() {
        if (mlocManager != null) {
            // The same Local instance registered in locationStart is passed, so its updates stop.
            mlocManager.removeUpdates(Local);
        }
        // Reset so that after the view is recreated the first tap starts tracking again.
        GpsActivo = false;
        // MapView.onDestroy runs here rather than in onDestroy because the MapView belongs to the
        // view.
        mMapV.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets the map release its caches when the system is low on memory.
        mMapV.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView writes its state into the same bundle that onCreateView later passes to
        // MapView.onCreate.
        mMapV.onSaveInstanceState(outState);

    }

    /**
     * Shows a short toast using the fragment's current context.
     */
    public void showToast(CharSequence text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

}
