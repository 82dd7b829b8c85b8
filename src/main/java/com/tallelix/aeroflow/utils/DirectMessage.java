/*
 * Builds and reads the text messages sent for one module in a zone. The constructors and the
 * create methods assemble a '#'-separated string from the zone code, module count, module type and
 * a command, and static helpers decode server replies. The first constructor and
 * createQueryMessage build a query, the second constructor and createOrderMessage build an order,
 * and both store the result in mMessageString, which getMessageString returns. For
 * ILUMINACION_CODE and PERSIANAS_CODE orders, percentageToCode turns the percentage into a numeric
 * code, and codeToPercentage maps such codes back. Setters change fields only; the string is
 * rebuilt only when a create method is called again.
 */
package com.tallelix.aeroflow.utils;

import android.content.Context;

import com.tallelix.aeroflow.R;
import com.tallelix.aeroflow.utils.Constants.MessageType;
import com.tallelix.aeroflow.utils.Constants.ServerRespCode;
import com.tallelix.aeroflow.utils.dbentities.Zone;

public class DirectMessage {

    private static final String LOG_TAG = DirectMessage.class.getSimpleName();

    /**
     * Written as the field after the zone code in every message format.
     */
    private int mModuleCount;
    /**
     * A raw value for CLIMATIZACION_CODE and CARGAS_CODE orders; for ILUMINACION_CODE and
     * PERSIANAS_CODE it is a percentage that percentageToCode converts.
     */
    private int mCommand;
    /**
     * Stays null when the module type matches none of the four handled codes.
     */
    private String mMessageString;
    private Zone mZone;
    private int mModuleType;
    /**
     * QUERY after the first constructor, ORDER after the second, and whatever the caller passes to
     * the third; the create methods leave it unchanged.
     */
    private MessageType mMessageType;

    /**
     * Builds a query. The zone must be non-null for the four handled types because its code is
     * read, while any other type leaves the string null without touching the zone.
     */
    public DirectMessage(int moduleCount, Zone zone, int moduleType) {
        mZone = zone;
        mModuleCount = moduleCount;
        mModuleType = moduleType;
        setMessageType(MessageType.QUERY);
        switch (mModuleType) {
            // The CLIMATIZACION_CODE format omits the module type field and ends in ?T, while the
            // other three share the same ?N form.
            case Constants.CLIMATIZACION_CODE:
                mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?T/";
                break;
            case Constants.CARGAS_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?N/";
                break;
            case Constants.ILUMINACION_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?N/";
                break;
            case Constants.PERSIANAS_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?N/";
                break;
            default:
                mMessageString = null;
                break;
        }
    }

    /**
     * Builds an order from command. For example, PERSIANAS_CODE with zone code 3, module count 2
     * and command 50 yields D#, then the type value, then #3#2#0#0*M#10/, because
     * percentageToCode(50) is 10.
     */
    public DirectMessage(int moduleCount, Zone zone, int moduleType, int command) {
        mModuleCount = moduleCount;
        mZone = zone;
        mCommand = command;
        mModuleType = moduleType;
        setMessageType(MessageType.ORDER);

        switch (mModuleType) {
            // CLIMATIZACION_CODE writes the command directly after T, with no '#' separator.
            case Constants.CLIMATIZACION_CODE:
                mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*T" + mCommand + "/";
                break;
            case Constants.CARGAS_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*Q#" + mCommand + "/";
                break;

            // Here command is a percentage: 0 and 100 give the ILUMINACION_CODE codes 2 and 1,
            // other multiples of ten give 6 to 14, and anything else gives -1.
            case Constants.ILUMINACION_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*L#" + percentageToCode(mCommand) + "/";
                break;

            case Constants.PERSIANAS_CODE:
                mMessageString =

                        "D#" + mModuleType
                                + "#" + mZone.getCode() +
                                "#" + mModuleCount +
                                "#0#0*M#" + percentageToCode(mCommand) + "/";


                break;

            default:
                mMessageString = null;
                break;
        }
    }

    /**
     * Stores messageString as given, without rebuilding it or checking it against the other
     * fields.
     */
    public DirectMessage(int moduleCount, Zone zone, int moduleType, int command,
                         String messageString, MessageType messageType) {
        mZone = zone;
        mModuleCount = moduleCount;
        mModuleType = moduleType;
        mCommand = command;
        mMessageString = messageString;
        setMessageType(messageType);
    }

    /**
     * Rebuilds the query string from the current fields, overwriting any order string stored
     * before, and returns it; the message type is not changed.
     */
    public String createQueryMessage() {
        switch (mModuleType) {
            case Constants.CLIMATIZACION_CODE:
                mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?T/";
                break;
            case Constants.CARGAS_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?N/";
                break;
            case Constants.ILUMINACION_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?N/";
                break;
            case Constants.PERSIANAS_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*?N/";
                break;
            default:
                mMessageString = null;
                break;

        }
        return mMessageString;
    }

    /**
     * Rebuilds the order string from the current fields, for example after setters have changed
     * them; read the result with getMessageString, since nothing is returned.
     */
    public void createOrderMessage() {

        switch (mModuleType) {
            case Constants.CLIMATIZACION_CODE:
                mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*T" + mCommand + "/";
                break;
            case Constants.CARGAS_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*Q#" + mCommand + "/";
                break;

            case Constants.ILUMINACION_CODE:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount +
                        "#0#0*L#" + percentageToCode(mCommand) + "/";
                break;

            case Constants.PERSIANAS_CODE:
                mMessageString =

                        "D#" + mModuleType
                                + "#" + mZone.getCode() +
                                "#" + mModuleCount +
                                "#0#0*M#" + percentageToCode(mCommand) + "/";


                break;

            default:
                mMessageString = null;
                break;
        }
    }

    public int getModuleType() {
        return mModuleType;
    }

    /**
     * Does not rebuild mMessageString; call createQueryMessage or createOrderMessage afterwards.
     */
    public void setModuleType(int mModuleType) {
        this.mModuleType = mModuleType;
    }


    public Zone getZone() {
        return mZone;
    }

    public void setZone(Zone mZone) {
        this.mZone = mZone;
    }

    public int getModuleCount() {
        return mModuleCount;
    }

    public void setModuleCount(int mModuleCount) {
        this.mModuleCount = mModuleCount;
    }

    public int getCommand() {
        return mCommand;
    }

    public void setCommand(int mCommand) {
        this.mCommand = mCommand;
    }


    public String getMessageString() {
        return mMessageString;
    }


    /**
     * Turns a numeric reply value into display text, chosen by module type and, for
     * CLIMATIZACION_CODE, also by subType.
     */
    public static String getValueToDisplayFromResp(Context context, int respValue, int moduleType,
                                                   int subType) {
        switch (moduleType) {

            case Constants.CLIMATIZACION_CODE:
                // Fahrenheit subtypes show the integer as is, and 32 or below shows the off
                // string; for example, 70 gives 70 ºF.
                if (subType == Constants.HEATING_XP_FAHRENHEIT || subType == Constants.HEATING_CL_FAHRENHEIT) {
                    if (respValue <= 32) {
                        return context.getString(R.string.off);
                    } else {
                        return String.valueOf(respValue) + " \u00BAF";
                    }

                } else {
                    // Other subtypes use a double, so only a respValue of 0 or less is off. Values
                    // of 128 and up have 127.5 subtracted: 150 gives 22.5 ºC and 128 gives 0.5 ºC,
                    // while 21 gives 21.0 ºC.
                    double value = respValue;
                    if (value <= .5) {
                        return context.getString(R.string.off);
                    } else {
                        if (respValue >= 128) {
                            value = value - 127.5;
                        }
                        return String.valueOf(value) + " \u00BAC";
                    }
                }

            case Constants.CARGAS_CODE:

                // Only 1 counts as on; every other value, including 0, shows the off string.
                switch (respValue) {
                    case 1: {
                        return "ON";
                    }
                    default: {
                        return context.getString(R.string.off);
                    }

                }


            // Shared by ILUMINACION_CODE, PERSIANAS_CODE and any other type.
            default:
                switch (respValue) {
                    // Codes 0, 2 and 4 give 0 %, or the off string for ILUMINACION_CODE, and 1 and
                    // 3 give 100 %. Every other value is shown as the number followed by ' %'; for
                    // example, 30 gives 30 %.
                    case 0: {
                        if (moduleType == Constants.ILUMINACION_CODE) {
                            return context.getString(R.string.off);
                        }
                        return "0 %";
                    }
                    case 1: {
                        return "100 %";
                    }
                    case 2: {
                        if (moduleType == Constants.ILUMINACION_CODE) {
                            return context.getString(R.string.off);
                        }
                        return "0 %";
                    }
                    case 3: {
                        return "100 %";
                    }
                    case 4: {
                        if (moduleType == Constants.ILUMINACION_CODE) {
                            return context.getString(R.string.off);
                        }
                        return "0 %";
                    }
                    case 10: {
                        return "10 %";
                    }
                    case 20: {
                        return "20 %";
                    }
                    case 30: {
                        return "30 %";
                    }
                    case 40: {
                        return "40 %";
                    }
                    case 50: {
                        return "50 %";
                    }
                    case 60: {
                        return "60 %";
                    }
                    case 70: {
                        return "70 %";
                    }
                    case 80: {
                        return "80 %";
                    }
                    case 90: {
                        return "90 %";
                    }
                    case 100: {
                        return "100 %";
                    }
                    default: {
                        return respValue + " %";
                    }

                }

        }

    }

    /**
     * Prefix order matters: 'OK,' and 'OPOK,' are tested before 'OK' and 'OPOK', because those
     * shorter prefixes also match them, and both comma forms give OK_PARAM. A null resp throws
     * NullPointerException, and anything unmatched gives OPER.
     */
    public static ServerRespCode getRespCode(String resp) {
        if (resp.startsWith("OK,")) {
            return ServerRespCode.OK_PARAM;
        } else if (resp.startsWith("OPOK,")) {
            return ServerRespCode.OK_PARAM;
        } else if (resp.startsWith("OK")) {
            return ServerRespCode.OK;
        } else if (resp.startsWith("OPOK")) {
            return ServerRespCode.OPOK;
        } else if (resp.startsWith("ER")) {
            return ServerRespCode.ER;
        } else
            return ServerRespCode.OPER;

    }

    /**
     * Uses the instance's module type to pick the end codes: for ILUMINACION_CODE, 0 gives 2 and
     * 100 gives 1; for other types they give 5 and 15. The values 10 to 90 give 6 to 14, and any
     * value that is not a multiple of ten from 0 to 100 gives -1. The static overload uses the
     * same table.
     */
    public int percentageToCode(int percentage) {

        switch (percentage) {
            case 0:
                if (mModuleType == Constants.ILUMINACION_CODE) {
                    return 2;
                } else {
                    return 5;
                }
            case 10:
                return 6;
            case 20:
                return 7;
            case 30:
                return 8;
            case 40:
                return 9;
            case 50:
                return 10;
            case 60:
                return 11;
            case 70:
                return 12;
            case 80:
                return 13;
            case 90:
                return 14;
            case 100:
                if (mModuleType == Constants.ILUMINACION_CODE) {
                    return 1;
                } else {
                    return 15;
                }

            default:
                return -1;
        }


    }

    public void setMessageType(MessageType messageType) {
        mMessageType = messageType;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    /**
     * Reverses percentageToCode for codes 1 and 6 to 15, so 11 gives 60; codes 2 and 5 and any
     * unlisted code fall through to 0.
     */
    public static int codeToPercentage(int code) {

        switch (code) {
            case 1:
                return 100;
            case 6:
                return 10;
            case 7:
                return 20;
            case 8:
                return 30;

            case 9:
                return 40;
            case 10:
                return 50;
            case 11:
                return 60;
            case 12:
                return 70;

            case 13:
                return 80;
            case 14:
                return 90;
            case 15:
                return 100;

        }
        return 0;
    }

    /**
     * Static form for callers without an instance, taking the module type as a parameter.
     */
    public static int percentageToCode(int percentage, int moduleType) {

        switch (percentage) {
            case 0:
                if (moduleType == Constants.ILUMINACION_CODE) {
                    return 2;
                } else {
                    return 5;
                }
            case 10:
                return 6;
            case 20:
                return 7;
            case 30:
                return 8;
            case 40:
                return 9;
            case 50:
                return 10;
            case 60:
                return 11;
            case 70:
                return 12;
            case 80:
                return 13;
            case 90:
                return 14;
            case 100:
                if (moduleType == Constants.ILUMINACION_CODE) {
                    return 1;
                } else {
                    return 15;
                }

            default:
                return -1;
        }


    }


}
