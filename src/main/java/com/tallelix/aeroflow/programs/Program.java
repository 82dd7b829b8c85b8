/*
 * Holds one stored program row (id, module type, status, zone) and the static logic that reads
 * programs from the local SQLite database and resynchronizes heating programs with the remote
 * unit. checkSync stores the activity, handler and zone list in static fields, prepares two dialog
 * builders and starts a background task with action 0. That task asks the unit for its program
 * sync id and compares it with the one kept in the General table. If they differ, the user is
 * asked to resynchronize; accepting starts action 1, which rebuilds the Program and ProgramDayDB
 * rows zone by zone and then stores the new sync id. The caller learns the outcome only through
 * handler messages.
 */
package com.tallelix.aeroflow.programs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.tallelix.aeroflow.NexhoApplication;
import com.tallelix.aeroflow.R;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("squid:S1066")
public class Program implements Serializable {

    /**
     * Row id in the Program table; ProgramDay rows point back to it through their
     * associatedProgram column.
     */
    public int id;
    /**
     * getPrograms fills this from its programType filter argument, not from a column it reads.
     */
    public int moduleType;
    public int status;
    public int associatedZone;
    /**
     * Set only by the five-argument constructor; getPrograms leaves it null.
     */
    public ProgramDay programDay;

    /**
     * heatingSync writes INACTIVE or ACTIVE from the unit's status reply, then overwrites it with
     * NOT_PROGRAMMED when no day of the zone produced a valid block.
     */
    public static final int NOT_PROGRAMMED = 0;
    public static final int INACTIVE = 1;
    public static final int ACTIVE = 2;
    @SuppressWarnings("unused")
    public static final int RISED = 3;

    /**
     * Sync id last received from the unit in action 0; check() compares against it and heatingSync
     * writes it to General. It is static so that the action 1 task, a separate instance, sees the
     * value action 0 stored.
     */
    private static int mServerProgSyncID;
    private static final long serialVersionUID = 4L;
    /**
     * This field and the ones below are shared by checkSync and every asyncTask run, and each
     * checkSync call overwrites them, so only the latest caller receives dialogs and handler
     * messages.
     */
    private static Handler mHandler =  null;
    private static Context mContext = null;
    private static List<Zone> mZoneList = null;
    /**
     * mAlertBox is reused for every error, with its title and message replaced before each show;
     * mSyncDialog asks whether to resynchronize.
     */
    private static AlertDialog.Builder mAlertBox, mSyncDialog;
    private static NexhoApplication mApplication;
    private static final String LOG_TAG = "Program";


    public Program(int id, int moduleType, int status, int associatedZone) {
        this.id = id;
        this.moduleType = moduleType;
        this.status = status;
        this.associatedZone = associatedZone;
    }

    public Program(int id, int moduleType, int status, int associatedZone, ProgramDay day) {
        this.id = id;
        this.moduleType = moduleType;
        this.status = status;
        this.associatedZone = associatedZone;
        this.programDay = day;
    }

    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return this.id;
    }
    public void setModuleType(int type) { this.moduleType = type; }
    public int getModuleType() { return this.moduleType; }
    public void setAssociatedZone(int associatedZone) {
        this.associatedZone = associatedZone;
    }
    public int getAssociatedZone() {
        return this.associatedZone;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public int getStatus() {
        return this.status;
    }



    /**
     * Returns every Program row whose programType equals moduleType, ordered by the first
     * projected column (id), because SQLite reads an integer ORDER BY term as a column position.
     * An empty list means no rows; null means the query or a read threw, so callers must handle
     * both. Each Program gets moduleType from the argument and has no ProgramDay attached.
     */
    public static List<Program> getPrograms(SQLiteDatabase db, int moduleType) {
        Cursor cursor = null;
        List<Program> allPrograms = new ArrayList<>();
        String [] projection = {"id", "status", "associatedZone"};
        String selection = "programType=" + moduleType;
        try {
            cursor = db.query("Program", projection, selection, null, null, null, "1 ASC");
            if(cursor == null || !cursor.moveToFirst()) return allPrograms;
            do {
                allPrograms.add(new Program(cursor.getInt(0), moduleType, cursor.getInt(1), cursor.getInt(2)));
            } while(cursor.moveToNext());
        } catch(Exception e) {
            Log.e(LOG_TAG, "Excepcion en getPrograms(): "+e.getMessage());
            return null;
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return allPrograms;
    }

    /**
     * NOT_PROGRAMMED, RISED and any unknown value all map to the NOT_PROGRAMMED enum constant.
     */
    public static Constants.PROGRAM_STATUS getProgramStatus(int status) {

        switch(status) {
            case INACTIVE:
                return Constants.PROGRAM_STATUS.INACTIVE;
            case ACTIVE:
                return Constants.PROGRAM_STATUS.ACTIVE;
            default:
                return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
        }
    }

    /**
     * Returns true when at least one ProgramDayDB row for this program and day has block 1
     * starting at minute 0 and ending at 1440 or 0, together with a block 2 command other than -1.
     * Example: init 0, finish 1440, block2Command 180 gives true; the same row with block2Command
     * -1 gives false. Any query failure reports false.
     */
    public static boolean isTimetableAssociation(SQLiteDatabase db, int programID, int day) {

        Cursor cursor = null;
        String [] projection = {"id"};
        String selection = "associatedProgram=? AND dayOfWeek=?"+
                " AND (block1Init=0 AND (block1Finish=1440 OR block1Finish=0) AND block2Command != -1)";
        String [] selectionArgs = {String.valueOf(programID), String.valueOf(day)};

        try {
            cursor = db.query("ProgramDayDB", projection, selection, selectionArgs, null, null, null);
            // Reaching past this check means a matching row exists; the result is fixed before
            // finally closes the cursor.
            if(cursor == null || !cursor.moveToFirst()) return false;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return true;

    }

    /**
     * Called from the worker thread, but dialogs must be shown on the UI thread, so the show is
     * posted to the Activity; mContext must therefore be an Activity. The builder's title and
     * message are read when the Runnable runs, not when it is posted.
     */
    private static void showAlertBox() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertBox.show();
            }
        });
    }

    /**
     * Does nothing for a null context or a null or empty zone list, and in that case no handler
     * message is ever sent. Otherwise the context must be an Activity, because it is cast. When
     * the check or the sync ends, the handler receives a PROGRAMS_SYNC_* code.
     */
    public static void checkSync(Context activityContext, Handler handler, List<Zone> zones) {

        if(activityContext == null || zones == null || zones.isEmpty()) {
            return;
        }

        // The static fields must be set before the task starts, because doInBackground and the
        // dialog callbacks read them.
        mContext = activityContext;
        mApplication = (NexhoApplication) ((Activity) activityContext).getApplication();
        mZoneList = zones;
        mHandler = handler;

        mAlertBox = new AlertDialog.Builder(activityContext, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) { }
        });
        mSyncDialog = new AlertDialog.Builder(activityContext, R.style.MyDialogTheme);
        mSyncDialog.setTitle(R.string.resynchronization_title);
        mSyncDialog.setMessage(R.string.resynchronization_programs_msg);
        // Yes starts a new task with action 1, the full resync; an AsyncTask instance cannot be
        // executed twice, so a fresh one is created.
        mSyncDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                new asyncTask().execute(1);
            }
        });
        // No is the only way the caller learns the sync was declined, since action 0 posted no
        // result when it showed this dialog.
        mSyncDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                mHandler.sendEmptyMessage(Constants.PROGRAMS_SYNC_CANCELLED);
            }
        });

        new asyncTask().execute(0);
    }


    // 0: in sync, 1: out of sync, 2: error reading the local sync id
    private static int check(){

        // Reads the stored sync id from the first General row. A missing row or a negative id
        // counts as out of sync, so a sync will be offered. A null cursor or any read error ends
        // in the catch and yields 2.
        Cursor cursor = null;
        try{
            String [] projection = {"programsClimaSyncId"};
            cursor = mApplication.getDb().query("General", projection, null, null, null, null, null);
            if(!cursor.moveToFirst()){
                return 1;
            }
            else{
                int programsClimaSyncId = cursor.getInt(0);
                if(programsClimaSyncId<0)
                    return 1;
                if(programsClimaSyncId == mServerProgSyncID)
                    return 0;
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Background worker whose Integer parameter selects the action: 0 checks the sync state, 1
     * runs heatingSync, and any other value yields PROGRAMS_SYNC_ERROR. Progress values 0, 1 and 2
     * drive the dialog in onProgressUpdate. A non-null result is forwarded to the handler.
     */
    @SuppressLint("StaticFieldLeak")
    private static class asyncTask extends AsyncTask<Integer, Integer, Integer> {

        private int mAction;
        /**
         * Per instance, so the action 0 run and the action 1 run each create and dismiss their own
         * dialog.
         */
        private ProgressDialog mProgressBar = null;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread for each publishProgress call: 0 opens a plain checking dialog, 1
         * opens a horizontal bar whose maximum is the zone count, and 2 advances that bar by one
         * zone. Case 2 relies on case 1 having created the dialog in this same instance.
         */
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 0:
                    mProgressBar = new ProgressDialog(mContext, R.style.MyDialogTheme);
                    mProgressBar.setMessage(mContext.getString(R.string.checking_sync));
                    mProgressBar.setCancelable(false);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.show();
                    break;
                case 1:
                    mProgressBar = new ProgressDialog(mContext, R.style.MyDialogTheme);
                    mProgressBar.setMessage(mContext.getString(R.string.synchronizing));
                    mProgressBar.setCancelable(false);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressBar.setProgress(0);
                    mProgressBar.setMax(mZoneList.size());
                    // Context.getDrawable is used on newer releases; older ones go through
                    // Resources.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mProgressBar.setProgressDrawable(mContext.getDrawable(R.drawable.customprogressbar));
                    } else {
                        mProgressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.customprogressbar));
                    }
                    mProgressBar.show();
                    break;
                case 2:
                        mProgressBar.incrementProgressBy(1);
                    break;
            }
        }

        /**
         * Runs off the UI thread; each user-facing error is first shown through showAlertBox and
         * then reported as PROGRAMS_SYNC_ERROR.
         */
        protected Integer doInBackground(Integer... params) {

            Integer returnValue = Constants.PROGRAMS_SYNC_ERROR;
            int action = params[0];
            mAction = action;

            switch (action) {
                case 0:
                    publishProgress(0);
                    String resp = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 3, 5000);
                    // A null reply is treated as no connection.
                    if (resp == null) {
                        mAlertBox.setTitle(R.string.impossible_conn);
                        mAlertBox.setMessage(R.string.check_conn);
                        showAlertBox();
                        return Constants.PROGRAMS_SYNC_ERROR;
                    }

                    // The server sync id is the fourth comma-separated field. A shorter reply or a
                    // non-numeric value throws inside the try below and is reported as a command
                    // error.
                    String[] args = resp.split(",");
                    switch(DirectMessage.getRespCode(resp)) {

                        case OK_PARAM:
                            try {
                                mServerProgSyncID = Integer.parseInt(args[3]);
                                switch (check()) {
                                    case 0:
                                        return Constants.PROGRAMS_SYNC_OK;
                                    case 1:
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSyncDialog.show();
                                            }
                                        });
                                        // Returning null keeps onPostExecute from messaging the
                                        // handler; the caller hears nothing until the user answers
                                        // mSyncDialog.
                                        return null;
                                    case 2:
                                        return Constants.PROGRAMS_SYNC_ERROR;
                                }
                            } catch (Exception e) {
                                mAlertBox.setTitle(R.string.command_error_title);
                                mAlertBox.setMessage(R.string.command_error_msg);
                                showAlertBox();
                                return Constants.PROGRAMS_SYNC_ERROR;
                            }
                            break;
                        default:
                            mAlertBox.setTitle(R.string.command_error_title);
                            mAlertBox.setMessage(R.string.command_error_msg);
                            showAlertBox();
                            return Constants.PROGRAMS_SYNC_ERROR;
                    }
                    break;
                case 1:
                    publishProgress(1);
                    returnValue = heatingSync();
                    break;
                default:
                    returnValue = Constants.PROGRAMS_SYNC_ERROR;
                    break;
            }

            return returnValue;
        }

        /**
         * Closes this instance's progress dialog, ignoring failures if the window is already gone,
         * then forwards a non-null result code to the handler.
         */
        protected void onPostExecute(Integer result) {
            try {
                if(mProgressBar != null)
                    mProgressBar.dismiss();
            } catch(Exception e) {
                // the dialog may already be gone
            }
            if(result != null) {
                mHandler.sendEmptyMessage(result);
            }

            super.onPostExecute(result);
        }


        /**
         * Rebuilds the local heating programs one zone at a time, advancing the progress bar once
         * per zone. For each zone it deletes the stored program, asks the unit for the zone
         * status, inserts a new Program row and requests the seven day timetables, inserting one
         * ProgramDayDB row for each day with at least one block. No connection, unexpected
         * response codes, unparseable timetable numbers and zones without modules abort with
         * PROGRAMS_SYNC_ERROR. An ER reply only flags the zone and moves on, and
         * PROGRAMS_SYNC_UPDATED is returned even after ER replies.
         */
        private Integer heatingSync() {
            
            // Stays true only if no zone got an ER reply. It alone decides whether the new sync id
            // is saved, so a partly failed sync is offered again at the next check.
            boolean allOK = true;
            for(Zone zone : mZoneList) {
                int code = zone.getCode();
                int numMod = mApplication.getDbHelper().getNumberOfModules(Constants.CLIMATIZACION_CODE, code);
                // A non-positive module count aborts the whole sync without showing an alert.
                if(numMod <= 0) {
                    Log.e(LOG_TAG, "Error en getNumberOfModules(). numMod = " + numMod);
                    return Constants.PROGRAMS_SYNC_ERROR;
                }

                publishProgress(2);
                // Old rows are removed before anything is fetched, so a zone that later hits ER or
                // an abort is left without a stored program.
                if(!deleteHeatingProgram(code)) {
                    Log.e(LOG_TAG, "Error en deleteData()");

                    mAlertBox.setTitle(R.string.op_err);
                    mAlertBox.setMessage(R.string.op_err);
                    showAlertBox();
                    return Constants.PROGRAMS_SYNC_ERROR;
                }

                ContentValues values = new ContentValues();
                values.put("programType", Constants.CLIMATIZACION_CODE);
                String tempTimeout = "R#" + code + "#1#0#0*?F/";
                String resp = mApplication.getConnection().sendDataAndRcvResp(tempTimeout, 5, 5000);
                if(resp == null) {
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    showAlertBox();
                    return Constants.PROGRAMS_SYNC_ERROR;
                }
                String[] args;

                 switch(DirectMessage.getRespCode(resp)) {

                     case OK_PARAM:
                         args = resp.split(",");
                         // The ninth field of the status reply decides the status: above 11 is
                         // stored as INACTIVE, 11 or below as ACTIVE.
                         int tempTimeoutAux = Integer.parseInt(args[8]);
                         if (tempTimeoutAux > 11)
                             values.put("status", INACTIVE);
                         else {
                             values.put("status", ACTIVE);
                         }

                         break;
                    case ER:
                        mAlertBox.setMessage(String.format(mContext.getResources().getString(R.string.error_sync_programs),
                                                        zone.getName(), mContext.getString(R.string.temp)));
                        showAlertBox();
                        allOK = false;
                        // Skips this zone's Program insert and timetable requests, so the zone
                        // stays without a stored program.
                        continue;
                }

                boolean noBlocks = true;
                values.put("associatedZone", code);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure; the day rows use
                // this value to link to the program.
                int programId = (int) mApplication.getDb().insert("Program", null, values);
                // The day number 0 to 6 is appended to this request, followed by a closing slash.
                String timetableRequest = "R#" + code + "#1#0#0*?P";
                boolean error = false;
                for (int day = 0; day < 7; day++) {

                    // After an ER on one day, the remaining days are skipped; rows already
                    // inserted for earlier days stay.
                    if (!error) {
                        String timeTable = mApplication.getConnection().sendDataAndRcvResp(timetableRequest + day + "/", 5, 5000);
                        if (timeTable == null) {
                            mAlertBox.setTitle(R.string.impossible_conn);
                            mAlertBox.setMessage(R.string.check_conn);
                            showAlertBox();
                            return Constants.PROGRAMS_SYNC_ERROR;
                        }

                        switch(DirectMessage.getRespCode(timeTable)) {

                            case OK_PARAM:
                                ContentValues values2 = new ContentValues();
                                try {
                                    // The first three characters are dropped before splitting.
                                    // Block n, counting from 0, then occupies fields 5n+2 to 5n+6:
                                    // command, start hour, start minute, end hour, end minute.
                                    args = timeTable.substring(3).split(",");
                                    int count = 0;
                                    while (count < Constants.NUM_OF_BLOCKS) {
                                        int auxTemp = Integer.parseInt(args[(count * 5) + 2]);
                                        int auxHour = Integer.parseInt(args[(count * 5) + 3]);
                                        // The first block whose command exceeds 240 or whose start
                                        // hour exceeds 23 ends the day, so only the leading valid
                                        // blocks are kept. Times become minutes since midnight,
                                        // and an end of 0 is stored as 1440. Example: fields
                                        // 210,8,30,0,0 give command 210, Init 8*60+30 = 510,
                                        // Finish 1440.
                                        if (auxTemp <= 240 && auxHour <= 23) {
                                            values2.put("block" + (count + 1) + "Command", auxTemp);
                                            auxHour = Integer.parseInt(args[(count * 5) + 3]) * 60 +
                                                    Integer.parseInt(args[(count * 5) + 4]);
                                            values2.put("block" + (count + 1) + "Init", auxHour);
                                            auxHour = Integer.parseInt(args[(count * 5) + 5]) * 60 +
                                                    Integer.parseInt(args[(count * 5) + 6]);
                                            if(auxHour == 0) {
                                                auxHour = 1440;
                                            }
                                            values2.put("block" + (count + 1) + "Finish", auxHour);
                                        } else {
                                            break;
                                        }

                                        count++;
                                        noBlocks = false;
                                    }

                                    // A day with no valid block gets no ProgramDayDB row at all.
                                    if(count != 0) {
                                        values2.put("associatedProgram", programId);
                                        values2.put("dayOfWeek", day);
                                        mApplication.getDb().insert("ProgramDayDB", null, values2);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    mAlertBox.setTitle(R.string.command_error_title);
                                    mAlertBox.setMessage(R.string.command_error_msg);
                                    showAlertBox();
                                    return Constants.PROGRAMS_SYNC_ERROR;
                                }
                                break;
                            case ER:
                                mAlertBox.setMessage(String.format(mContext.getResources().getString(R.string.error_sync_programs),
                                                                    zone.getName(), mContext.getString(R.string.temp)));
                                showAlertBox();
                                error = true;
                                allOK = false;
                                break;
                            default:
                                mAlertBox.setTitle(R.string.command_error_title);
                                mAlertBox.setMessage(R.string.command_error_msg);
                                showAlertBox();
                                return Constants.PROGRAMS_SYNC_ERROR;
                        }
                    } else {
                        break;
                    }
                }
                // noBlocks turns false as soon as any day stores a block. When it stays true, the
                // just-inserted Program row is rewritten to NOT_PROGRAMMED. values still carries
                // its programType and zone, now with the new status.
                if(noBlocks) {
                    values.put("status", NOT_PROGRAMMED);
                    mApplication.getDb().update("Program", values, "associatedZone="+code+" AND programType="+199, null);
                }
            }

            // Writing the server id marks the local data as in sync, so the next check returns 0.
            if(allOK) {
                ContentValues values = new ContentValues();
                values.put("programsClimaSyncId", mServerProgSyncID);
                mApplication.getDb().update("General", values, null, null);
            }


            return Constants.PROGRAMS_SYNC_UPDATED;
        }

        /**
         * Removes every heating Program row for the zone together with its ProgramDayDB rows,
         * children first. Returns true when nothing matched or all deletes ran, and false if any
         * step threw.
         */
        private boolean deleteHeatingProgram(int code) {
            Cursor cursor = null;
            String selection = "associatedZone=? AND programType=?";
            String [] selectionArgs = {String.valueOf(code), String.valueOf(Constants.CLIMATIZACION_CODE)};
            String [] projection = {"id"};

            try {
                cursor = mApplication.getDb().query("Program", projection, selection, selectionArgs, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) return true;
                do {
                    selection = "associatedProgram=?";
                    long id = cursor.getLong(0);
                    // The same one-element argument array, holding the program id, serves both
                    // deletes.
                    selectionArgs = new String[]{String.valueOf(id)};
                    mApplication.getDb().delete("ProgramDayDB", selection, selectionArgs);

                    selection = "id=?";
                    mApplication.getDb().delete("Program", selection, selectionArgs);
                } while (cursor.moveToNext());
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return true;
        }

    }


}
