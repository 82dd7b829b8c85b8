/*
 * Collects app-wide constants: integer message codes, server reply strings and enums, database
 * table names, module type and heating unit codes, a remote port, timeouts, retry counts and
 * build-time feature flags. Alongside them, getIntegerList reads one integer column from every row
 * of a database cursor into a list. ScheduleBlock reads the module type codes, the heating unit
 * codes and LOAD_ON from here to decide how an instruction is shown.
 */
package com.tallelix.aeroflow.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Constants {
    public static final int APP_VERSION = 1;

    public static final String DEFAULT_PASS = "CHANGE_ME";
    public static final int MAX_FAV = 5;
    /**
     * Matches the six names in blockName, so the two must change together.
     */
    public static final int NUM_OF_BLOCKS = 6;
    /**
     * ScheduleBlock shows a load or camera instruction as ON only when it equals this value.
     */
    public static final int LOAD_ON = 1;
    public static final int LOAD_OFF = 2;
    /**
     * Shares 44 with TRY_WITH_ALTERNATE, so a comparison against either constant matches both.
     */
    public static final int MAX_INSTALL_CHECKS = 44;
    public static final int TRY_WITH_ALTERNATE = 44;
    public static final int TIMESET_IDUWRONG = 43;
    public static final int TOGGLENTALERTSTATE = 42;
    public static final int TOGGLECAMALERTSTATEOTHERS = 41;
    public static final int TOGGLECAMALERTSTATE = 40;
    public static final int TIMESET_WRONG = 38;
    public static final int TIMESET_ERROR = 39;
    public static final int TIMESET_OK = 37;
    public static final int NOTIFY_REJECTED = 36;
    public static final int CAMERA_DISCOVERY_FINISHED = 35;
    public static final int RESTORE_FACTORY = 34;
    public static final int SOCKET_BIND_ERROR = 32;
    public static final int SHOW_LIST = 31;
    public static final int SHOW_NEW_INSTALLATION_DIALOG = 30;
    public static final int CONNECTION_OK = 29;
    public static final int OPPN_OK = 28;
    public static final int PASS_OK = 27;
    /**
     * OK_RESP, ER_RESP, OPERATION_OK and OPER are spelled the same as the ServerRespCode constants
     * OK, ER, OPOK and OPER.
     */
    public static final String OK_RESP = "OK";
    public static final String ER_RESP = "ER";
    public static final int UPDATE_PROGRESS_BAR = 26;
    public static final int FETCH_EXTERNAL_IP = 25;
    public static final int CHECK_SYNC_OR_RECV_DATA = 24;
    public static final int CHECK_SYNC_OR_SEND_DATA = 23;
    public static final int FINISH = 22;
    public static final int APP_ERROR = 21;
    public static final int START_QUERY = 20;
    public static final int SHOW_AGAIN_SEC = 19;
    public static final int ASK_NEW_SEC_PASS1 = 17;
    public static final int ASK_NEW_SEC_PASS2 = 18;
    public static final int UPDATE_LIST = 16;
    public static final int START_SYNC = 15;
    public static final int FIRMW_INFO = 14;
    public static final int UPDATE = 13;
    public static final int CHECK_SYNC = 12;
    public static final int ASK_NEW_PASS1 = 10;
    public static final int ASK_NEW_PASS2 = 11;
    public static final int SHOW_AGAIN = 9;
    public static final int DEACTIVATE = 8;
    public static final int ACTIVATE = 7;
    public static final int UPDATED_PROG = 6;
    public static final int DELETED_PROG = 5;
    public static final int UPDATE_MOD_TEMP = 4;
    public static final int UPDATE_ROOM_TEMP = 3;
    public static final int IMP_CONNECT = 2;
    public static final int QUERY_ERROR = 1;
    public static final int SHOW_ALERTBOX = 0;

    /**
     * These codes continue the numbering above, starting from 45.
     */
    public static final int ALEXA_LOGINOK = 45;
    public static final int ALEXA_LOGOUTOK = 46;
    public static final int PROGRAMS_SYNC_OK = 47;
    public static final int PROGRAMS_SYNC_UPDATED = 48;
    public static final int PROGRAMS_SYNC_ERROR = 49;
    public static final int PROGRAMS_SYNC_CANCELLED = 50;
    public static final int NT_RESET = 51;

    public static final String INSTRUCTION_TAG = "Instruction";
    public static final String MODULE_TYPE_TAG = "ModuleType";

    public static final String ZONES_TAG = "zones";
    /**
     * Index i holds the name for block i, for i from 0 to NUM_OF_BLOCKS - 1.
     */
    public static final String[] blockName = {"bloque0", "bloque1", "bloque2", "bloque3", "bloque4", "bloque5"};
    public static final String SHARED_PREF_GENERAL = "ShPrefIDs";

    public static final String TABLE_ZONE = "Zone";
    public static final String TABLE_ZONELOAD = "ZoneLoad";
    public static final String TABLE_FAVORITES = "Favorites";
    public static final String TABLE_MODULE = "Module";
    public static final String TABLE_MODULELOAD = "ModuleLoad";
    public static final String TABLE_FAVORITESLOAD = "FavoritesLoad";
    public static final String TABLE_PROGRAM = "Program";
    public static final String TABLE_PROGRAMLOAD = "ProgramLoad";
    public static final String TABLE_LASTPROGRAMBLOCK = "LastProgramBlock";
    public static final String TABLE_SCENE = "Scene";
    public static final String TABLE_SCENEITEM = "SceneItem";
    public static final String TABLE_SCENEITEMLOAD = "SceneItemLoad";
    public static final String TABLE_GENERAL = "General";
    public static final String TABLE_EMITTERS = "Emitters";
    public static final String TABLE_SECURITYMODULE = "SecurityModule";
    public static final String TABLE_CAMERA = "Camera";
    public static final String TABLE_REJECTED_CAMERA = "RejectedCamera";
    public static final String TABLE_CAMERA_EMAIL = "CameraEmail";
    public static final String TABLE_CAMERA_PROGRAM = "CameraProgram";
    public static final String TABLE_CAMERA_PROGRAMDAY = "CameraProgramDay";
    public static final String TABLE_PROGRAMDAY = "ProgramDayDB";
    public static final String TABLE_NOTIFDB = "NotifDB";
    public static final String TABLE_PROGRAMLOADDAY = "ProgramLoadDayDB";

    public static final int ESCENAS_CODE = 203;
    public static final int HEATING_NOT_DEFINED = -1;
    public static final int HEATING_UNITS_CODE = 224;
    public static final String HEATING_UNITS_TAG = "heating_units";
    /**
     * ScheduleBlock treats only the two Fahrenheit codes as Fahrenheit. The Celsius codes and any
     * other value, HEATING_NOT_DEFINED included, get its Celsius display.
     */
    public static final int HEATING_CL_FAHRENHEIT = 36;
    public static final int HEATING_CL_CELSIUS = 39;
    public static final int HEATING_XP_FAHRENHEIT = 136;
    public static final int HEATING_XP_CELSIUS = 139;
    public static final String TAG_CURRENT_HEATING_MAX_POWER = "heating_current_power";
    /**
     * Module type codes compared against ScheduleBlock.moduleType; climate, loads and camera each
     * have their own display rule there, and every other code uses the percentage table.
     */
    public static final int CLIMATIZACION_CODE = 199;
    public static final int CARGAS_CODE = 200;
    public static final int CAMERA_CODE = 232;
    public static final int SECURITY_CODE = 2111;
    public static final int BASEUC_CODE = 210;
    public static final int ILUMINACION_CODE = 201;
    public static final int PERSIANAS_CODE = 202;
    public static final int INUNDACION_CODE = 212;
    public static final int INCENDIO_CODE = 213;
    public static final int GAS_CODE = 214;
    public static final int MANDO_CODE = 215;
    public static final int PRESENCIA_CODE = 211;
    public static final int GENERIC1 = 225;
    public static final int GENERIC2 = 226;
    public static final int GENERIC3 = 227;
    public static final int GENERIC4 = 228;
    public static final int GENERIC5 = 229;
    public static final int GENERIC6 = 230;
    public static final int CONNECTION_RESTORED = 231;
    public static final int GENERAL = 0;

    // Variables de configuración del sistema
    public static final boolean DEBUG_LOGGING = false;
    /**
     * These flags, like the other static final primitives and strings here, are compile-time
     * constants, so their values are copied into every class that reads them and those classes
     * must be rebuilt after a change.
     */
    public static final boolean SIMULAR_ACTUALIZACION_APP  = false;
    public static final boolean FORZAR_INSTALACION  = false;
    public static final boolean FORZAR_SINCRO_PROGRAMACIONES  = false;
    public static final boolean UTILIZAR_PORTFORWARD  = false;

    public static final int UNKNOWN_VALUE = -1;

    public static final int FIRST_MULTIPLE_CLICK_MILLIS = 500;
    public static final int MULTIPLE_CLICK_MILLIS = 50;

    public static final String OPERATION_OK = "OPOK";
    public static final String OPER = "OPER";

    /**
     * Not final, so it can be reassigned at runtime and every reader sees the new value.
     */
    public static String SENDER_ID = "sender@mail.example";
    public static final int REMOTE_PORT = 6653;
    public static final int TIMEOUT_OPS = 5000;
    public static final int TIMEOUT_5 = 5000;
    public static final int TIMEOUT_45 = 45000;
    public static final int OPS_RETRIES = 3;
    public static final int RETRIES = 5;

    public static final int TIMEOUT_DATAandWAIT = 500;
    public static final int TIMEOUT_DATAandWAIT_INI = 2000;
    public static final int TIMEOUT_RFandWAIT = 200;

    public static final int ASSOC_DEFAULT_VALUE = 0xFD;

    public static enum MessageType {QUERY, ORDER, RESP}

    // Tipos de respuesta posibles del servidor
    public static enum ServerRespCode {OK, OK_PARAM, OPOK, OPOK_PARAM, OPPNOK, ER, OPER, CONN_ERR, APP_ERROR, SHOW_ALERTBOX}

    public static final int EDIT_ZONE = 1;

    /**
     * Returns null, not an empty list, when the cursor has no rows, so callers must check for
     * null. The cursor is moved from its first row to past its last row and is not closed, which
     * leaves closing to the caller.
     */
    public static List<Integer> getIntegerList(Cursor cursor, int columnIndex, boolean unique) {
        List<Integer> out = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // Reads the same columnIndex on every row, so that column must exist in the
                // cursor.
                int val = cursor.getInt(columnIndex);
                // With unique set, a value is kept only at its first occurrence and order is
                // preserved: column values 3, 1, 3 give [3, 1], or [3, 1, 3] without it. The
                // contains check scans the whole list for each row.
                if (unique) {
                    if (!out.contains(val)) {
                        out.add(val);
                    }
                } else {
                    out.add(val);
                }
            } while (cursor.moveToNext());
        } else {
            return null;
        }
        return out;
    }


    public static enum PROGRAM_STATUS {NOT_PROGRAMMED, ACTIVE, INACTIVE}
}
