/*
 * Gathers the table name, column names and SQL statements for the reservas table in one place. The
 * create statement is built from the same column constants that name the columns, so renaming a
 * constant changes the schema itself.
 */
package com.nortevo.pmrbcn.db;

public class ReservasDB {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private ReservasDB() {}

    public static final String TABLE_NAME = "reservas";
    public static final String ID_Reserva = "ID_Reserva";
    public static final String Longitud = "Longitud";
    public static final String Latitud = "Latitud";
    public static final String Numero_Places = "Numero_Places";
    public static final String Desc_Tipus_Estacionament = "Desc_Tipus_Estacionament";
    public static final String Desc_Horari = "Desc_Horari";
    public static final String Long_Estacionament = "Long_Estacionament";
    public static final String Data_Alta = "Data_Alta";
    public static final String Data_Baixa = "Data_Baixa";

    /**
     * ID_Reserva is the only key; the rest are declared TEXT, including Numero_Places and both
     * Data_ columns, so comparing or sorting them goes by text, not number or date.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + ID_Reserva + " INTEGER PRIMARY KEY,"
                    + Longitud + " DOUBLE,"
                    + Latitud + " DOUBLE,"
                    + Numero_Places + " TEXT,"
                    + Desc_Tipus_Estacionament + " TEXT,"
                    + Desc_Horari + " TEXT,"
                    + Long_Estacionament + " TEXT,"
                    + Data_Alta + " TEXT,"
                    + Data_Baixa + " TEXT)";

    /**
     * IF EXISTS lets the drop succeed when no table exists; following it with SQL_CREATE_ENTRIES
     * rebuilds an empty table and discards every row.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;
}
