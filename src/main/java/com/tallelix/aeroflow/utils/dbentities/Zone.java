/*
 * Represents one zone by its code, name and program status, and offers static queries on the zone
 * and module tables. Each query uses ZoneLoad and ModuleLoad for CARGAS_CODE and Zone and Module
 * for any other type, so callers must pass the module type they are working with. The counting
 * helpers report a failed query as -1, while the name and list lookups let database exceptions
 * propagate. The remaining helpers turn a module type or a program status into display text.
 */
package com.tallelix.aeroflow.utils.dbentities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.tallelix.aeroflow.R;
import com.tallelix.aeroflow.programs.Program;
import com.tallelix.aeroflow.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A zone of the installation. The code is the identifier column of Zone (types 199, 201, 202) or
 * ZoneLoad (type 200); it travels in intents, so the class is Serializable.
 */
public class Zone implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String name;
    /**
     * Stays NOT_PROGRAMMED until setProgramStatus is called, because the constructor does not
     * touch it.
     */
    private Constants.PROGRAM_STATUS programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;

    public Zone(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Constants.PROGRAM_STATUS getProgramStatus() {
        return programStatus;
    }

    /**
     * Takes the status column of Program/ProgramLoad (1 inactive, 2 active, else not programmed).
     */
    public void setProgramStatus(int status) {
        programStatus = Program.getProgramStatus(status);
    }

    private static String zoneTable(int moduleType) {
        return moduleType == Constants.CARGAS_CODE ? "ZoneLoad" : "Zone";
    }

    private static String moduleTable(int moduleType) {
        return moduleType == Constants.CARGAS_CODE ? "ModuleLoad" : "Module";
    }

    /**
     * Number of rows matching the selection, -1 when the query fails.
     */
    private static int count(SQLiteDatabase db, String table, String selection, String[] args) {
        Cursor c = null;
        try {
            // Only the id column is fetched, since just the number of matching rows is needed.
            c = db.query(table, new String[]{"id"}, selection, args, null, null, null);
            return c.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Number of modules of that type in this zone, -1 when the query fails.
     */
    public int getNumberOfModules(SQLiteDatabase db, int moduleType) {
        // Matches on both type and zone code, so modules of other types in the same zone are not
        // counted.
        return count(db, moduleTable(moduleType), "moduleType=? AND associatedZone=?",
                new String[]{String.valueOf(moduleType), String.valueOf(code)});
    }

    /**
     * Number of zones in the type's table (ZoneLoad for 200, Zone otherwise), -1 on error.
     */
    public static int getNumberOfZones(int moduleType, SQLiteDatabase db) {
        // There is no selection, so every row of the table counts, whether or not it holds
        // modules.
        return count(db, zoneTable(moduleType), null, null);
    }

    public static String getZoneName(SQLiteDatabase db, int moduleType, int code) {
        Cursor c = null;
        try {
            c = db.query(zoneTable(moduleType), new String[]{"name"}, "identifier=?",
                    new String[]{String.valueOf(code)}, null, null, null);
            // An unknown code gives null, and unlike count, a query exception is not caught here.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Every zone of the type's table, ordered by identifier.
     */
    public static List<Zone> getAllZones(SQLiteDatabase db, int moduleType) {
        List<Zone> zones = new ArrayList<Zone>();
        Cursor c = null;
        try {
            c = db.query(zoneTable(moduleType), new String[]{"identifier", "name"}, null, null, null, null,
                    "identifier ASC");
            // moveToNext from the initial position visits every row, so an empty table gives an
            // empty list, not null.
            while (c.moveToNext()) {
                zones.add(new Zone(c.getInt(0), c.getString(1)));
            }
        } finally {
            if (c != null) c.close();
        }
        return zones;
    }

    /**
     * The zones holding modules of that type, or null when there are none.
     */
    public static List<Zone> getZonesWithMod(SQLiteDatabase db, int moduleType) {
        List<Zone> zones = new ArrayList<Zone>();
        for (Zone zone : getAllZones(db, moduleType)) {
            // A failing count returns -1 and so drops the zone, the same as a zone with no
            // modules.
            if (zone.getNumberOfModules(db, moduleType) > 0) {
                zones.add(zone);
            }
        }
        // An empty result becomes null, so callers must check for null rather than call isEmpty.
        return zones.isEmpty() ? null : zones;
    }

    /**
     * Removes the zone's row and its modules of that type; false when the database refuses.
     */
    public boolean deleteZoneInDB(SQLiteDatabase db, int moduleType) {
        try {
            String[] args = new String[]{String.valueOf(code)};
            // Only this type's modules are removed, before the zone row. Deleting rows that do not
            // exist raises no error, so a missing zone still returns true.
            db.delete(moduleTable(moduleType), "associatedZone=? AND moduleType=?",
                    new String[]{String.valueOf(code), String.valueOf(moduleType)});
            db.delete(zoneTable(moduleType), "identifier=?", args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void setModuleTypeString(int moduleType, TextView textView) {
        // Any other type leaves the text view unchanged.
        switch (moduleType) {
            case Constants.CLIMATIZACION_CODE:
                textView.setText(R.string.temp);
                break;
            case Constants.CARGAS_CODE:
                textView.setText(R.string.others);
                break;
            case Constants.ILUMINACION_CODE:
                textView.setText(R.string.ligths);
                break;
            case Constants.PERSIANAS_CODE:
                textView.setText(R.string.blinds);
                break;
            default:
                break;
        }
    }

    public static String getProgramStatusAsString(Context context, int status) {
        // Maps the raw status column through Program.getProgramStatus and then reuses the enum
        // overload.
        return getProgramStatusAsString(context, Program.getProgramStatus(status));
    }

    public static String getProgramStatusAsString(Context context, Constants.PROGRAM_STATUS status) {
        switch (status) {
            case ACTIVE:
                return context.getString(R.string.prog_active);
            case INACTIVE:
                return context.getString(R.string.prog_inactive);
            // NOT_PROGRAMMED and any other value show the not-programmed text.
            default:
                return context.getString(R.string.not_progrmmed);
        }
    }
}
