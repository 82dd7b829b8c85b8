/*
 * Holds one timed step of a schedule: a module type, an integer instruction, a start and finish
 * time kept as separate hour and minute fields, and a flag saying whether the step is set. Times
 * come in and go out as minutes since midnight. setValuesFromDB splits stored minute totals into
 * hours and minutes, and getInitTime, getFinishTime and the static helpers join them back.
 * getTextualInstruction turns the instruction into display text, reading it one way for climate,
 * another for loads and cameras, and through a percentage table for every other module type.
 */
package com.tallelix.aeroflow.programs;

import android.content.Context;

import com.tallelix.aeroflow.R;

import java.io.Serializable;

import static com.tallelix.aeroflow.utils.Constants.CAMERA_CODE;
import static com.tallelix.aeroflow.utils.Constants.CARGAS_CODE;
import static com.tallelix.aeroflow.utils.Constants.CLIMATIZACION_CODE;
import static com.tallelix.aeroflow.utils.Constants.HEATING_CL_FAHRENHEIT;
import static com.tallelix.aeroflow.utils.Constants.HEATING_XP_FAHRENHEIT;
import static com.tallelix.aeroflow.utils.Constants.LOAD_ON;

public class ScheduleBlock implements Serializable {
    /**
     * Changing this number makes instances serialized with the old value fail to deserialize with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    private int id;
    /**
     * These fields are public and are written directly as well as through the setters, so no
     * method here can assume they stay in range; finishHour can be 24 after setValuesFromDB or
     * setMinimumFinishTime.
     */
    public int moduleType;
    public int instruction;
    public int initHour;
    public int initMinute;
    public int finishHour;
    public int finishMinute;
    public boolean isDefined;

    /**
     * Leaves all four time fields at zero and marks the block undefined until setValues or
     * setValuesFromDB fills it.
     */
    public ScheduleBlock(int id, int moduleType, int instruction) {
        this.id = id;
        this.moduleType = moduleType;
        this.instruction = instruction;
        this.isDefined = false;
    }

    public ScheduleBlock(int id, int moduleType, int instruction, int initHour, int initMinute,
                         int finishHour, int finishMinute, boolean isDefined) {
        this.id = id;
        this.moduleType = moduleType;
        this.instruction = instruction;
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }

    /**
     * Keeps the current instruction; the overload below also replaces it.
     */
    public void setValues(int initHour, int initMinute, int finishHour, int finishMinute, boolean isDefined) {
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }

    public void setValues(int instruction, int initHour, int initMinute, int finishHour, int finishMinute, boolean isDefined) {
        this.instruction = instruction;
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public boolean isDefined() {
        return isDefined;
    }

    public void setDefined(boolean defined) {
        isDefined = defined;
    }

    /**
     * Climate instructions read as Fahrenheit only when heatingType is HEATING_CL_FAHRENHEIT or
     * HEATING_XP_FAHRENHEIT; any other value, HEATING_NOT_DEFINED included, takes the Celsius
     * branch.
     */
    public String getTextualInstruction(Context context, int heatingType) {

        switch(moduleType) {
            case CLIMATIZACION_CODE:
                if(heatingType == HEATING_CL_FAHRENHEIT || heatingType == HEATING_XP_FAHRENHEIT) {
                    // Any value at or below 32 shows the off string, so 32 and lower never print
                    // as a reading; 70 gives "70 ºF".
                    if (instruction <= 32) {
                        return context.getString(R.string.off);
                    } else {
                        return instruction + " ºF";
                    }

                } else {
                    // Held as a double so the half degree can be added, which also makes whole
                    // values print with a decimal: 21 gives "21.0 ºC".
                    double temp = instruction;
                    if (temp == 0) {
                        return context.getString(R.string.off);
                    } else {
                        // values of 128 and above carry an extra half degree
                        if (temp >= 128) {
                            // For example 149 becomes 149 - 128 + 0.5 = 21.5, shown as "21.5 ºC".
                            temp = temp - 128 + 0.5;
                        }
                        return temp + " ºC";
                    }
                }
            case CARGAS_CODE:
            case CAMERA_CODE:
                // Only LOAD_ON (1) reads as ON; LOAD_OFF and any other value show the off string.
                if(instruction != LOAD_ON) {
                    return context.getString(R.string.off);
                } else {
                    return "ON";
                }
            default:
                // Codes 6 to 15 step by tens from 10 % to 100 %, 1 and 3 also give 100 %, 5 gives
                // 0 %, 2 and 4 give the off string, and any other code gives an empty string.
                switch(instruction) {
                    case 1:
                    case 3:
                        return "100 %";
                    case 5:
                        return "0 %";
                    case 6:
                        return "10 %";
                    case 7:
                        return "20 %";
                    case 8:
                        return "30 %";
                    case 9:
                        return "40 %";
                    case 10:
                        return "50 %";
                    case 11:
                        return "60 %";
                    case 12:
                        return "70 %";
                    case 13:
                        return "80 %";
                    case 14:
                        return "90 %";
                    case 15:
                        return "100 %";
                    case 2:
                    case 4:
                        return context.getString(R.string.off);
                    default:
                        return "";
                }
        }
    }

    public int getFinishTime() {
        // Minutes since midnight; a 24:00 finish set by setValuesFromDB gives 1440.
        return 60 * finishHour + finishMinute;
    }

    public int getInitTime() {
        return 60 * initHour + initMinute;
    }

    public void setInitTime(int initHour, int initMinute) {
        this.initHour = initHour;
        this.initMinute = initMinute;
    }

    public void setFinishTime(int finishHour, int finishMinute) {
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
    }

    // places the start 15 minutes before the finish
    public void setMinimumInitTime() {
        // Example: a finish of 10:05 is 605 minutes, 590 after the subtraction, giving a start of
        // 9:50.
        int totalMins = 60 * finishHour + finishMinute;
        initHour = (totalMins - 15) / 60;
        initMinute = (totalMins - 15) % 60;
    }

    // places the finish 15 minutes after the start
    public void setMinimumFinishTime() {
        // Example: a start of 23:50 is 1430 minutes, 1445 after the addition, giving finishHour 24
        // and finishMinute 5.
        int totalMins = 60 * initHour + initMinute;
        finishHour = (totalMins + 15) / 60;
        finishMinute = (totalMins + 15) % 60;
    }

    /**
     * Takes both times as minute totals and always marks the block defined.
     */
    public void setValuesFromDB(int instruction, int initTime, int finishTime) {
        this.instruction = instruction;
        this.initHour = initTime / 60;
        this.initMinute = initTime % 60;
        // A stored finish of 0 is read as the end of the day, so the block ends at 24:00 instead
        // of before its start; a value of 510 would give 8:30.
        if(finishTime == 0) {
            finishTime = 1440;
        }
        this.finishHour = finishTime / 60;
        this.finishMinute = finishTime % 60;
        this.isDefined = true;
    }

    /**
     * True when the first time is at or after the second, so equal times count as true: 9:30
     * against 9:30 is true, and 9:29 against 9:30 is false.
     */
    public static boolean compareTime(int thisInitHour, int thisInitMinute, int otherHour, int otherMinute) {
        int thisTotal = thisInitHour * 60 + thisInitMinute;
        int otherTotal = otherHour * 60 + otherMinute;
        return thisTotal >= otherTotal;
    }

    /**
     * Difference in minutes, positive when the first time is later: 10:00 against 9:45 gives 15,
     * and the reverse gives -15.
     */
    public static int timeDiff(int thisInitHour, int thisInitMinute, int otherHour, int otherMinute) {
        int thisTotal = thisInitHour * 60 + thisInitMinute;
        int otherTotal = otherHour * 60 + otherMinute;
        return thisTotal - otherTotal;
    }
}
