/*
 * Robolectric tests of the reservas download. Each test starts a server process through
 * OutsideServer, giving the portal and the mirror either the sample CSV or "-" for a 404, then
 * launches MainActivity. It idles the main looper until the import's progress dialog has been
 * shown and dismissed the expected number of times. Results are checked through the reservas
 * table, the PrefUsuario preferences, toasts and the server's request log, and stopServer closes
 * the process after each test.
 */
package com.nortevo.pmrbcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortevo.pmrbcn.db.Master_Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Each test sets this before the activity starts, because stopServer closes it
     * unconditionally.
     */
    private OutsideServer server;

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Number of imports (ParseoReservas) whose progress dialog was shown and dismissed. */
    static long importsFinished() {
        // Only dialogs with the import message that are no longer showing count, so an import
        // still parsing does not count yet.
        return OutsideServer.progressDialogs("Procesando reservas...").filter(d -> !d.isShowing()).count();
    }

    /** Each row of reservas as "ID_Reserva Latitud,Longitud Numero_Places|Desc_Horari", by ID. */
    static List<String> reservas() {
        // Opens the same database file the activity writes, through Master_Helper, so the rows it
        // imported are visible here.
        SQLiteDatabase db = new Master_Helper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT ID_Reserva, Latitud, Longitud, Numero_Places, Desc_Horari "
                + "FROM reservas ORDER BY ID_Reserva", null)) {
            while (c.moveToNext()) {
                // Doubles print in Java's shortest form, such as 41.3789, and a null Desc_Horari
                // prints as "null", which the 999 row below relies on.
                rows.add(c.getInt(0) + " " + c.getDouble(1) + "," + c.getDouble(2) + " " + c.getString(3) + "|" + c.getString(4));
            }
        }
        return rows;
    }

    /**
     * Rows expected from the sample CSV, ordered by ID; nothing after the bar means an empty
     * Desc_Horari rather than null.
     */
    static final List<String> ACTIVE_PMR = List.of(
            "101 41.3789,2.1575 1|", "102 41.3776,2.1562 3|Tots els dies laborals", "103 41.379,2.158 7|",
            "104 41.3777,2.1579 2|Feiners de 8 a 20h", "105 41.39,2.17 4|");

    @Test
    public void firstLaunchImportsTheActivePmrRowsFromThePortal() throws Exception {
        server = new OutsideServer(OutsideServer.CSV, "-");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for a finished import, not just a finished download, so reservas is complete
        // before it is read.
        OutsideServer.idleUntil(() -> importsFinished() == 1);

        // Header skipped, the quoted comma kept in its column, CD and Data_Baixa rows left out.
        assertEquals(ACTIVE_PMR, reservas());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PrefUsuario", Context.MODE_PRIVATE)
                .getBoolean("PrimeraDesc", false));
        assertTrue(server.output().contains("/download -> 200"));
    }

    @Test
    public void theMirrorCopyIsImportedWhenThePortalFails() throws Exception {
        // The portal answers 404 and only the mirror serves the CSV, so the rows can only come
        // from the retry.
        server = new OutsideServer("-", OutsideServer.CSV);
        Robolectric.buildActivity(MainActivity.class).setup();
        OutsideServer.idleUntil(() -> importsFinished() == 1);

        assertTrue(ShadowToast.showedToast("Error al descargar. Reintentando con otra URL..."));
        assertTrue(server.output().contains("/dwl2/Infraestructures_Inventari_Reserves.csv -> 200"));
        assertEquals(ACTIVE_PMR, reservas());
    }

    @Test
    public void whenBothFailTheFinalToastShowsAndReservasStays() throws Exception {
        server = new OutsideServer("-", "-");
        // This row exists before launch; with both downloads failing it must be read back
        // unchanged, which shows that a failed download leaves reservas alone.
        new Master_Helper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT INTO reservas (ID_Reserva, Numero_Places) VALUES (?, ?)", new Object[] {999, "1"});
        Robolectric.buildActivity(MainActivity.class).setup();
        OutsideServer.idleUntil(() -> ShadowToast.showedToast("Error definitivo. No se pudo descargar el archivo."));

        // The columns the insert left unset read back as 0.0 for the coordinates and null for
        // Desc_Horari.
        assertEquals(List.of("999 0.0,0.0 1|null"), reservas());
        assertEquals(0, importsFinished());
    }

    @Test
    public void theFabDownloadsAgainAndReplacesTheRows() throws Exception {
        server = new OutsideServer(OutsideServer.CSV, "-");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OutsideServer.idleUntil(() -> importsFinished() == 1);

        activity.findViewById(R.id.fab).performClick();
        // The second finished import comes from the FAB click, and the unchanged row list shows
        // the rows were replaced rather than appended.
        OutsideServer.idleUntil(() -> importsFinished() == 2);
        assertEquals(ACTIVE_PMR, reservas());
    }

    @Test
    public void compruebaSuscripcionDownloadsAgainAndParseoReservas3ImportsAtOnce() throws Exception {
        server = new OutsideServer(OutsideServer.CSV, "-");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OutsideServer.idleUntil(() -> importsFinished() == 1);

        activity.compruebaSuscripcion();
        // The timestamp is read right after the call returns, so compruebaSuscripcion must store
        // it before its download completes.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PrefUsuario", Context.MODE_PRIVATE)
                .getLong("lastCheckTimestamp", 0) > 0);
        OutsideServer.idleUntil(() -> importsFinished() == 2);

        // Emptying the table means the next assertion passes only if ParseoReservas3 imports the
        // already downloaded file before it returns.
        new Master_Helper(activity).getWritableDatabase().delete("reservas", null, null);
        activity.ParseoReservas3();
        assertEquals(ACTIVE_PMR, reservas());
    }
}
