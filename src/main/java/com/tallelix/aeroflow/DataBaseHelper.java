/*
 * Keeps the app's local SQLite store and gives typed reads and a few bulk writes over it.
 * Constructing the outer class opens a writable connection through the nested open helper, which
 * builds all sixteen tables on first use and adds the Emitters table when upgrading from version
 * 1. Every public query, delete and update then goes through that one connection held in the db
 * field. The General table acts as a settings record: its first row supplies the server address,
 * the General object and the counters, while the update methods rewrite that table without a row
 * filter.
 */
package com.tallelix.aeroflow;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.dbentities.General;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.net.InetSocketAddress;

public class DataBaseHelper {


    /**
     * Used as the tag when getGeneral logs a failure.
     */
    private String LOG_TAG = "DataBaseHelper";
    private static final String DATABASE_NAME = "nexho.db";
    /**
     * Raising this makes the helper call onUpgrade with the stored and new versions, so each new
     * version needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 2;
    private Context context;
    /**
     * Owns schema creation and upgrade; getDb asks it for a writable database again instead of
     * reading the db field.
     */
    private OpenHelper OHelper = null;
    /**
     * The single connection behind all query, delete and update methods; it is opened in the
     * constructor and stays usable only until close is called.
     */
    private SQLiteDatabase db;
    private SQLiteStatement insertStmt;


    /**
     * Goes through the open helper rather than the field, so callers reach the database via
     * SQLiteOpenHelper's own open or reuse logic.
     */
    public SQLiteDatabase getDb() {

        return this.OHelper.getWritableDatabase();
    }

    /**
     * Opens the database right away on the calling thread, so the first construction also runs
     * onCreate or onUpgrade, and any disk or schema error shows up here, not at the first query.
     */
    public DataBaseHelper(Context context) {
        this.context = context;
        OHelper = new OpenHelper(this.context);
        this.db = this.OHelper.getWritableDatabase();
    }

    /**
     * Static nested class, so it holds no reference to the outer helper and only sees its static
     * name and version constants.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private String LOG_TAG = "OpenHelper";

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        Context context;

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(LOG_TAG, "Versi\u00f3n vieja:" + oldVersion + ". Versi\u00f3n nueva: " + newVersion);

            if(oldVersion==1){
                createTable_Emitters(db);
            }
        }

        /**
         * Runs the sixteen CREATE statements in order and returns true only if all of them
         * succeed. An SQLiteException from any statement stops the rest and yields false, leaving
         * the tables made before it in place. The set of tables here must match the list in
         * cleanDatabase.
         */
        private boolean createAllTables(SQLiteDatabase db) {
            boolean database_ok = false;
            try {
                createTable_Favorites(db);
                createTable_FavoritesLoad(db);
                createTable_General(db);
                createTable_LastProgramBlock(db);
                createTable_Module(db);
                createTable_ModuleLoad(db);
                createTable_Program(db);
                createTable_ProgramDayDB(db);
                createTable_ProgramLoad(db);
                createTable_ProgramLoadDayDB(db);
                createTable_Scene(db);
                createTable_SceneItem(db);
                createTable_SceneItemLoad(db);
                createTable_Zone(db);
                createTable_ZoneLoad(db);
                createTable_Emitters(db);
                database_ok = true;
            } catch (SQLiteException e) {
                database_ok = false;
            }
            return database_ok;
        }

        private void createTable_Emitters(SQLiteDatabase db) {
            // One row per emitter, linked to a zone through associatedZone; this is the only table
            // onUpgrade adds.
            String CTable_Emitters = "CREATE TABLE " + "Emitters"
                    + " (id INTEGER PRIMARY KEY, associatedZone INTEGER, IDfab0 INTEGER,IDfab1 INTEGER,IDfab2 INTEGER,IDfab3 INTEGER, version INTEGER)";
            db.execSQL(CTable_Emitters);
        }


        private void createTable_Favorites(SQLiteDatabase db) {
            // The Load variant below has the same columns except moduleType.
            String CTable_Favorites = "CREATE TABLE " + "Favorites"
                    + " (id INTEGER PRIMARY KEY, command INTEGER, date TEXT, favoriteNumber INTEGER, moduleType INTEGER, multipleZones INTEGER, associatedZone INTEGER)";
            db.execSQL(CTable_Favorites);
        }

        private void createTable_FavoritesLoad(SQLiteDatabase db) {
            String CTable_FavoritesLoad = "CREATE TABLE " + "FavoritesLoad"
                    + " (id INTEGER PRIMARY KEY, command INTEGER, date TEXT, favoriteNumber INTEGER, multipleZones INTEGER, associatedZone INTEGER)";
            db.execSQL(CTable_FavoritesLoad);

        }

        private void createTable_General(SQLiteDatabase db) {
            // Holds the installation settings read by getGeneral, the server address columns read
            // by the two address getters, and the nodeServerToUse and synchronizationId counters
            // rewritten by the update methods.
            String CTable_General = "CREATE TABLE " + "General"
                    + " (id INTEGER PRIMARY KEY, instalationDate TEXT, instalationIdA INTEGER, instalationIdB INTEGER, instalationIdU INTEGER," +
                    " instalationPassword TEXT, mainPort INTEGER, mainUrl TEXT, nodeServerToUse INTEGER, mainGateway TEXT, mainMask TEXT, " +
                    "programsCargasSyncId INTEGER, programsClimaSyncId INTEGER, programsLucesSyncId INTEGER, programsPersianasSyncId INTEGER, " +
                    "pushNotificationsActive INTEGER, requestPasswdInConfiguration INTEGER, requestPasswdInModuleConf INTEGER, " +
                    "requestPasswdInSceneConf INTEGER, requestPasswdInSensorConf INTEGER, requestPasswdInSecurityActivation INTEGER, " +
                    "smsNotificationsActive INTEGER, synchronizationId INTEGER)";
            db.execSQL(CTable_General);
        }

        private void createTable_LastProgramBlock(SQLiteDatabase db) {
            // Six blocks of command, start and finish columns, each defaulting to -1, so a row
            // inserted without a block reads back -1 for it and not NULL.
            String CTable_LastProgramBlock = "CREATE TABLE " + "LastProgramBlock"
                    + " (id INTEGER PRIMARY KEY, block1Command INTEGER DEFAULT -1, block1Init INTEGER DEFAULT -1, block1Finish INTEGER DEFAULT -1, "
                    + "block2Command INTEGER DEFAULT -1, block2Init INTEGER DEFAULT -1, block2Finish INTEGER DEFAULT -1, "
                    + "block3Command INTEGER DEFAULT -1, block3Init INTEGER DEFAULT -1, block3Finish INTEGER DEFAULT -1, "
                    + "block4Command INTEGER DEFAULT -1, block4Init INTEGER DEFAULT -1, block4Finish INTEGER DEFAULT -1, "
                    + "block5Command INTEGER DEFAULT -1, block5Init INTEGER DEFAULT -1, block5Finish INTEGER DEFAULT -1, "
                    + "block6Command INTEGER DEFAULT -1, block6Init INTEGER DEFAULT -1, block6Finish INTEGER DEFAULT -1, "
                    + "programType INTEGER)";
            db.execSQL(CTable_LastProgramBlock);
        }

        private void createTable_Module(SQLiteDatabase db) {
            // Counted by getNumberOfModules for every module type except Constants.CARGAS_CODE,
            // which is counted in ModuleLoad.
            String ctable_Module = "CREATE TABLE " + "Module"
                    + " (id INTEGER PRIMARY KEY, linkDate INTEGER, moduleType INTEGER, associatedZone INTEGER)";
            db.execSQL(ctable_Module);
        }

        private void createTable_ModuleLoad(SQLiteDatabase db) {
            String ctable_ModuleLoad = "CREATE TABLE " + "ModuleLoad"
                    + " (id INTEGER PRIMARY KEY, linkDate INTEGER, moduleType INTEGER, associatedZone INTEGER)";
            db.execSQL(ctable_ModuleLoad);
        }

        private void createTable_Program(SQLiteDatabase db) {
            String ctable_Program = "CREATE TABLE " + "Program"
                    + " (id INTEGER PRIMARY KEY, creationDate TEXT, programType INTEGER, status INTEGER, associatedZone INTEGER)";
            db.execSQL(ctable_Program);
        }

        private void createTable_ProgramDayDB(SQLiteDatabase db) {
            // Same six-block layout as LastProgramBlock, plus the day of week and the Program row
            // it belongs to.
            String CTable_ProgramDayDB = "CREATE TABLE " + "ProgramDayDB"
                    + " (id INTEGER PRIMARY KEY, block1Command INTEGER DEFAULT -1, block1Init INTEGER DEFAULT -1, block1Finish INTEGER DEFAULT -1, "
                    + "block2Command INTEGER DEFAULT -1, block2Init INTEGER DEFAULT -1, block2Finish INTEGER DEFAULT -1, "
                    + "block3Command INTEGER DEFAULT -1, block3Init INTEGER DEFAULT -1, block3Finish INTEGER DEFAULT -1, "
                    + "block4Command INTEGER DEFAULT -1, block4Init INTEGER DEFAULT -1, block4Finish INTEGER DEFAULT -1, "
                    + "block5Command INTEGER DEFAULT -1, block5Init INTEGER DEFAULT -1, block5Finish INTEGER DEFAULT -1, "
                    + "block6Command INTEGER DEFAULT -1, block6Init INTEGER DEFAULT -1, block6Finish INTEGER DEFAULT -1, "
                    + "dayOfWeek INTEGER, associatedProgram INTEGER)";
            db.execSQL(CTable_ProgramDayDB);
        }

        private void createTable_ProgramLoad(SQLiteDatabase db) {
            String CTable_ProgramLoad = "CREATE TABLE " + "ProgramLoad"
                    + " (id INTEGER PRIMARY KEY, creationDate TEXT, programType INTEGER, status INTEGER, associatedZoneLoad INTEGER)";
            db.execSQL(CTable_ProgramLoad);
        }

        private void createTable_ProgramLoadDayDB(SQLiteDatabase db) {
            // Mirror of ProgramDayDB whose parent link points to ProgramLoad through
            // associatedProgramLoad.
            String CTable_ProgramLoadDayDB = "CREATE TABLE " + "ProgramLoadDayDB"
                    + " (id INTEGER PRIMARY KEY, block1Command INTEGER DEFAULT -1, block1Init INTEGER DEFAULT -1, block1Finish INTEGER DEFAULT -1, "
                    + "block2Command INTEGER DEFAULT -1, block2Init INTEGER DEFAULT -1, block2Finish INTEGER DEFAULT -1, "
                    + "block3Command INTEGER DEFAULT -1, block3Init INTEGER DEFAULT -1, block3Finish INTEGER DEFAULT -1, "
                    + "block4Command INTEGER DEFAULT -1, block4Init INTEGER DEFAULT -1, block4Finish INTEGER DEFAULT -1, "
                    + "block5Command INTEGER DEFAULT -1, block5Init INTEGER DEFAULT -1, block5Finish INTEGER DEFAULT -1, "
                    + "block6Command INTEGER DEFAULT -1, block6Init INTEGER DEFAULT -1, block6Finish INTEGER DEFAULT -1, "
                    + "dayOfWeek INTEGER, associatedProgramLoad INTEGER)";
            db.execSQL(CTable_ProgramLoadDayDB);
        }

        private void createTable_Scene(SQLiteDatabase db) {
            String CTable_Scene = "CREATE TABLE " + "Scene"
                    + " (id INTEGER PRIMARY KEY, identifierGeneralScene INTEGER, name TEXT, sceneType INTEGER)";
            db.execSQL(CTable_Scene);
        }

        private void createTable_SceneItem(SQLiteDatabase db) {
            String CTable_SceneItem = "CREATE TABLE " + "SceneItem"
                    + " (id INTEGER PRIMARY KEY, moduleType INTEGER, value INTEGER, associatedScene INTEGER, associatedZone INTEGER)";
            db.execSQL(CTable_SceneItem);
        }

        private void createTable_SceneItemLoad(SQLiteDatabase db) {
            String CTable_SceneItemLoad = "CREATE TABLE " + "SceneItemLoad"
                    + " (id INTEGER PRIMARY KEY, moduleType INTEGER, value INTEGER, associatedScene INTEGER, associatedZone INTEGER)";
            db.execSQL(CTable_SceneItemLoad);
        }

        private void createTable_Zone(SQLiteDatabase db) {
            // identifier is separate from the id key; getZoneById matches on identifier. ZoneLoad
            // below has the same columns.
            String CTable_Zone = "CREATE TABLE " + "Zone"
                    + " (id INTEGER PRIMARY KEY, identifier INTEGER, creationDate TEXT, name TEXT)";
            db.execSQL(CTable_Zone);
        }

        private void createTable_ZoneLoad(SQLiteDatabase db) {
            String CTable_ZoneLoad = "CREATE TABLE " + "ZoneLoad"
                    + " (id INTEGER PRIMARY KEY, identifier INTEGER, creationDate TEXT, name TEXT)";
            db.execSQL(CTable_ZoneLoad);
        }
    }

    public long insert(String name) {
        this.insertStmt.bindString(1, name);
        return this.insertStmt.executeInsert();
    }

    /**
     * Empties every table but keeps the schema. All sixteen deletes run in one transaction, so if
     * any of them throws, setTransactionSuccessful is skipped and endTransaction rolls back every
     * delete, leaving all tables as they were; the exception is only printed, not passed on.
     */
    public void cleanDatabase() {
        db.beginTransaction();
        try {
            db.delete("Favorites", null, null);
            db.delete("FavoritesLoad", null, null);
            db.delete("General", null, null);
            db.delete("LastProgramBlock", null, null);
            db.delete("Module", null, null);
            db.delete("ModuleLoad", null, null);
            db.delete("Program", null, null);
            db.delete("ProgramDayDB", null, null);
            db.delete("ProgramLoad", null, null);
            db.delete("ProgramLoadDayDB", null, null);
            db.delete("Scene", null, null);
            db.delete("SceneItem", null, null);
            db.delete("SceneItemLoad", null, null);
            db.delete("Zone", null, null);
            db.delete("ZoneLoad", null, null);
            db.delete("Emitters", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The id is bound as a query argument, not concatenated. Returns the number of rows removed: 1
     * when the row existed, 0 when it did not.
     */
    public long deleteSceneItem(long idSceneItem) {
        String[] args = new String[]{String.valueOf(idSceneItem)};
        return db.delete("SceneItem", "id=?", args);
    }

    public long deleteSceneItemLoad(long idSceneItemLoad) {
        String[] args = new String[]{String.valueOf(idSceneItemLoad)};
        return db.delete("SceneItemLoad", "id=?", args);
    }

    /**
     * Removes every row of the named table and returns how many were deleted; the table itself
     * stays.
     */
    public long deleteTable(String tableName) {
        return db.delete(tableName, null, null);
    }


    /**
     * Reads mainUrl from the first General row the query returns, with no ordering. Gives an empty
     * string when the table has no rows or the query throws, and whatever the column holds, null
     * included, when a row exists. The finally block closes the cursor after the return value has
     * already been read.
     */
    public String getNexhoNTIpAddress() {

        String[] projection = new String[]{
                "mainUrl"
        };
        Cursor cursorNTDatasActive = null;
        try {
            cursorNTDatasActive = db.query("General", projection, null, null, null, null, null);
            if (!cursorNTDatasActive.moveToFirst()) {
                return "";
            }

            return cursorNTDatasActive.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (null != cursorNTDatasActive) {
                if (!cursorNTDatasActive.isClosed()) {
                    cursorNTDatasActive.close();
                }
            }

        }
    }

    /**
     * Maps the first General row into a General object, or returns null when the table is empty or
     * any read throws. Ordering by column 1 sorts on the first selected column, which is id in the
     * table's column order, so with several rows the lowest id wins.
     */
    public General getGeneral() {

        Cursor cursor = null;
        try {
            cursor = db.query("General", null, null, null, null, null, "1 ASC");
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    General general = new General();
                    // Each column is looked up by name, so column order does not matter; a missing
                    // column gives index -1, the getter throws, and the catch turns that into a
                    // null result.
                    general.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    general.setInstalationDate(cursor.getString(cursor.getColumnIndex("instalationDate")));
                    general.setInstalationIdA(cursor.getInt(cursor.getColumnIndex("instalationIdA")));
                    general.setInstalationIdB(cursor.getInt(cursor.getColumnIndex("instalationIdB")));
                    general.setInstalationIdU(cursor.getInt(cursor.getColumnIndex("instalationIdU")));
                    general.setInstalationPassword(cursor.getString(cursor.getColumnIndex("instalationPassword")));
                    general.setMainPort(cursor.getInt(cursor.getColumnIndex("mainPort")));
                    general.setMainUrl(cursor.getString(cursor.getColumnIndex("mainUrl")));
                    general.setNodeServerToUse(cursor.getInt(cursor.getColumnIndex("nodeServerToUse")));
                    general.setMainGateway(cursor.getString(cursor.getColumnIndex("mainGateway")));
                    general.setMainMask(cursor.getString(cursor.getColumnIndex("mainMask")));
                    general.setProgramsCargasSyncId(cursor.getInt(cursor.getColumnIndex("programsCargasSyncId")));
                    general.setProgramsClimaSyncId(cursor.getInt(cursor.getColumnIndex("programsClimaSyncId")));
                    general.setProgramsLucesSyncId(cursor.getInt(cursor.getColumnIndex("programsLucesSyncId")));
                    general.setProgramsPersianasSyncId(cursor.getInt(cursor.getColumnIndex("programsPersianasSyncId")));
                    general.setPushNotificationsActive(cursor.getInt(cursor.getColumnIndex("pushNotificationsActive")));
                    general.setRequestPasswdInConfiguration(cursor.getInt(cursor.getColumnIndex("requestPasswdInConfiguration")));
                    general.setRequestPasswdInModuleConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInModuleConf")));
                    general.setRequestPasswdInSceneConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInSceneConf")));
                    general.setRequestPasswdInSecurityActivation(cursor.getInt(cursor.getColumnIndex("requestPasswdInSecurityActivation")));
                    general.setRequestPasswdInSensorConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInSensorConf")));
                    general.setSmsNotificationsActive(cursor.getInt(cursor.getColumnIndex("smsNotificationsActive")));
                    general.setSynchronizationId(cursor.getInt(cursor.getColumnIndex("synchronizationId")));
                    return general;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getGeneral()", e);
        } finally {
            if (null != cursor) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }


    /**
     * Combines mainUrl and mainPort from the first General row into a socket address. No row, a
     * null host, or a port outside 0 to 65535 (for example 70000, which makes the constructor
     * throw) all end in null. A host name passed this way is resolved when the address is built,
     * so this call can wait on a name lookup.
     */
    public InetSocketAddress getNexhoNTlocalAddress() {

        String[] projection = new String[]{
                "mainUrl", "mainPort"
        };
        Cursor cursorNTDatasActive = null;
        try {
            cursorNTDatasActive = db.query("General", projection, null, null, null, null, null);
            if (!cursorNTDatasActive.moveToFirst()) {
                return null;
            }

            String mainUrl = cursorNTDatasActive.getString(0);
            int mainPort = cursorNTDatasActive.getInt(1);

            // Returning from inside try still runs the finally block, so the cursor is closed
            // before the caller gets the address.
            return new InetSocketAddress(mainUrl, mainPort);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursorNTDatasActive) {
                if (!cursorNTDatasActive.isClosed()) {
                    cursorNTDatasActive.close();
                }
            }
        }
        return null;
    }

    /**
     * Counts Module or ModuleLoad rows whose moduleType and associatedZone both match. For
     * example, moduleType Constants.CARGAS_CODE with zone 3 counts ModuleLoad rows having that
     * type and associatedZone 3, since the type filter still applies in the load table. Returns 0
     * if the query yields no cursor and -1 if it throws, so callers can tell a failure from an
     * empty zone.
     */
    public int getNumberOfModules(int moduleType, int associatedZone){
        String tableName;
        Cursor cursor = null;
        // Module type 200 is kept in the load tables
        if (moduleType == Constants.CARGAS_CODE) {
            tableName = "ModuleLoad";
        } else {
            tableName = "Module";
        }

        int count = -1;
        try {
            String[] projection = new String[]{
                    "id"
            };
            String[] queryArgs = new String[]{String.valueOf(moduleType), String.valueOf(associatedZone)};
            String querySelection = "moduleType=? AND associatedZone=?";
            cursor = db.query(tableName, projection, querySelection, queryArgs, null, null, null);
            if (null == cursor) {
                return 0;
            }
            // Only the id column is projected because getCount alone gives the result; no row
            // values are read.
            count = cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    public Zone getZoneById(int moduleType, int zoneIdentifier){
        String tableName;
        // The table is chosen by moduleType, while the row is matched by zoneIdentifier against the
        // identifier column, not id. The returned Zone carries that identifier and the name of the
        // first match.
        if(moduleType == Constants.CARGAS_CODE){
            tableName = "ZoneLoad";
        }else{
            tableName = "Zone";
        }
        Cursor mCursor = null;

        try {
            String[] projection = new String[]{
                    "name"
            };

            // The identifier is concatenated into the selection; as an int it can only add digits
            // and a sign to the SQL text.
            mCursor = db.query(tableName, projection, "identifier = "+ zoneIdentifier, null,null ,null,null);
            String name = "";
            if(null == mCursor){
                return null;
            }else{
                if(mCursor.moveToFirst()){
                    name = mCursor.getString(0);
                    // A row whose name column is NULL still gives a Zone, with a null name.
                    return new Zone(zoneIdentifier,name);
                }else{
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if(null!=mCursor) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
        }
    }

    /**
     * The statement has no WHERE clause, so every General row is set to serverNumber, not just the
     * first row the getters read.
     */
    public void updateNodeServerToUse(int serverNumber){
        String sql = "UPDATE " + "General" + " SET nodeServerToUse = " + serverNumber;
        db.execSQL(sql);
    }
    public void updateSynchronism(int deltaSync){
        // Adds deltaSync to the stored value in SQL, so no read is needed first: 5 with a delta of
        // 2 becomes 7, and a negative delta counts down. Every General row is changed, and a NULL
        // synchronizationId stays NULL because adding to NULL yields NULL.
        String sql = "UPDATE " + "General" + " SET synchronizationId = synchronizationId + " + deltaSync;

        db.execSQL(sql);
    }

    /**
     * Closes only the connection in the db field; the query, delete and update methods of this
     * object need that connection open, so they are not to be called after this.
     */
    public void close() {
        if (this.db.isOpen()) {
            this.db.close();
        }
    }

    /**
     * Returns the file name passed to the open helper, not a full path.
     */
    public String getDBName(){
        return DATABASE_NAME;
    }
}
