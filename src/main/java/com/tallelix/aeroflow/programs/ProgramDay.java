/*
 * Holds one day of a stored program: up to six time blocks, each a command value with a start and
 * an end, plus the day index and the owning program id. getProgramDays loads these from
 * ProgramDayDB. A field left at -1 was not loaded, and later blocks stay at -1 once one block is
 * missing.
 */
package com.tallelix.aeroflow.programs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("squid:S1104")
public class ProgramDay implements Serializable {

    /**
     * getProgramDays never sets status, so it stays -1 for loaded days.
     */
    public int status = -1;
    /**
     * Init and Finish hold minutes since midnight as heatingSync stores them, with 1440 meaning
     * the end of the day.
     */
    public int block1Init = -1;
    public int block1Finish = -1;
    public int block1Command = -1;
    public int block2Init = -1;
    public int block2Finish = -1;
    public int block2Command = -1;
    public int block3Init = -1;
    public int block3Finish = -1;
    public int block3Command = -1;
    public int block4Init = -1;
    public int block4Finish = -1;
    public int block4Command = -1;
    public int block5Init = -1;
    public int block5Finish = -1;
    public int block5Command = -1;
    public int block6Init = -1;
    public int block6Finish = -1;
    public int block6Command = -1;
    public int day = -1;
    // A traves de este campo conozco el programa al que estoy asociado
    public int associatedProgram = -1;

    private static final long serialVersionUID = 6L;


    /**
     * Returns the day rows of one program, ordered by the first projected column, block1Command,
     * not by dayOfWeek. Rows with a negative dayOfWeek or block1Command are dropped. For the rest,
     * blocks are copied in order until the first negative command, and the blocks after it stay at
     * -1. Example: commands 200, 180, -1 fill blocks 1 and 2 only.
     */
    public static List<ProgramDay> getProgramDays(SQLiteDatabase db, int programID) {

        Cursor cursor = null;
        List<ProgramDay> allDays = new ArrayList<>();
        String [] projection = {"block1Command", "block1Init", "block1Finish",
                                         "block2Command", "block2Init", "block2Finish",
                                         "block3Command", "block3Init", "block3Finish",
                                         "block4Command", "block4Init", "block4Finish",
                                         "block5Command", "block5Init", "block5Finish",
                                         "block6Command", "block6Init", "block6Finish",
                                         "dayOfWeek"};
        String selection = "associatedProgram=" + programID;
        try {
            cursor = db.query("ProgramDayDB", projection, selection, null, null, null, "1 ASC");
            if(cursor == null || !cursor.moveToFirst()) return allDays;
            do {
                ProgramDay newDay = new ProgramDay();
                newDay.associatedProgram = programID;
                // Column 18 is dayOfWeek, the last entry of the projection.
                int auxInt = cursor.getInt(18);
                // A continue inside the do-while jumps straight to moveToNext, so this row is
                // skipped without being added.
                if(auxInt < 0) continue;
                newDay.day = auxInt;
                auxInt = cursor.getInt(0);
                if(auxInt < 0) continue;
                newDay.block1Command = auxInt;
                newDay.block1Init = cursor.getInt(1);
                newDay.block1Finish = cursor.getInt(2);
                auxInt = cursor.getInt(3);
                if(auxInt < 0) {
                    allDays.add(newDay);
                    continue;
                }
                newDay.block2Command = auxInt;
                newDay.block2Init = cursor.getInt(4);
                newDay.block2Finish = cursor.getInt(5);
                auxInt = cursor.getInt(6);
                if(auxInt < 0) {
                    allDays.add(newDay);
                    continue;
                }
                newDay.block3Command = auxInt;
                newDay.block3Init = cursor.getInt(7);
                newDay.block3Finish = cursor.getInt(8);
                auxInt = cursor.getInt(9);
                if(auxInt < 0) {
                    allDays.add(newDay);
                    continue;
                }
                newDay.block4Command = auxInt;
                newDay.block4Init = cursor.getInt(10);
                newDay.block4Finish = cursor.getInt(11);
                auxInt = cursor.getInt(12);
                if(auxInt < 0) {
                    allDays.add(newDay);
                    continue;
                }
                newDay.block5Command = auxInt;
                newDay.block5Init = cursor.getInt(13);
                newDay.block5Finish = cursor.getInt(14);
                auxInt = cursor.getInt(15);
                if(auxInt < 0) {
                    allDays.add(newDay);
                    continue;
                }
                newDay.block6Command = auxInt;
                newDay.block6Init = cursor.getInt(16);
                newDay.block6Finish = cursor.getInt(17);
                allDays.add(newDay);

            } while(cursor.moveToNext());

        } catch (Exception e) {
            // Any exception empties the whole list, so callers get no days at all rather than a
            // partial list or null.
            allDays.removeAll(allDays);
            Log.e("ProgramDay", "Excepcion en getProgramDays(): " + e.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return allDays;
    }
}
