package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.dbentities.General;

import java.lang.ref.WeakReference;

/**
 * <p>Changes the installation password, which Configuration and the reinstallation ask for, and
 * whether Configuration asks for it. The current password is asked first when one is stored, and
 * the new one twice.
 */
public class SettingsPasswords extends Activity {

    private static final String LOG_TAG = "SettingsPasswords";

    private EditText mETcurrent, mETnew, mETrepeat;
    private CheckBox mCBaskInConf;
    private NexhoApplication mApplication = null;
    private IncomingHandler mInHandler;
    private AlertDialog.Builder mAlertBox;
    private String mStoredPassword;

    /**
     * Callback before activity creation that initializes activity resources
     * @param savedInstanceState	Bundle with previous state if was saved
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings_passwords);
        createAlertBox();

        mApplication = (NexhoApplication) getApplication();

        // ****** Custom Title ******
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.settings_pwd_title);

        mETcurrent = (EditText) findViewById(R.id.et_settings_pwd_current);
        mETnew = (EditText) findViewById(R.id.et_settings_pwd_new);
        mETrepeat = (EditText) findViewById(R.id.et_settings_pwd_repeat);
        mCBaskInConf = (CheckBox) findViewById(R.id.cb_settings_pwd_conf);
        mInHandler = new IncomingHandler(this);

        // Without an installation there is nothing to protect.
        General general = mApplication.getDbHelper().getGeneral();
        if (general == null) {
            finish();
            return;
        }
        mStoredPassword = general.getInstalationPassword();
        if (mStoredPassword == null)
            mETcurrent.setVisibility(View.GONE);
        mCBaskInConf.setChecked(general.getRequestPasswdInModuleConf() != 0);

        findViewById(R.id.b_settings_pwd_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Callback called if activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();

        //check if we return from background
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            startActivity(Intent.makeRestartActivityTask(
                    new Intent(getApplicationContext(), MainActivity.class).getComponent()));
        }
    }

    /**
     * Method to create custom alert box dialogs
     */
    private void createAlertBox() {
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Stores the new password and the switch when the current password is right and the new one
     * is typed twice alike; otherwise shows why and stores nothing.
     */
    private void save() {
        String newPassword = mETnew.getText().toString();
        if (mStoredPassword != null && !mStoredPassword.equals(mETcurrent.getText().toString()))
            mInHandler.sendEmptyMessage(9);
        else if (newPassword.isEmpty() || !newPassword.equals(mETrepeat.getText().toString()))
            mInHandler.sendEmptyMessage(10);
        else
            new SaveAsyncTask(newPassword, mCBaskInConf.isChecked()).execute();
    }

    /**
     * Method to handle messages received on the message queue
     * @param msg		Message received on the queue by the handler
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            // database error
            case 1:
                mAlertBox.setTitle(R.string.error);
                mAlertBox.setMessage(R.string.op_err);
                break;
            // wrong current password
            case 9:
                mAlertBox.setTitle(R.string.wrong_pwd);
                mAlertBox.setMessage(null);
                break;
            // new password empty or typed differently
            case 10:
                mAlertBox.setTitle(R.string.config_pwd);
                mAlertBox.setMessage(R.string.settings_pwd_mismatch);
                break;
            // saved
            case 22:
                finish();
                return;
        }
        if (!isFinishing())
            mAlertBox.show();
    }

    /**
     * Handler of the message queue of the activity
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<SettingsPasswords> mActivity;

        IncomingHandler(SettingsPasswords activity) {
            mActivity = new WeakReference<SettingsPasswords>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsPasswords activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Stores the password and the "ask in configuration" switch in General: 22 when done, 1 on
     * error.
     */
    private class SaveAsyncTask extends AsyncTask<Void, Void, Integer> {
        private final String password;
        private final boolean askInConf;

        SaveAsyncTask(String password, boolean askInConf) {
            this.password = password;
            this.askInConf = askInConf;
        }

        @Override
        protected Integer doInBackground(Void... args) {
            ContentValues values = new ContentValues();
            values.put("instalationPassword", password);
            values.put("requestPasswdInModuleConf", askInConf ? 1 : 0);
            try {
                return mApplication.getDb().update("General", values, null, null) > 0 ? 22 : 1;
            } catch (Exception e) {
                Log.e(LOG_TAG, "SaveAsyncTask", e);
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            mInHandler.sendEmptyMessage(result);
            super.onPostExecute(result);
        }
    }
}
