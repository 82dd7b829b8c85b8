package com.tallelix.aeroflow.utils.dbentities;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.tallelix.aeroflow.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One favourite action: a command sent to one or more zones. Favourites are numbered 1 (newest)
 * to Constants.MAX_FAV; a favourite of several zones has one row per zone under the same number.
 * Type 200 keeps them in FavoritesLoad, the other types in Favorites with their moduleType.
 */
public class Favorite {

    private int command;
    private List<Zone> zones;
    private boolean multipleZones;
    private int modType;

    public Favorite(int command, List<Zone> zones, boolean multipleZones, int modType) {
        this.command = command;
        this.zones = zones;
        this.multipleZones = multipleZones;
        this.modType = modType;
    }

    public int getCommand() {
        return command;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public int getModType() {
        return modType;
    }

    /**
     * The zone names joined as "A, B".
     */
    public String getZonesNames() {
        StringBuilder names = new StringBuilder();
        for (Zone zone : zones) {
            if (names.length() > 0) names.append(", ");
            names.append(zone.getName());
        }
        return names.toString();
    }

    /**
     * Makes room for a new favourite 1: every number moves up one and those past MAX_FAV go.
     */
    public static void increaseFavID(SQLiteDatabase db, int moduleType) {
        if (moduleType == Constants.CARGAS_CODE) {
            db.execSQL("UPDATE FavoritesLoad SET favoriteNumber = favoriteNumber + 1");
            db.delete("FavoritesLoad", "favoriteNumber > ?", new String[]{String.valueOf(Constants.MAX_FAV)});
        } else {
            db.execSQL("UPDATE Favorites SET favoriteNumber = favoriteNumber + 1 WHERE moduleType = ?",
                    new Object[]{moduleType});
            db.delete("Favorites", "favoriteNumber > ? AND moduleType = ?",
                    new String[]{String.valueOf(Constants.MAX_FAV), String.valueOf(moduleType)});
        }
    }

    /**
     * Stores one zone of favourite number 1.
     */
    public static void saveFavorite(SQLiteDatabase db, int moduleType, int command, boolean multipleZones, int zoneCode) {
        ContentValues values = new ContentValues();
        values.put("command", command);
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        values.put("favoriteNumber", 1);
        values.put("multipleZones", multipleZones ? 1 : 0);
        values.put("associatedZone", zoneCode);
        if (moduleType == Constants.CARGAS_CODE) {
            db.insert("FavoritesLoad", null, values);
        } else {
            values.put("moduleType", moduleType);
            db.insert("Favorites", null, values);
        }
    }
}
