package com.tallelix.aeroflow.utils.dbentities;

import java.io.Serializable;
import java.util.Locale;

/**
 * One alert (channel) of an association: the command it sends and its delay in 15-second steps.
 * It travels between the association screens as the "Alert" extra.
 */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int command;
    private int delay;
    private boolean defined;

    /**
     * A not yet defined alert, numbered from 1.
     */
    public Alert(int id) {
        this(id, 0, 0, false);
    }

    public Alert(int id, int command, int delay, boolean defined) {
        this.id = id;
        this.command = command;
        this.delay = delay;
        this.defined = defined;
    }

    public int getId() {
        return id;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isDefined() {
        return defined;
    }

    public void setValues(int command, int delay, boolean defined) {
        this.command = command;
        this.delay = delay;
        this.defined = defined;
    }

    /**
     * Seconds of the steps left over after whole minutes (0..3 steps of 15 s).
     */
    public static int getSecondToDisplay(int steps) {
        return steps * 15;
    }

    public static String getDelayToDisplay(int minutes, int seconds) {
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The heating value shown for a command: 3 is the delayed "+1", 4 the delayed "-1", any
     * other command is the setpoint itself.
     */
    public static int getTempToDisplayFromCommand(int command, int units) {
        switch (command) {
            case 3:
                return 1;
            case 4:
                return -1;
            default:
                return command;
        }
    }
}
