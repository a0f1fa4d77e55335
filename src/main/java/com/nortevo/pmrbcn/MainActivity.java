/*
 * Main screen: it sets up the navigation drawer, checks a server-side licence when the app opens,
 * logs screen visits, and keeps a local "reservas" SQLite table filled from a downloaded CSV. On
 * the first launch, and from the floating button or a menu item, DownloadTask fetches the CSV into
 * files/downloads/download. When that download succeeds it calls ParseoReservas, which empties the
 * table and inserts the filtered rows on a background thread. Licence state lives in fields
 * mirrored to the "AppJmrdcPref" preferences: recuperaPreferencias loads them, compruebaLicencia
 * either lowers a use counter or asks the server through licenciaJmrdc, and savePreferences writes
 * them back after each change.
 */
package com.nortevo.pmrbcn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.nortevo.pmrbcn.databinding.ActivityMainBinding;
import com.nortevo.pmrbcn.db.Master_Helper;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Default company before any server answer. It is also the prefix of the "nombre" value sent
     * when this device is registered, in the form PmrLoc_ followed by fecha.
     */
    private String NameTerm = "PmrLoc";
    private String imei;
    private String fecha;
    private String company;
    private String nombre;
    private String userId;
    private String autoriza;
    private String borrar;
    /**
     * While this is below 1, compruebaLicencia asks the server instead of just lowering the
     * counter. The server lookup sets it to 1 when the licence company equals the package name,
     * and a successful registration increments it.
     */
    private int avisos;
    /**
     * Remaining-use counter, 9999 by default. It is lowered on launches that skip the lookup and
     * on failed requests. A negative value sends the user to RefusedActivity.
     */
    private int usos;
    private int secret = 0;
    /**
     * Package name, filled in by recuperaPreferencias. The licence company is compared against it,
     * and a new registration sends it as the company.
     */
    private String NombreApp = "";

    /**
     * Holds the "PrefUsuario" file, which is separate from the licence file. It stores only
     * PrimeraDesc and lastCheckTimestamp.
     */
    private SharedPreferences sharedPreferences;
    /**
     * The methods below pass this file name as a literal instead of using the constant, so a
     * rename must change every occurrence.
     */
    private static final String PREFS_NAME = "AppJmrdcPref";
    private static final String KEY_id = "id";
    private static final String KEY_imei = "imei";
    private static final String KEY_company = "company";
    private static final String KEY_nombre = "nombre";
    private static final String KEY_fecha = "fecha";
    private static final String KEY_autoriza = "autoriza";
    private static final String KEY_usos = "usos";
    private static final String KEY_borrar = "borrar";
    private static final String KEY_avisos = "avisos";

    /**
     * True once the first automatic download has been started. It is persisted in "PrefUsuario".
     */
    private boolean PrimeraDesc = false;
    /**
     * Primary CSV source, used by the button, the first launch, the Comentarios menu item and
     * compruebaSuscripcion. If it fails, DownloadTask falls back to its own urlDesJ.
     */
    private String urlDes = "https://opendata-ajuntament.barcelona.cat/data/dataset/14f13e0d-3feb-4688-ad63-e1ca9d1e479f/resource/93d8128d-417d-44da-87cb-df7420c40641/download";


    private AppBarConfiguration mAppBarConfiguration;
    /**
     * View binding that gives typed access to the toolbar, floating button, drawer and navigation
     * view of the inflated layout.
     */
    private ActivityMainBinding binding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before setSupportActionBar and findNavController, because both
        // look up views that exist only once the binding root is attached.
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.appBarMain.toolbar);
        binding.appBarMain.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Each click builds a new DownloadTask, which starts at once with its own
                    // blocking dialog. A success replaces the whole table through ParseoReservas.
                    new DownloadTask(MainActivity.this, urlDes);
            }
        });
        DrawerLayout drawer = binding.drawerLayout;
        NavigationView navigationView = binding.navView;
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow)
                .setOpenableLayout(drawer)
                .build();
        // The three destinations passed to the builder count as top level, so the toolbar shows
        // the drawer icon on them and an up arrow elsewhere.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // PrimeraDesc is read from "PrefUsuario", not from the licence file.
        sharedPreferences = getSharedPreferences("PrefUsuario", MODE_PRIVATE);
        PrimeraDesc = sharedPreferences.getBoolean("PrimeraDesc",false);
        // The flag is written as soon as the download starts, whatever its outcome. Later launches
        // skip this step even if that first download failed, and the button and menu item are then
        // the way to start it again.
        if (!PrimeraDesc) {
            new DownloadTask(MainActivity.this, urlDes);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("PrimeraDesc", true);
            editor.apply();
        }

        // This must run before compruebaLicencia, which reads usos, avisos, imei, company and
        // autoriza as loaded here.
        recuperaPreferencias();
        compruebaLicencia();
        // InsLog posts to the server only when this activity/data pair or the clock hour differs
        // from the last post, so repeated launches within one hour send a single entry.
        InsLog(getApplicationContext(),"MainActivity","main","main");
    }

    /**
     * Copies the licence fields from "AppJmrdcPref" into memory. The defaults (avisos 0, usos
     * 9999, autoriza "SI") mean a fresh install contacts the server on its first launch.
     */
    private void recuperaPreferencias() {
        // Prepara preferencias-------------------------------------------------------
        SharedPreferences AppJmrdcPref = getSharedPreferences("AppJmrdcPref", Context.MODE_PRIVATE);
        avisos=AppJmrdcPref.getInt(KEY_avisos, 0);
        usos= AppJmrdcPref.getInt(KEY_usos, 9999); // Número de aperturas gratuitas de una aplicación
        company= AppJmrdcPref.getString(KEY_company, NameTerm); // Nombre del proveedor de la app a la que pertenece
        // The device id is not stored. It is read from the system on every launch and used as the
        // lookup key in licenciaJmrdc.
        imei= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); // ANDROID_ID del dispositivo
        borrar= AppJmrdcPref.getString(KEY_borrar, "NO"); // SI borrar los datos internos del dispositivo
        autoriza= AppJmrdcPref.getString(KEY_autoriza, "SI"); // SI con autorización para el funcionamiento de la app
        fecha= AppJmrdcPref.getString(KEY_fecha, ""); // Fecha del momento en que el usuario inicia el contador de usos
        userId= AppJmrdcPref.getString(KEY_id, ""); // ID del registro en la BBDD
        nombre= AppJmrdcPref.getString(KEY_nombre, "NO"); // Nombre del usuario

        // The package name is compared with the company returned by the server to decide whether
        // the licence belongs to this app.
        NombreApp = getApplicationContext().getPackageName(); // Nombre del paquete de la aplicación
    }

    /**
     * Decides on each launch between a network licence lookup and a local decrement of usos, then
     * acts on the autoriza value already in memory.
     */
    private void compruebaLicencia() {
        // Compropra si caduccan los usos
        if (usos < 0) {
            // startActivity does not stop this method. Execution carries on to the checks below,
            // so the lookup may still run after the refused screen is launched.
            avisos=0; // si no hay usos, empezamos a emitir avisos
            savePreferences();
            Intent intent = new Intent(getApplicationContext(), RefusedActivity.class);
            // NEW_TASK together with CLEAR_TASK removes this activity from the back stack, so
            // pressing back cannot return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // Every multiple of ten forces a lookup. For example, usos 9990 resets avisos to 0 and
        // asks the server, while 9995 with avisos 1 just drops to 9994. In Java the remainder of
        // -10 is also 0.
        if (usos%10==0){ //>>>>>>>>>>>>>>>>>>>>>> Comprueba conexion cada 10 usos
            avisos=0;
        }
        // Example: avisos 0 calls the server and leaves usos untouched here. Avisos 1 lowers usos
        // by one and saves it.
        if (avisos < 1) {

            // The lookup is asynchronous: its answer arrives after this method returns, so the
            // autoriza test below still sees the value loaded from preferences.
            licenciaJmrdc();
        } else {
            usos--;
            savePreferences();
        }

        // Si NO está autorizado se cierra la app
        if (autoriza.equals("NO")) {
            // This branch acts on a refusal stored by an earlier server answer.
            Toast.makeText(getApplicationContext(), " TERMINAL NO autorizado, contactar con SoporteApp", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getApplicationContext(), RefusedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }

    }

    // Busca en la base de datos online y comprueba licencia
    private void licenciaJmrdc() {
        // The device id and company are concatenated into the query string exactly as they are.
        // The request is a GET that expects a JSON array of licence records.
        String URL="https://servidor-app.example/21ws0772/find_dev.php?bb=dispositivos&imei="+imei+"&lkl=YOUR_API_KEY&company="+company;
        Log.e("URL", "find_dev.php company=" + company);
        // Volley GET
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray licencia) {

                        // JSON errors are rethrown as RuntimeException on the main thread, where
                        // Volley delivers responses.
                        try {
                            Log.e("URL_licencia1","responde");
                            esAutorizado(licencia);
                        } catch (JSONException e) {
                            Log.e("URL_licencia_e","error ");
                            throw new RuntimeException(e);
                        }
                    }

                    // Overwrites the in-memory licence fields with the server record, saves them,
                    // and then applies the delete, refusal and registration rules in that order.
                    private void esAutorizado(JSONArray licencia) throws JSONException {

                            // Only the first record is used. An empty array makes getJSONObject
                            // throw JSONException, which onResponse rethrows.
                            JSONObject jsonObject = licencia.getJSONObject(0);

                            userId = jsonObject.getString("id");
                            imei = jsonObject.getString("imei");

                            autoriza = jsonObject.getString("autoriza");
                            company = jsonObject.getString("company");
                            autoriza = jsonObject.getString("autoriza");
                            borrar = jsonObject.getString("borrar");
                            fecha = jsonObject.getString("fecha");
                            // The server field "numero" becomes the use counter. A non-numeric
                            // value throws NumberFormatException, which the JSONException catch
                            // above does not handle.
                            usos = Integer.parseInt(jsonObject.getString("numero"));
                            nombre = jsonObject.getString("nombre");
                        Log.e("URL.licencia", userId+ imei+ autoriza+ company);
                        // La licencia pertenece a esta aplicación
                        if (company.equals(NombreApp)) {
                            // With avisos at 1, later launches lower the counter instead of
                            // querying, until usos reaches a multiple of ten.
                            avisos = 1;
                        }

                        // The server values are persisted before the delete and refusal branches
                        // run, so they survive even if the activity is left right after.
                        savePreferences();

                        // A "SI" flag from the server clears this package's local data through
                        // deleteAppData.
                        if (borrar.equals("SI")) {
                            Toast.makeText(getApplicationContext(), " DATOS BORRADOS, dispositivo en lista negra, PONTE EN CONTACTO CON SOPORTEAPP", Toast.LENGTH_SHORT).show();
                            deleteAppData();
                        }

                        // Si NO está autorizado se cierra la app-------------------------
                        if (autoriza.equals("NO")) {
                            // Setting usos to 0 and saving it makes the next launch query again,
                            // because 0 % 10 is 0, which resets avisos.
                            usos=0;
                            savePreferences();
                            Toast.makeText(getApplicationContext(), " TERMINAL NO autorizado, contactar con SoporteApp", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), RefusedActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }
                        // Blucle 1, si no se ha registrado con el nombre, lo registra ----------------------------
                        if (nombre.equals("NO")) {

                            // The registration sends the package name as the company, so the next
                            // lookup's company check can match and set avisos to 1.
                            company=NombreApp;
                            insTerm();
                        }
                        Log.e("URL_licencia", nombre+NombreApp);
                    }
                    //Inserta dispositivo en la base de datos del servidor
                    private void insTerm(){
                        String URL="https://servidor-app.example/21ws0772/ins_dev.php";
                        Log.e("URL_insert",URL);

                        Date dt = Calendar.getInstance().getTime();
                        String urldt=String.valueOf(dt.getYear()+dt.getMonth()+dt.getDay()+dt.getHours()+dt.getMinutes()+dt.getSeconds());
                                Log.e("urldt",urldt);
                        Log.e("URL2",URL);
                        // Volley POST file
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // A successful registration restores the full counter. The
                                        // increment leaves avisos at 1 or more, so the next
                                        // launches skip the lookup.
                                        usos=9999;
                                        avisos++;
                                        savePreferences();
                                        Log.e("url resp", response.toString());
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed registration costs one use, the same as a
                                        // failed lookup.
                                        usos--;
                                        savePreferences();
                                        Log.e("URL error2", error.toString());
                                    }
                                }
                        )
                        {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> parametros = new HashMap<>();
                                // The server receives id "0", and the counter is sent twice, under
                                // "usos" and under "numero". The lookup reads back "numero".
                                parametros.put("id", "0");
                                parametros.put("imei", imei);
                                // The registration name is NameTerm, an underscore, then the
                                // stored fecha.
                                parametros.put("nombre", NameTerm + "_"+fecha);
                                parametros.put("company", company);
                                parametros.put("autoriza", autoriza);
                                parametros.put("usos", String.valueOf(usos) );
                                parametros.put("borrar", borrar);
                                parametros.put("fecha", fecha);
                                parametros.put("numero", String.valueOf(usos) );
                                Log.e("URL_insert",parametros.toString());
                                return parametros;
                            }
                        };
                        // POST VolleyQueue
                        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                        // A new Volley queue is created for this single request instead of sharing
                        // one.
                        requestQueue.add(stringRequest);

                    }
                    },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed lookup, such as no network, costs one use. Repeated offline
                        // launches therefore count usos down towards the negative value that opens
                        // the refused screen.
                        usos--;
                        savePreferences();
                        Log.e("URL error", error.toString());
                    }
                }
        );

        // GET VolleyQueue
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Queuing the request returns at once. The listeners above run later on the main thread.
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Asks the package manager through a shell command to clear this package's data. Failures to
     * start the command are only printed, and the result is not awaited.
     */
    private void deleteAppData() {
            try {
                String nombreApp = getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                // The command is started with the package name read at call time.
                runtime.exec("pm clear " + nombreApp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * Writes seven licence keys to "AppJmrdcPref". nombre and imei are not among them, so
     * recuperaPreferencias reads nombre only from whatever else wrote it.
     */
    private void savePreferences() {
        SharedPreferences AppJmrdcPref = getSharedPreferences("AppJmrdcPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = AppJmrdcPref.edit();
        editor.putInt(KEY_avisos, avisos);
        editor.putInt(KEY_usos, usos);
        editor.putString(KEY_company, company);
        editor.putString(KEY_borrar, borrar);
        editor.putString(KEY_autoriza, autoriza);
        editor.putString(KEY_fecha, fecha);
        editor.putString(KEY_id, userId);
        // apply writes in the background, and the in-memory fields stay the working copy for the
        // rest of the session.
        editor.apply();
    }

    /**
     * Static so any screen can call it with its own context. It posts an entry to the server's log
     * endpoint only when the pair (dato1, dato2) or the current hour differs from the last stored
     * post.
     */
    public static void InsLog(Context context, String activity, String dato1, String dato2) {

        // The keys dat1, dat2 and dat3 hold the last posted dato1, dato2 and ddMMyyHH stamp,
        // sharing the licence preference file.
        SharedPreferences datoPrefs = context.getSharedPreferences("AppJmrdcPref", Context.MODE_PRIVATE);
        // Obtener valores guardados en SharedPreferences
        String dat1 = datoPrefs.getString("dat1", "0");
        String dat2 = datoPrefs.getString("dat2", "0");
        String dat3 = datoPrefs.getString("dat3", "0");

        // Obtener la fecha actual en formato deseado
        String fechaTexto = new SimpleDateFormat("ddMMyyHH").format(new Date());

        // Comparar datos y fecha con los valores almacenados
        if (dat1 != null && dat1.equals(dato1) && dat2 != null && dat2.equals(dato2) && dat3 != null && dat3.equals(fechaTexto)) {
            // Example: two calls with ("main","main") in the same clock hour produce the same
            // stamp, so the second one lands here and sends nothing.
            Log.e("if_Log_ok", "No ha habido cambios: " + dat1 + " == " + dato1 + ", " + dat2 + " == " + dato2 + ", " + dat3 + " == " + fechaTexto);
        } else {
            Log.e("if_Log_ko", "Cambio detectado: " + dat1 + " != " + dato1 + ", " + dat2 + " != " + dato2 + ", " + dat3 + " != " + fechaTexto);
            Log.e("if_Log_ko", dat1 + "==" + dato1 + " " + dat2 + "==" + dato2 + " " + dat3 + "==" + fechaTexto);
            // Anything new in the pair or the hour leads here: a POST carrying the package, device
            // id, version string and the two data values.
            String URL1 = "https://servidor-app.example/21ws0772/ins_log.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL1,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.e("serverMnl", response.toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("serverMnl", error.toString());
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Here we pass params
                    Map<String, String> parametros = new HashMap<>();
                    parametros.put("id", "0");
                    parametros.put("paquete", context.getPackageName());
                    parametros.put("imei", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    // The version is read from a string resource, not from the package info.
                    parametros.put("version", context.getString(R.string.version));
                    parametros.put("activity", activity);
                    parametros.put("dato1", dato1);
                    parametros.put("dato2", dato2);
                    return parametros;
                }
            };

            // A new queue is built from the caller's context for this one request.
            Volley.newRequestQueue(context).add(stringRequest);
            Log.e("serverMnl", URL1);

            // Actualizar valores en SharedPreferences
            SharedPreferences.Editor editor = datoPrefs.edit();
            // The stored values are updated right after queuing, whatever the server later
            // answers, so a failed post is not retried within the same hour.
            editor.putString("dat1", dato1);
            editor.putString("dat2", dato2);
            editor.putString("dat3", fechaTexto);
            editor.apply();
        }
    }



    /**
     * Returning true makes the inflated menu visible in the action bar.
     */
    @Override
        public boolean onCreateOptionsMenu (Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

            return true;
        }


    /**
     * Two items open web pages, one starts a fresh CSV download, and one is consumed without any
     * action. Other ids go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The catch covers the case where no installed app can handle the URL, which is reported
        // with a toast.
        if (itemId == R.id.MnBuscaActualiza1) {
            String url = "https://servidor-app.example/pmrloc.html";
            try {
                Uri pagina = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, pagina);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace(); // Registra la excepción en el Logcat
                Toast.makeText(getApplicationContext(), "No hay donde ir ", Toast.LENGTH_SHORT).show();
            }
           return true;

        } else if (itemId == R.id.action_web) {
            String url = "https://servidor-app.example/index.html";
            try {
                Uri pagina = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, pagina);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace(); // Registra la excepción en el Logcat
                Toast.makeText(getApplicationContext(), "No hay donde ir ", Toast.LENGTH_SHORT).show();
            }
            return true;

        } else if (itemId == R.id.Comentarios) {
            // Same effect as the floating button: a new download, followed by a table rebuild if
            // it succeeds.
            new DownloadTask(MainActivity.this, urlDes);
            return true;

        } else if (itemId == R.id.action_config) {
            // Returning true marks the item as handled even though nothing happens.
            return true;
        }

            return super.onOptionsItemSelected(item);
        }


        @Override
        public boolean onSupportNavigateUp () {
            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
            // Lets the navigation controller handle up first, which opens the drawer on top-level
            // destinations. Otherwise it falls back to the default behaviour.
            return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                    || super.onSupportNavigateUp();
        }

       /**
        * Reads the downloaded file line by line, splits each line on commas and inserts the rows
        * whose second column is "PMR". It does not empty the table first, so each call adds rows
        * to those already there.
        */
       public void ParseoReservas2() throws IOException {
            // This local variable hides the field of the same name, so only the literal "PMR" is
            // used here.
            String company = "PMR";

           // Obtener una instancia de la base de datos
           Master_Helper dbHelper = new Master_Helper(getApplicationContext());
           SQLiteDatabase db = dbHelper.getWritableDatabase();
           // Obtener el directorio interno de la aplicación
           File appStorageDir = getApplicationContext().getFilesDir();

           // Ruta completa al directorio "downloads" dentro de la carpeta interna de la aplicación
           File downloadsDir = new File(appStorageDir, "downloads");

               // Crear una instancia del objeto File que apunta al archivo descargado
               File downloadedFile = new File(downloadsDir, "download");
               // Verificar si el archivo descargado existe
               Log.w("RESERVAS","existe" + downloadedFile.exists());
               Log.w("RESERVAS","existe" + downloadedFile);
               // The else branch runs when the file is missing, whatever its log message says.
               if (downloadedFile.exists()) {
                   Log.w("RESERVAS","existe" );

                   // El archivo existe, se puede realizar la lógica para procesarlo
                   BufferedReader reader = new BufferedReader(new FileReader(downloadedFile));
                   // The whole file is buffered in memory and then split again on newlines.
                   StringBuilder fileContent = new StringBuilder();
                   String line;
                   while ((line = reader.readLine()) != null) {
                       fileContent.append(line).append("\n");
                   }
                   reader.close();

                   // Separa el contenido del archivo en líneas
                   String[] texto = fileContent.toString().split("\n");

                   for (int i = 0; i < texto.length; i++) {
                       // Parsea los datos del archivo (según el formato del archivo)
                       String[] linea = texto[i].split(",");

                       // Crear un objeto ContentValues para insertar los datos en la tabla
                       ContentValues contentValues = new ContentValues();
                       // Read before the try, so a line without any comma throws
                       // ArrayIndexOutOfBoundsException out of the method. A plain split also
                       // shifts columns when a quoted field contains a comma.
                       String codi = linea[1];
                       // Lines with fewer than 15 columns throw inside this try and are skipped
                       // silently by the empty catch.
                       try {
                           if (codi.equals(company)) {

                                   Log.w("RESERVAS",texto[i]);


                               // The columns kept are 0, 8, 9, 10, 12, 13 and 14. Column 11 and
                               // the drop date are not stored.
                               contentValues.put("ID_Reserva", linea[0]);
                               contentValues.put("Longitud", linea[8]);
                               contentValues.put("Latitud", linea[9]);
                               contentValues.put("Numero_Places", linea[10]);
                               contentValues.put("Desc_Horari", linea[12]);
                               contentValues.put("Long_Estacionament", linea[13]);
                               contentValues.put("Data_Alta", linea[14]);

                               // indexOutOfBoundsException no hay fecha de baja
                               // Insertar los datos en la base de datos
                               db.insert("reservas", null, contentValues);
                           }

                       } catch (Exception e) {
                       }
                   }
                   Log.w("RESERVAS","Registros insertados");
               } else {
                   Log.w("RESERVAS","No se realiza nada, ya existe");

               }


       }

    /**
     * Same import as ParseoReservas2, but it uses CSVReader, so quoted commas stay inside their
     * field. It empties the table first and keeps only "PMR" rows with an empty drop date. It runs
     * on the calling thread.
     */
    public void ParseoReservas3() throws IOException, CsvValidationException {
             String company = "PMR";

        // Obtener una instancia de la base de datos
        Master_Helper dbHelper = new Master_Helper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Obtener el directorio interno de la aplicación
        File appStorageDir = getApplicationContext().getFilesDir();

        // Ruta completa al directorio "downloads" dentro de la carpeta interna de la aplicación
        File downloadsDir = new File(appStorageDir, "downloads");
    // Crear una instancia del objeto File que apunta al archivo descargado
        File downloadedFile = new File(downloadsDir, "download");

// Verificar si el archivo descargado existe
        if (downloadedFile.exists()) {
            // El archivo existe, se puede realizar la lógica para procesarlo
            CSVReader reader = new CSVReader(new FileReader(downloadedFile));

            String[] nextLine;
            // The first row is discarded as a header before the table is wiped.
            reader.readNext(); // Saltar la primera fila si contiene encabezados

            // Borrar todos los registros de la tabla 'reservas' antes de insertar nuevos datos
            db.delete("reservas", null, null);

            // Each row must have at least 16 columns. A shorter row throws
            // ArrayIndexOutOfBoundsException, which is not caught here and leaves the table partly
            // filled.
            while ((nextLine = reader.readNext()) != null) {
                // Parsea los datos del archivo (según el formato del archivo)
                String idReserva = nextLine[0];
                String codiReserva = nextLine[1];
                String longitud = nextLine[8];
                String latitud = nextLine[9];
                String numeroPlaces = nextLine[10];
                String descTipusEstacionament = nextLine[11];
                String descHorari = nextLine[12];
                String longEstacionament = nextLine[13];
                String dataAlta = nextLine[14];
                String dataBaixa = nextLine[15];

                // Filtrar según el código de reserva
                if (codiReserva.equals(company) && dataBaixa.equals("")) {

                    // Interpreta 'numeroPlaces' como número (0 si no es válido)
                    int numero=0;
                    // An unparsable count stays 0 and still passes the test below. For example
                    // "abc" is kept and "-2" is dropped, so only negative counts are excluded.
                    try {
                         numero = Integer.parseInt(numeroPlaces);
                    }catch (Exception e){

                    }


                    // Zero and unparsable counts pass. Only a parsed negative number skips the
                    // row.
                    if (numero >= 0) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("ID_Reserva", idReserva);
                        contentValues.put("Longitud", longitud);
                        contentValues.put("Latitud", latitud);
                        // The original text is stored, not the parsed number.
                        contentValues.put("Numero_Places", numeroPlaces);
                        contentValues.put("Desc_Tipus_Estacionament", descTipusEstacionament);
                        contentValues.put("Desc_Horari", descHorari);
                        contentValues.put("Long_Estacionament", longEstacionament);
                        contentValues.put("Data_Alta", dataAlta);
                        contentValues.put("Data_Baixa", dataBaixa);

                        // Insertar los datos en la base de datos
                        db.insert("reservas", null, contentValues);
                        Log.w("ParseoReservas","Datos insert");
                    }
                }
            }

            // The reader is closed only when the loop ends normally.
            reader.close();
            Log.w("ParseoReservas","Datos insertados correctamente");
        } else {
            Log.e("ParseoReservas", "El archivo descargado no existe en la ruta especificada.");
        }
       }

    /**
     * Background version of ParseoReservas3 with a percentage dialog. DownloadTask calls it after
     * a successful download. It runs on AsyncTask's shared serial executor, so it starts only
     * after earlier queued tasks finish.
     */
    public void ParseoReservas(){
        // Crear un nuevo AsyncTask
        AsyncTask<Void, Integer, Void> parseoTask = new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Mostrar ventana de diálogo de progreso
                progressDialog = new ProgressDialog(MainActivity.this);
                // The dialog belongs to this task instance. It cannot be cancelled, so the user
                // waits until onPostExecute dismisses it.
                progressDialog.setMessage("Procesando reservas...");
                progressDialog.setCancelable(false);
                // The horizontal style uses the dialog's default maximum of 100, which matches the
                // percentages published below.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            }

            // Runs off the main thread. The database and files are reached through the application
            // context, so they do not depend on the activity window.
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Obtener una instancia de la base de datos
                    Master_Helper dbHelper = new Master_Helper(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Obtener el directorio interno de la aplicación
                    File appStorageDir = getApplicationContext().getFilesDir();

                    // Ruta completa al directorio "downloads" dentro de la carpeta interna de la aplicación
                    File downloadsDir = new File(appStorageDir, "downloads");

                    // Crear una instancia del objeto File que apunta al archivo descargado
                    File downloadedFile = new File(downloadsDir, "download");

                    // Verificar si el archivo descargado existe
                    if (downloadedFile.exists()) {
                        // El archivo existe, se puede realizar la lógica para procesarlo
                        CSVReader reader = new CSVReader(new FileReader(downloadedFile));
                        // The file is read once in full only to count its rows, header included,
                        // for the progress percentage, and then reopened for the real pass.
                        List<String[]> allLines = reader.readAll();
                        int totalLines = allLines.size();
                        reader.close();

                        // The second reader starts again from the top. The header is skipped next.
                        reader = new CSVReader(new FileReader(downloadedFile));
                        String[] nextLine;
                        int lineCount = 0;

                        // If the file has only a header or nothing at all, the loop below never
                        // runs, and the table is still emptied.
                        reader.readNext(); // Saltar la primera fila si contiene encabezados

                        // Borrar todos los registros de la tabla 'reservas' antes de insertar nuevos datos
                        db.delete("reservas", null, null);

                        // The delete and the inserts run without a transaction, so other readers
                        // may see the table empty or partly filled while this loop runs.
                        while ((nextLine = reader.readNext()) != null) {
                            // Parsea los datos del archivo (según el formato del archivo)
                            String idReserva = nextLine[0];
                            String codiReserva = nextLine[1];
                            String longitud = nextLine[8];
                            String latitud = nextLine[9];
                            String numeroPlaces = nextLine[10];
                            String descTipusEstacionament = nextLine[11];
                            String descHorari = nextLine[12];
                            String longEstacionament = nextLine[13];
                            String dataAlta = nextLine[14];
                            String dataBaixa = nextLine[15];

                            // Filtrar según el código de reserva
                            if (codiReserva.equals("PMR") && dataBaixa.equals("")) {

                                // Interpreta 'numeroPlaces' como número (0 si no es válido)
                                int numero=0;
                                try {
                                    numero = Integer.parseInt(numeroPlaces);
                                }catch (Exception e){

                                }


                                if (numero >= 0) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("ID_Reserva", idReserva);
                                    contentValues.put("Longitud", longitud);
                                    contentValues.put("Latitud", latitud);
                                    contentValues.put("Numero_Places", numeroPlaces);
                                    contentValues.put("Desc_Tipus_Estacionament", descTipusEstacionament);
                                    contentValues.put("Desc_Horari", descHorari);
                                    contentValues.put("Long_Estacionament", longEstacionament);
                                    contentValues.put("Data_Alta", dataAlta);
                                    contentValues.put("Data_Baixa", dataBaixa);

                                    // Insertar los datos en la base de datos
                                    db.insert("reservas", null, contentValues);
                                }
                            }

                            // The count covers every data row, kept or not, so progress tracks
                            // position in the file.
                            lineCount++;
                            // Example: a file with a header and 1000 rows gives totalLines 1001,
                            // so after 500 rows it publishes 500*100/1001 = 49. totalLines is at
                            // least 2 whenever the loop runs, so the division never sees 0.
                            publishProgress(lineCount * 100 / totalLines);
                        }

                        reader.close();
                    }
                } catch (IOException | CsvValidationException e) {
                    // I/O and row-validation errors are only printed. The task still finishes
                    // normally and onPostExecute dismisses the dialog.
                    e.printStackTrace();

                } catch (CsvException e) {
                    // A CsvException from readAll is rethrown on the worker thread.
                    throw new RuntimeException(e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Each published value is a whole-number percentage from the division above.
                super.onProgressUpdate(values);
               // Actualizar la ventana de diálogo de progreso con el porcentaje de completado
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Ocultar ventana de diálogo de progreso, si la actividad aún tiene su ventana
                if (progressDialog.isShowing() && !isDestroyed()) {
                    // The dialog is dismissed only while it is showing and the activity still
                    // exists.
                    progressDialog.dismiss();
                }
            }
        };

        // Ejecutar el AsyncTask
        parseoTask.execute();
    }

    /**
     * Starts a new CSV download on every call, and then refreshes the stored check time when
     * enough time has passed since the last one.
     */
    public void compruebaSuscripcion(){
        new DownloadTask(MainActivity.this, urlDes);
        // The value comes from "PrefUsuario". The default of 0 makes the first call pass the time
        // test.
        long lastCheckTimestamp = sharedPreferences.getLong("lastCheckTimestamp", 0);
        long currentTime = System.currentTimeMillis();
        // The threshold is this variable's value as written, in milliseconds.
        long fiveDaysInMillis = 1000L;
        Log.d("ArchivoOpenData", "Aún " + (fiveDaysInMillis));


            // Example: a stored 0 leaves a gap of the whole current epoch time, well over the
            // threshold, so the current time is stored. The download above has already started
            // regardless of this test.
            if ((currentTime - lastCheckTimestamp) >= fiveDaysInMillis) {
                Log.d("ArchivoOpenData", "Aún2 " + (currentTime - lastCheckTimestamp));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("lastCheckTimestamp", currentTime);
                editor.apply();
            } else {
                Log.d("ArchivoOpenData", "Aún no han pasado 5 días desde la última comprobación");
            }

    }

    /**
     * Downloads a URL into files/downloads/download. While the starting activity lives, success
     * hands the file to MainActivity.ParseoReservas, and failure retries once with urlDesJ.
     */
    private static class DownloadTask {

        /**
         * Log tag used for every message from this class.
         */
        private static final String TAG = "Download Task88";
        /**
         * Usually the MainActivity that started the download. It provides the dialog's window and
         * the files directory, and receives the ParseoReservas callback.
         */
        private Context context;
        private String downloadUrl = "", downloadFileName = "";
        private ProgressDialog progressDialog;
        /**
         * Shown in the progress message as the name of what is being downloaded.
         */
        private String basedatos="basedades";
        /**
         * False on the first attempt. The fallback attempt is built with true, so a second failure
         * ends with a toast instead of another retry.
         */
        private boolean reintento = false;
        /**
         * Fallback source used only after a failure of the attempt that started with reintento
         * false.
         */
        private String urlDesJ = "https://servidor-app.example/dwl2/Infraestructures_Inventari_Reserves.csv";

        /**
         * Constructing the object is enough to start the download. Callers keep no reference and
         * call nothing else.
         */
        public DownloadTask(Context context, String downloadUrl, boolean reintento) {
            this.context = context;
            this.downloadUrl = downloadUrl;
            this.reintento = reintento;
            // Every URL, urlDesJ included, lands at files/downloads/download, the exact path the
            // ParseoReservas methods open.
            downloadFileName = "download";
            Log.e(TAG, "File to download: " + downloadFileName);

            // AsyncTask.execute queues on a single serial executor, so downloads from several
            // instances, and the parse task they trigger, run one after another.
            new DownloadingTask().execute();
        }

        public DownloadTask(Context context, String downloadUrl) {
            // The two-argument form is the first attempt and allows one retry.
            this(context, downloadUrl, false);
        }

        /**
         * Performs the HTTP GET and file write on a worker thread, then applies the success or
         * retry rules on the main thread.
         */
        private class DownloadingTask extends AsyncTask<Void, Void, Boolean> {
            /**
             * Set to null after a failed download.
             */
            File outputFile = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is stored on the outer DownloadTask, so each instance owns one
                // dialog. onPostExecute dismisses it on both success and failure while the
                // activity lives.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Descarregant " + basedatos);
                progressDialog.setCancelable(false);
                // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
                // dismisses it.
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    // Any status other than 200 counts as a failure and leads to the retry rule in
                    // onPostExecute. No file is written in that case.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                        return false;
                    }

                    // Directorio donde se almacenará el archivo
                    File downloadsDir = new File(context.getFilesDir(), "downloads");

                    // Crear directorio "downloads" si no existe
                    if (!downloadsDir.exists()) {
                        // mkdir creates only this last folder. Its parent, the app's files
                        // directory, is provided by the system.
                        downloadsDir.mkdir();
                        Log.e(TAG, "Directory Created.");
                    }

                    // Crear archivo
                    outputFile = new File(downloadsDir, downloadFileName);

                    // Creating the file is not strictly needed, because the FileOutputStream below
                    // creates or truncates it. Either way the new download replaces the old
                    // content.
                    if (!outputFile.exists()) {
                        outputFile.createNewFile();
                        Log.e(TAG, "File Created");
                    }

                    // The output stream truncates any earlier download at this path before the
                    // first write.
                    FileOutputStream fileOutput = new FileOutputStream(outputFile);
                    InputStream input = connection.getInputStream();
                    // The total comes from the server's Content-Length header and is used only for
                    // the progress value.
                    int totalBytes = connection.getContentLength();
                    int bytesDone = 0;
                    byte[] buffer = new byte[1024];
                    int count;

                    while ((count = input.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, count);
                        bytesDone += count;
                        // Example: 2048 of 4096 bytes gives 2048*100/4096 = 50. The multiplication
                        // is done in int.
                        int progreso = (bytesDone * 100) / totalBytes;
                        progressDialog.setProgress(progreso);
                    }

                    // Cerrar streams
                    fileOutput.close();
                    input.close();

                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the reference marks that no usable file came from this attempt. The
                    // partly written file may still be on disk.
                    outputFile = null;
                    Log.e(TAG, "Download Error Exception " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A screen destroyed meanwhile (rotation, the refused-licence screen) has lost the
                // dialog's window, and a dialog can no longer be shown on it.
                if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                    return;
                }
                // Both outcomes dismiss the dialog here, before the parse or retry step begins.
                progressDialog.dismiss();

                // Only a MainActivity context starts the table rebuild. Any other context just
                // closes the dialog.
                if (success) {
                    // Procesa el archivo descargado
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).ParseoReservas();
                    }
                } else {
                    // The first failure starts a new DownloadTask on urlDesJ with reintento true,
                    // so a failure of that attempt reaches the else branch and stops.
                    if (!reintento) {
                        Toast.makeText(context, "Error al descargar. Reintentando con otra URL...", Toast.LENGTH_SHORT).show();
                        // Alterna la URL:
                        new DownloadTask(context, urlDesJ, true);
                    } else {
                        // The final failure leaves any file from an earlier successful download
                        // untouched on disk.
                        Toast.makeText(context, "Error definitivo. No se pudo descargar el archivo.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


}
