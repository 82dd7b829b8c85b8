/*
 * Runs the holiday-mode screen of a climate-control app: the user picks a date, a start time and a
 * start temperature, and the screen sends that setting to every climate zone. At setup it loads
 * the zones from the local SQLite tables and hands them, with an IncomingHandler, to
 * Program.checkSync. The sync result message reads each zone's program status and then starts a
 * QueryAsyncTask that asks every zone for its current holiday setting. The OK button starts a
 * second task that sends the new setting zone by zone. Both tasks report back through the same
 * handler by posting integer codes as message what values.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tallelix.aeroflow.programs.Program;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity that owns the holiday form; its fields hold both the UI widgets and the values that the
 * background task reads and writes.
 */
public class SettingsHolidays extends Activity implements View.OnClickListener {
    // Accedemos
    private Button mBok;
    /**
     * Clicking this label opens the date picker; the same view shows the chosen date in the
     * default locale's format.
     */
    private TextView mTVholidayDate;
    private TextView mTVstartTemp;
    private TextView mTVstartTime;
    private ToggleButton mTBstate;
    private LinearLayout mLLactions;
    private LinearLayout mLLactions_temp;
    /**
     * The two pickers are built once in setup and handed back by onCreateDialog, so the same
     * instances are reused each time they are shown.
     */
    private DatePickerDialog mDPD_holidayDate;
    private TimePickerDialog mTPD_startTime;
    // Alertas
    private AlertDialog.Builder mAlertBox;
    // Parametros del layout
    private static final int REQUEST_CODE_START_TEMP = 1;
    // Otros
    private static final double START_TEMP_DEFAULT = 18;
    /**
     * MIN_TEMP, MAX_TEMP and OFF_TEMP are passed as extras to the temperature-entry activity as
     * its allowed range and its off value.
     */
    private static final double MIN_TEMP = 0;
    private static final double MAX_TEMP = 35;
    private static final double OFF_TEMP = 0;
    /**
     * Always set to Constants.CLIMATIZACION_CODE in onCreate; it filters the Module and Program
     * queries and is the module type passed to getNumberOfModules.
     */
    private int mModuleType;
    /**
     * Source of the SQLite database, the DB helper and the device connection used by the
     * background task.
     */
    private NexhoApplication mApplication = null;
    /**
     * Set by the handler for results 1 and 2 so that pressing OK on the alert also closes the
     * screen; result 0 shows the alert without closing.
     */
    private boolean goBack = false;
    /**
     * Start temperature in steps of 0.5; a value of 0.5 or less is shown as off by updateTempText.
     */
    private double mStartTemp = START_TEMP_DEFAULT;
    // Variables para guardar el tiempo
    private int mHolidayDateMin = 0;
    private int mHolidayDateHour = 12;
    private int mHolidayDateYear = 0;
    private int mHolidayDateMonth = 0;
    private int mHolidayDateDay = 0;
    /**
     * Lower bound for the time picker's clamp in onTimeChanged; the shown code never assigns a
     * value other than 0.
     */
    private int minMin = 0;
    private int minHour = 0;
    //Estado de la programacion
    private boolean mHolidayState = false;
    // Mensaje de actualizacion de fecha
    private static final int UPDATE_DATE = -1;
    // Modos de consulta
    private static final int QUERY_MODE_SEND = 1;
    private static final int QUERY_MODE_FIND_HOLIDAY_IS_SET = 2;
    // Dialog id's
    private static final int START_TIME_DIALOG_ID = 0;
    private static final int HOLIDAY_DATE_DIALOG_ID = 1;

    private static final int NOT_ALL_PROGRAMMED_ID = 3;
    private static final int ZERO_PROGRAMMED_ID = 2;

    /**
     * Zones this screen works on, filled by getAllZones; their program status is filled in later
     * by setProgrammationState.
     */
    private List<Zone> mZoneFullList;

    /**
     * Receives both the sync result from Program.checkSync and the result codes from
     * QueryAsyncTask.
     */
    private IncomingHandler mInHandler;

    private static final String LOG_TAG = "SettingsHolidays";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings_holidays);
        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);

        //Cambiamos el titulo
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.temp);

        getIntent();
        // Tipo de módulo fijo para esta pantalla
        mModuleType = Constants.CLIMATIZACION_CODE;
        if (mModuleType == -1) { // Si no está el modulo o la zona que se manda no existe error
            finish();
            return;
        }


        createAlertDialog();
        setup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_START_TEMP:
                    double temp = data.getDoubleExtra("temperature", -100);
                    if (temp == -100) return;
                    mStartTemp = temp;
                    updateTempText();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_conf_holiday_date:
                // showDialog reuses a dialog once it has been created, so the picker is reset to
                // the stored date each time before it is shown.
                mDPD_holidayDate.updateDate(mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
                showDialog(HOLIDAY_DATE_DIALOG_ID);
                break;
            case R.id.tv_conf_holiday_start_temp:
                // The temperature editor gets the current value, one decimal, a 0.5 step and the 0
                // to 35 range, and returns its result through onActivityResult.
                intent = new Intent(this, AdvConfigGetTemp.class);
                intent.putExtra("temperature", mStartTemp);
                intent.putExtra("decimals", 1);
                intent.putExtra("increments", 0.5);
                intent.putExtra("max", MAX_TEMP);
                intent.putExtra("min", MIN_TEMP);
                intent.putExtra("off", OFF_TEMP);
                intent.putExtra("subtitle", getString(R.string.temp));
                intent.putExtra("description", getString(R.string.confirm_data));
                startActivityForResult(intent, REQUEST_CODE_START_TEMP);
                break;
            case R.id.tv_conf_holiday_start_time:
                showDialog(START_TIME_DIALOG_ID);
                break;
            case R.id.b_conf_holiday_ok:
                new QueryAsyncTask().execute(QUERY_MODE_SEND);
                break;
        }
    }

    /**
     * Called by the Activity the first time each id is shown; the returned dialog is then cached,
     * so the two alerts are built only once and their text is fixed.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case START_TIME_DIALOG_ID:
                return mTPD_startTime;
            case HOLIDAY_DATE_DIALOG_ID:
                return mDPD_holidayDate;
            case ZERO_PROGRAMMED_ID:
                return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                        .setCancelable(true)
                        .setTitle(R.string.holiday_mode)
                        .setMessage(R.string.holidays_none_programmed_zones)
                        .setPositiveButton(R.string.yes_alertbox, null)
                        .create();
            case NOT_ALL_PROGRAMMED_ID:
                return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                        .setCancelable(true)
                        .setTitle(R.string.holiday_mode)
                        .setMessage(R.string.holidays_no_all_programmed_zones)
                        .setPositiveButton(R.string.yes_alertbox, null)
                        .create();
        }
        return null;
    }

    /**
     * A single builder is shared: the background task sets its title and message just before the
     * handler calls show, so the alert shows whatever text was set last.
     */
    private void createAlertDialog() {
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            @SuppressWarnings("all")
            public void onClick(DialogInterface dialog, int which) {
                if (goBack) finish();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setup() {
        mTVholidayDate = (TextView) findViewById(R.id.tv_conf_holiday_date);
        mTVstartTime = (TextView) findViewById(R.id.tv_conf_holiday_start_time);
        mTVstartTemp = (TextView) findViewById(R.id.tv_conf_holiday_start_temp);
        mBok = (Button) findViewById(R.id.b_conf_holiday_ok);
        mTBstate = (ToggleButton) findViewById(R.id.tb_conf_holiday_date_state);
        mLLactions = (LinearLayout) findViewById(R.id.ll_aconf_holiday_actions);
        mLLactions_temp = (LinearLayout) findViewById(R.id.ll_aconf_holiday_actions_temp);

        // The toggle shows or hides the action rows; updateAll calls setChecked with the same
        // value, and CompoundButton fires the listener only on a real change, so this does not
        // loop.
        mTBstate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mHolidayState = isChecked;
                updateAll();
            }
        });

        mTVholidayDate.setOnClickListener(this);
        mTVstartTemp.setOnClickListener(this);
        mTVstartTime.setOnClickListener(this);
        mBok.setOnClickListener(this);

        // Example: opening the screen at 14:05 leaves hour 14 and minute 5, with today's date,
        // until a picker or checkHoliday changes them.
        Time timeNow = new Time();
        timeNow.setToNow();
        mHolidayDateYear = timeNow.year;
        mHolidayDateMonth = timeNow.month;
        mHolidayDateDay = timeNow.monthDay;
        mHolidayDateHour = timeNow.hour;
        mHolidayDateMin = timeNow.minute;

        updateAll();

        timeNow.setToNow();

        // The date picker writes the chosen date back to the fields and refreshes only the date
        // label.
        mDPD_holidayDate = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mHolidayDateYear = year;
                mHolidayDateMonth = monthOfYear;
                mHolidayDateDay = dayOfMonth;
                Log.e("KSD", "Estás cambiando la fecha");
                updateDateText();
            }
        }, mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
        // The allowed range runs from now to 240 days ahead; the L suffix keeps 240 days in
        // milliseconds (20,736,000,000) from overflowing an int.
        mDPD_holidayDate.getDatePicker().setMinDate(timeNow.toMillis(true));
        mDPD_holidayDate.getDatePicker().setMaxDate(timeNow.toMillis(true) + (240L * 24 * 60 * 60 * 1000));

        // Time picker in 24-hour mode; onTimeSet stores the time once it is confirmed, while
        // onTimeChanged below already tracks it as the user scrolls.
        mTPD_startTime = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                mHolidayDateHour = hour;
                mHolidayDateMin = min;
                updateTimeText();
            }
        }, mHolidayDateHour, mHolidayDateMin, true) {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                if (hour < minHour) {
                    // Si la hora está atrasada, cambiamos al valor minimo
                    mHolidayDateMin = minMin;
                    mHolidayDateHour = minHour;
                    updateTime(minHour, minMin);
                } else if (hour == minHour && minute < minMin) {
                    // Si la hora coincide con la minima, cambiamos al minuto minimo
                    mHolidayDateHour = hour;
                    mHolidayDateMin = minMin;
                    updateTime(hour, minMin);
                } else {
                    // En cualquier otro caso utilizamos el valor de la hora escogida
                    mHolidayDateHour = hour;
                    mHolidayDateMin = minute;
                }
            }
        };
        // Each picker is given itself as the button listener, so the stock OK and cancel behaviour
        // is kept and only the labels come from the app's strings.
        mDPD_holidayDate.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_alertbox),
                mDPD_holidayDate);
        mDPD_holidayDate.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_alertbox),
                mDPD_holidayDate);
        mTPD_startTime.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_alertbox),
                mTPD_startTime);
        mTPD_startTime.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_alertbox),
                mTPD_startTime);

        // Conseguimos todas las zonas necesarias
        getAllZones();
        // Comprobamos que las zonas estén sincronizadas
        Program.checkSync(this, mInHandler, mZoneFullList);

    }

    /**
     * Counts zones with ACTIVE and INACTIVE status after refreshing them from the database. With
     * no zones, or none in either status, the zero-programmed alert is shown. With none active but
     * some inactive, or only some active, the partial alert is shown. When all are active, the
     * temperature row is hidden, since sendData then sends 251 as the temperature for every zone.
     * Example: three zones with two active gives the partial alert.
     */
    private void testProgrammationState() {
        setProgrammationState();
        int inactive = 0;
        int active = 0;
        for (int i = 0; i < mZoneFullList.size(); i++) {
            Zone z = mZoneFullList.get(i);
            if (z.getProgramStatus() == Constants.PROGRAM_STATUS.ACTIVE) {
                active++;
            }
            if (z.getProgramStatus() == Constants.PROGRAM_STATUS.INACTIVE) {
                inactive++;
            }
        }
        if (active == 0) {
            if (inactive == 0) {
                showDialog(ZERO_PROGRAMMED_ID);
            } else {
                showDialog(NOT_ALL_PROGRAMMED_ID);
            }
        } else if (active != mZoneFullList.size()) {
            showDialog(NOT_ALL_PROGRAMMED_ID);
        } else mLLactions_temp.setVisibility(View.GONE);
    }

    /**
     * Copies each zone's status from the Program table for this module type. Row j of both column
     * lists belongs together, so status j goes to the zone whose code equals zone code j. If a
     * code appears twice, the later row wins; if no rows come back, the statuses stay unchanged.
     */
    private void setProgrammationState() {
        SQLiteDatabase db = mApplication.getDb();
        String[] columnsName = {
                "status", // 0
                "associatedZone" // 1
        };
        Cursor c = db.query(
                "Program",
                columnsName,
                "programType = " + mModuleType,
                null,
                null,
                null,
                "1 ASC");
        // Both lists come from the same cursor, so they must be read in this order, with the
        // associated-zone column first.
        List<Integer> zoneCodes = Constants.getIntegerList(c, 1, true);
        List<Integer> status = Constants.getIntegerList(c, 0, false);
        if (zoneCodes != null) {
            for (int i = 0; i < mZoneFullList.size(); i++) {
                int zoneCode = mZoneFullList.get(i).getCode();
                for (int j = 0; j < zoneCodes.size(); j++) {
                    if (zoneCode == zoneCodes.get(j)) {
                        mZoneFullList.get(i).setProgramStatus(status.get(j));
                    }
                }
            }
        }
    }

    /**
     * Builds the zone list from the associated zones of the modules of this type, taking each
     * zone's name from the first matching row of its zone table. An exception is printed and
     * leaves whatever list was built so far.
     */
    private void getAllZones() {
        SQLiteDatabase db = mApplication.getDb();
        Cursor c = null;
        try {
            mZoneFullList = new ArrayList<>();
            // El tipo 200 guarda sus módulos y zonas en las tablas de carga
            if (mModuleType == Constants.CARGAS_CODE) {
                c = db.query(
                        "ModuleLoad",
                        new String[]{"id", "associatedZone"},
                        "moduleType = " + mModuleType,
                        null,
                        null,
                        null,
                        "1 ASC");

                List<Integer> zoneCodes = Constants.getIntegerList(c, 1, true);
                if (zoneCodes != null) {
                    String[] columnsName = {
                            "name" // 0
                    };
                    mZoneFullList = new ArrayList<>();
                    for (int zoneCode : zoneCodes) {
                        // The previous cursor is closed before the variable is reused for the next
                        // zone's name query.
                        c.close();
                        c = db.query(
                                "ZoneLoad",
                                columnsName,
                                "identifier = " + zoneCode,
                                null,
                                null,
                                null,
                                null);
                        c.moveToFirst();
                        mZoneFullList.add(new Zone(
                                zoneCode,
                                c.getString(0)));
                    }
                }
                c.close();
            }

            // This Module and Zone query runs for every module type, and when it returns codes it
            // replaces the list built above.
            c = db.query(
                    "Module",
                    new String[]{"id", "associatedZone"},
                    "moduleType = " + mModuleType,
                    null,
                    null,
                    null,
                    "1 ASC");

            List<Integer> zoneCodes = Constants.getIntegerList(c, 1, true);
            if (zoneCodes != null) {
                String[] columnsName = {
                        "name" // 0
                };
                mZoneFullList = new ArrayList<>();
                for (int zoneCode : zoneCodes) {
                    c.close();
                    c = db.query(
                            "Zone",
                            columnsName,
                            "identifier = " + zoneCode,
                            null,
                            null,
                            null,
                            null);
                    // Only the first row's name is read; a code with no Zone row makes getString
                    // throw, which ends up in the catch below.
                    c.moveToFirst();
                    mZoneFullList.add(new Zone(
                            zoneCode,
                            c.getString(0)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The last cursor opened is closed here; each earlier one was closed before it was
            // replaced.
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    @SuppressWarnings("deprecation")
    private void updateTempText() {
        String text;
        if (mStartTemp <= 0.5) {
            text = getString(R.string.off);
        } else {
            text = mStartTemp + " \u00baC";
        }
        mTVstartTemp.setText(text);
    }

    @SuppressWarnings("deprecation")
    private void updateTimeText() {
        // Only the minute is padded, so 9:05 shows as "9:05".
        mTVstartTime.setText(mHolidayDateHour + ":" + pad(mHolidayDateMin));
    }

    /**
     * Adds a leading zero below 10. For example, 7 gives "07" and 12 gives "12"; a negative value
     * also gets the zero.
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    @SuppressWarnings("deprecation")
    private void updateDateText() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, mHolidayDateYear);
        c.set(Calendar.MONTH, mHolidayDateMonth);
        c.set(Calendar.DAY_OF_MONTH, mHolidayDateDay);
        // Fijamos el resto de datos a nivel de suelo para solo coger la fecha
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // We can create the desired format:
        String text = DateFormat.getDateInstance().format(c.getTimeInMillis());
        mTVholidayDate.setText(text);
    }

    /**
     * Pushes all fields to the views; setChecked here keeps the toggle in step when checkHoliday
     * has changed mHolidayState.
     */
    private void updateAll() {
        updateTimeText();
        updateTempText();
        updateDateText();
        mTBstate.setChecked(mHolidayState);
        if (mHolidayState == true) {
            mLLactions.setVisibility(View.VISIBLE);
        } else {
            mLLactions.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches the codes posted by QueryAsyncTask and by the sync check; any code not listed is
     * ignored.
     */
    private void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case UPDATE_DATE:
                    // The picker is reset because checkHoliday may have loaded a date that differs
                    // from the one it was built with.
                    mDPD_holidayDate.updateDate(mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
                    updateAll();
                    break;
                case 0:
                    // Error de comando: solo se muestra el aviso
                    mAlertBox.show();
                    break;
                case 1:
                case 2:
                    // Error o sin respuesta: se sale al aceptar el aviso
                    goBack = true;
                    mAlertBox.show();
                    break;
                case 22:
                    // Envio correcto
                    finish();
                    break;
                // The sync is finished, so statuses are read first and then the zones are asked
                // for their holiday setting.
                case Constants.PROGRAMS_SYNC_OK:
                case Constants.PROGRAMS_SYNC_UPDATED:
                    // Comprobamos el estado de la programación
                    testProgrammationState();
                    // Comprobamos el estado del programa
                    new QueryAsyncTask().execute(QUERY_MODE_FIND_HOLIDAY_IS_SET);
                    break;
            }
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a finished screen alive; a
     * message that arrives after the activity has been collected is dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<SettingsHolidays> mActivity;

        IncomingHandler(SettingsHolidays activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsHolidays activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Runs one network mode per instance off the UI thread. publishProgress with the mode builds
     * the matching progress dialog on the UI thread, and publishProgress(100) advances it by one
     * zone. The Integer result is posted to the handler.
     */
    private class QueryAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        private String resp = "";
        private ProgressDialog mProgressBar;

        @Override
        protected Integer doInBackground(Integer... reqType) {
            // The mode is published before the work starts, so mProgressBar exists before
            // onPostExecute dismisses it.
            switch (reqType[0]) {
                case QUERY_MODE_SEND:
                    publishProgress(QUERY_MODE_SEND);
                    return sendData();
                case QUERY_MODE_FIND_HOLIDAY_IS_SET:
                    publishProgress(QUERY_MODE_FIND_HOLIDAY_IS_SET);
                    return checkHoliday();
            }
            // Modo de consulta desconocido
            mAlertBox.setTitle(R.string.command_error_title);
            mAlertBox.setMessage(R.string.command_error_msg);
            return 0;
        }

        @Override
        @SuppressWarnings("all")
        protected void onPostExecute(Integer result) {
            // Dismissing can throw IllegalArgumentException if the dialog's window is no longer
            // attached, so it is only logged.
            try {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "QueryAsyncTask", e);
            }
            // A null result from checkHoliday, when zones do not match, posts nothing and leaves
            // the screen's values as they are.
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The two mode cases differ only in their message; each progress bar has one step per
            // zone.
            switch (values[0]) {
                case QUERY_MODE_SEND:
                    mProgressBar = new ProgressDialog(SettingsHolidays.this, R.style.MyDialogTheme);
                    mProgressBar.setMessage(getString(R.string.synchronizing));
                    mProgressBar.setCancelable(false);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressBar.setProgress(0);
                    // Adding all system zones and user zones
                    mProgressBar.setMax(mZoneFullList.size());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
                    } else {
                        mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.customprogressbar));
                    }
                    mProgressBar.show();
                    break;
                case QUERY_MODE_FIND_HOLIDAY_IS_SET:
                    // Setting progress bar
                    mProgressBar = new ProgressDialog(SettingsHolidays.this, R.style.MyDialogTheme);
                    mProgressBar.setMessage(getString(R.string.holidays_checking_actual_state));
                    mProgressBar.setCancelable(false);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressBar.setProgress(0);
                    // Adding all system zones and user zones
                    mProgressBar.setMax(mZoneFullList.size());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
                    } else {
                        mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.customprogressbar));
                    }
                    mProgressBar.show();
                    break;
                // Sent once per zone by both modes to advance the bar by one.
                case 100:
                    mProgressBar.incrementProgressBy(1);
                    break;
            }
            super.onPreExecute();
        }

        /**
         * @return -1 (UPDATE_DATE) si todas las zonas tienen las mismas vacaciones, null si no
         * coinciden, 0 en error de comando, 1 en error, 2 cuando no hay respuesta.
         */
        private Integer checkHoliday() {
            boolean isFirst = true;

            // Bloque auxiliar para comprobar el estado
            int auxDay = 0;
            int auxHour = 0;
            int auxMin = 0;
            // 251 is the value this method treats as carrying no temperature; it is kept until a
            // zone reports another value.
            int auxTemp = 251;
            // True while no temperature other than 251 has been stored, so the first zone that
            // reports one sets auxTemp instead of being compared against it.
            boolean isTemp = true;

            for (Zone z : mZoneFullList) {
                // Creamos las variable necesarias para la programación
                int moduleCount = 1;
                int zoneCode = z.getCode();
                // Enviamos petición de todos los modulos
                String sent = "R#" + zoneCode + "#" + moduleCount + "#0#0*?RH/";
                resp = mApplication.getConnection().sendDataAndRcvResp(sent);
                if (resp == null) {
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    return 2;
                }
                String parts[] = resp.split(",");
                switch (DirectMessage.getRespCode(resp)) {
                    case OK_PARAM:
                        // A day field of 253 in any zone ends the check with the holiday state
                        // off.
                        if (Integer.valueOf(parts[10]) == 253) {
                            mHolidayState = false;
                            return null;
                        }
                        // Zones that report 251 need only match on day, hour and minute.
                        if (Integer.valueOf(parts[13]) == 251) {
                            if (isFirst) {
                                auxDay = Integer.valueOf(parts[10]);
                                auxHour = Integer.valueOf(parts[11]);
                                auxMin = Integer.valueOf(parts[12]);
                                isFirst = false;
                            } else {
                                if (Integer.valueOf(parts[10]) != auxDay
                                        || Integer.valueOf(parts[11]) != auxHour
                                        || Integer.valueOf(parts[12]) != auxMin) {
                                    mHolidayState = false;
                                    return null;
                                }
                            }
                        } else {
                            if (isFirst) {
                                auxDay = Integer.valueOf(parts[10]);
                                auxHour = Integer.valueOf(parts[11]);
                                auxMin = Integer.valueOf(parts[12]);
                                auxTemp = Integer.valueOf(parts[13]);
                                isFirst = false;
                                isTemp = false;
                            } else {
                                if (!isTemp) {
                                    if (Integer.valueOf(parts[10]) != auxDay
                                            || Integer.valueOf(parts[11]) != auxHour
                                            || Integer.valueOf(parts[12]) != auxMin
                                            || Integer.valueOf(parts[13]) != auxTemp) {
                                        mHolidayState = false;
                                        return null;
                                    }
                                } else {
                                    auxTemp = Integer.valueOf(parts[13]);
                                    if (Integer.valueOf(parts[10]) != auxDay
                                            || Integer.valueOf(parts[11]) != auxHour
                                            || Integer.valueOf(parts[12]) != auxMin) {
                                        mHolidayState = false;
                                        return null;
                                    }
                                    isTemp = false;
                                }
                            }
                        }
                        // One step of progress is counted only for zones that were checked and
                        // agreed.
                        publishProgress(100);
                        break;
                    case ER:
                        // REVIEW Cambiar por otro mensaje de error
                        mAlertBox.setMessage(R.string.impossible_conn);
                        mHolidayState = false;
                        return 1;
                    case OK:
                    default:
                        // REVIEW Cambiar por otro mensaje de un modo mas especifico
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        return 0;
                }
            }
            // Only reached when every zone answered OK_PARAM and all of them agreed. With an empty
            // zone list, or when every zone reports 251, the temperature is the default. With an
            // empty zone list, no request is sent and the state is set to today at 00:00.
            mHolidayState = true;
            Time timeNow = new Time();
            timeNow.setToNow();
            // Today's date plus the day offset; add() rolls over into the next month or year, and
            // the date fields are then read back from the result.
            Calendar c = Calendar.getInstance();
            c.set(timeNow.year, timeNow.month, timeNow.monthDay);
            c.add(Calendar.DAY_OF_MONTH, auxDay);
            Date holidayDate = new Date(c.getTimeInMillis());
            // Date.getYear counts from 1900 and getMonth is zero-based, which matches what the
            // date picker expects.
            mHolidayDateYear = holidayDate.getYear() + 1900;
            mHolidayDateMonth = holidayDate.getMonth();
            mHolidayDateDay = holidayDate.getDate();
            mHolidayDateHour = auxHour;
            mHolidayDateMin = auxMin;
            if (auxTemp == 251) {
                mStartTemp = START_TEMP_DEFAULT;
            } else if (auxTemp > 128) {
                mStartTemp = Double.valueOf(auxTemp) - 128 + 0.5;
            } else {
                mStartTemp = Double.valueOf(auxTemp);
            }
            return UPDATE_DATE; // Mensaje especial para actualizar solo la fecha
        }

        /**
         * @return 22 si se ha enviado a todas las zonas, 0 en error de comando, 1 en error,
         * 2 cuando no hay respuesta.
         */
        private Integer sendData() {
            String sent = "";
            int decimal = 0;
            if (!mTBstate.isChecked()) {
                // With the toggle off, each zone gets zero days, zero hour and zero minute, with
                // 251 as the temperature.
                sent = "#0#0*RH#0#0#0#251/";
            } else {
                Time timeNow = new Time();
                timeNow.setToNow();
                // Resets timeNow to midnight today, so the division below counts whole days to the
                // chosen date. For example, a date three days ahead, at the current time of day,
                // gives 3.
                timeNow.set(timeNow.monthDay, timeNow.month, timeNow.year);
                Calendar c = Calendar.getInstance();
                c.set(mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
                long days = (c.getTimeInMillis() - timeNow.toMillis(true)) / (24 * 60 * 60 * 1000);
                sent = "#0#0*RH#" + days + "#" + mHolidayDateHour + "#" + mHolidayDateMin + "#";
                // Example: 21.5 gives 21 + 128 = 149, and 20.0 gives 20.
                decimal = (int) mStartTemp;
                // Las medias temperaturas se marcan sumando 128
                if (mStartTemp - decimal > 0) {
                    decimal += 128;
                }
            }
            for (int i = 0; i < mZoneFullList.size(); i++) {
                Zone z = mZoneFullList.get(i);
                // Creamos las variable necesarias para la programación
                int moduleCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, z.getCode());
                int zoneCode = z.getCode();
                publishProgress(100);
                if (!mTBstate.isChecked()) {
                    resp = mApplication.getConnection().sendDataAndRcvResp("D#" + zoneCode + "#" + moduleCount + sent);
                } else {
                    // Zones with an ACTIVE program get 251 instead of the chosen temperature,
                    // which matches the temperature row being hidden when all zones are active.
                    if (z.getProgramStatus() == Constants.PROGRAM_STATUS.ACTIVE) {
                        resp = mApplication.getConnection().sendDataAndRcvResp("D#" + zoneCode + "#" + moduleCount +
                                sent + "251/");
                    } else {
                        resp = mApplication.getConnection().sendDataAndRcvResp("D#" + zoneCode + "#" + moduleCount +
                                sent + decimal + "/");
                    }
                }
                if (resp == null) {
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    return 2;
                }
                String parts[] = resp.split(",");
                // Only a plain OK moves on to the next zone; ER builds a message that names the
                // zone and compares the number of reply fields with the module count.
                switch (DirectMessage.getRespCode(resp)) {
                    case OK:
                        break;
                    case ER:
                        // REVIEW Cambiar por otro mensaje de error
                        mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
                                (parts.length - 1), moduleCount, z.getName()));
                        return 1;
                    default:
                        // REVIEW Cambiar por otro mensaje de un modo mas especifico
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        return 0;
                }
            }
            // 22 tells the handler that every zone accepted the setting, so the screen closes.
            return 22;
        }
    }
}
