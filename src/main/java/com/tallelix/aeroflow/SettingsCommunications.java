/*
 * Drives a settings screen that moves configuration between the phone's local database and a
 * device on the local network. It covers reinstalling, resynchronizing, sending data, receiving
 * data from another app and setting the device clock. Button handlers check Wi-Fi and the
 * installation flags kept on the application object, then start AsyncTasks. Each task shows its
 * own progress dialog and talks through the application's connection or raw UDP sockets on port
 * 6654. Tasks report back either by showing a numbered dialog or by posting a numeric code to
 * IncomingHandler, whose handleMessage chains the next step on the UI thread. Send and receive
 * both start with CheckSyncAsyncTask, which fills the ids that checkSync then compares with the
 * database.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.tallelix.aeroflow.comms.UDPConnection;
import com.tallelix.aeroflow.programs.Program;
import com.tallelix.aeroflow.programs.ProgramDay;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * Holds the sync and installation ids read from the device between CheckSyncAsyncTask and
 * checkSync, plus dialog builders reused by several flows; background tasks reach the UI only
 * through publishProgress, runOnUiThread or mInHandler.
 */
public class SettingsCommunications extends Activity {
	// /// Tipos de diálogos ///////////////////////////////////////////////////////////////////////
	/** Diálogo de operación no realizada */
	private static final int DIALOG_OPER = 1;
	/** Diálogo No hay conexión con el NExHo */
	private static final int DIALOG_NO_CONNECTION = 2;
	/** Diálogo de error en el comando enviado al NExHo */
	private static final int DIALOG_COMMAND_ERROR = 3;
	/** Error en la comunicación con el servidor. */
	private static final int DIALOG_COMMUNICATIONS_ERROR = 4;
	/** Mensaje de que necesita conectarse por wifi si quiere volver a instalar el NExHo */
	private static final int DIALOG_INITIAL_WIFI_REQUIRED = 5;
	/** Mensaje que indica que no se pudo enlazar el puerto UDP. */
	private static final int DIALOG_SOCKET_BIND_ERROR = 6;
	/** Mensaje de que la instalación es incorrecta. */
	private static final int DIALOG_WRONG_INSTALLATION = 7;
	/** Mensaje de que se necesista conexión Wi-Fi para realizar el comando. */
	private static final int DIALOG_WIFI_REQUIRED = 8;
	/** No se han recibido los datos. */
	private static final int DIALOG_RECEPTION_ERROR = 9;
	/** El firmware del NExHo es incorrecto. */
	private static final int DIALOG_FIRMWARE_ERROR = 10;
	
	// /// Tipos de mensajes //////////////////////////////////////////////////////////////////////
	private static final int DATA_TO_EXTERNAL_SERVER = 2;
	/**
	 * What value marking a Message passed to CommAsyncTask as a clock-setting command; it selects
	 * the 45000 wait instead of 5000 and, on an OPER reply, the dialog listing modules that did
	 * not answer instead of the generic one.
	 */
	private static final int SEND_HOUR = 1;

	// Tag para mensajes de log
	private static final String LOG_TAG = "SettingsCommunications";
	
	/**
	 * Readiness token exchanged on UDP port 6654: WantToReceiveTask sends this text to the device
	 * address and WantToSendTask waits for a datagram starting with it; both use the literal
	 * rather than this constant, so the two must stay equal.
	 */
	public static final String MSG_RCVR_READY = "RCVR_READY";
	
	// ///  Atributos ///////////////////////////////////////////////////////////////////////////////
	/** Objeto con información de la aplicación */
	private NexhoApplication mApplication = null;
	
	/** Manejador que procesará los mensajes recibidos */
	private IncomingHandler mInHandler;
	
	/**  Barra de progreso usada durante la sincronización */
	private ProgressDialog mProgressBar;
	
	/** Botón que forza la resincronización con los datos del NExHo y con el servidor */
	private Button mBresync;
	
	/** Botón que envía los datos almacenados en la base de datos del móvil al NExHo */
	private Button mBsend;
	
	/** Botón que fuerza el envío de todos los datos al móvil */
	private Button mBrecv;
	
	/** Botón que envía al NExHo la hora actual del sistema */
	private Button mBsendTime;
	
	/**
	 * Title-bar button that runs the same reinstall flow as the initial-installation menu item.
	 */
	private ImageButton mBreinstalll;

	/** Diálogo para preguntar por la clave de instalación */
	AlertDialog.Builder mPasswordDialog;
	
	/** Diálogo usado cuando se detecta una nueva instalación para indicar que se va a proceder a
	 * la sincronización de la App con el NExHo */
	private AlertDialog.Builder mNewInstallationDialog;
	
	/** Diálogo para preguntar por una resincronización de la App con el NExHo */
	private AlertDialog.Builder mSyncDialog;
	
	/** Contraseña interna de instalación */
	private String mInstalationPwd;
	
	/** Bandera recibida del NExHo en una respuesta con parámetro */
	private boolean mSendConnectivityDataFlag = false;

	/** Identificador de sincronización actual del servidor */
	private int mServerSyncID;

	/** Identificador ID1 de desincronización del NExHo */
	private int mIdA;

	/** Identificador ID2 de desincronización del NExHo */
	private int mIdB;
	
	/** Objeto encargado de gestionar la clonación entre aparatos. */
	private CloningManager mCM = null;
	
	// /// Métodos propios de Activity //////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, and the custom title layout can
		// only be set once the content view exists, so these three calls keep this order.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_communications);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_settings);
		
		mApplication = (NexhoApplication)getApplication();
		// The handler is created here on the main thread, so codes posted to it from background
		// tasks are processed by handleMessage on the UI thread.
		mInHandler = new IncomingHandler(this);
		
		// Must run before any flow that shows mNewInstallationDialog or mSyncDialog, because those
		// builders are only created here.
		createDialogs();
		
		mBresync = (Button)findViewById(R.id.b_settings_comm_resync);
		mBsend = (Button)findViewById(R.id.b_settinsg_comm_send_data);
		mBrecv = (Button)findViewById(R.id.b_settings_comm_recv_data);
		mBsendTime = (Button)findViewById(R.id.b_settings_comm_send_time);
		mBreinstalll = (ImageButton)findViewById(R.id.title_reinstall);
	    
		setButtonsActions();
	    
		// The cloning manager is shared by SynchronizationAsyncTask, InitialInstallationAsyncTask
		// and ReceiveDataAsyncTask, and is released in onDestroy.
		mCM = (mCM == null) ? new CloningManager(this, mApplication) : mCM; 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When the app returns from the background, it is marked as foreground again and the task
		// is restarted at MainActivity instead of resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask(
					new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}
	
	@Override
	protected void onDestroy() {
		// The cloning manager is finished before the activity is torn down by super.onDestroy.
		if (mCM != null)
			mCM.finish();
		super.onDestroy();
	}
	
	/**
	 * Builds the dialogs requested through showDialog(id); the Activity keeps the created dialog
	 * for each id and reuses it. Every listed id gives a non-cancelable alert whose OK button only
	 * closes it.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		try {
	    	switch (id) {
			case DIALOG_OPER:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.error)
										.setMessage(R.string.op_err)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();
			case DIALOG_NO_CONNECTION:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.impossible_conn)
										.setMessage(R.string.check_conn)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();
			case DIALOG_COMMAND_ERROR:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.command_error_title)
										.setMessage(R.string.command_error_msg)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();
			case DIALOG_COMMUNICATIONS_ERROR:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.error)
										.setMessage(R.string.server_comm_error_title)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();							
			case DIALOG_INITIAL_WIFI_REQUIRED:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.initial_installation)
										.setMessage(R.string.wifi_comm_required_title)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();
			case DIALOG_SOCKET_BIND_ERROR:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.socket_bind_error_title)
										.setMessage(R.string.socket_bind_error_msg)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();		
			case DIALOG_WRONG_INSTALLATION:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.wrong_installation_title)
										.setMessage(R.string.wrong_installation_msg)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();
			case DIALOG_WIFI_REQUIRED:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.wifi_comm_required_title)
										.setMessage(R.string.wifi_comm_required_msg)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();
			case DIALOG_RECEPTION_ERROR:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.not_received_error_title)
										.setMessage(R.string.not_received_error_msg)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();		
			case DIALOG_FIRMWARE_ERROR:
				return new AlertDialog.Builder(this,R.style.MyDialogTheme)
										.setCancelable(false)
										.setTitle(R.string.error_nexhont_firmware_title)
										.setMessage(R.string.error_nexhont_firmware_msg)
										.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.create();							
			default:
				return super.onCreateDialog(id);
			}
		} catch (WindowManager.BadTokenException e) {
			// A BadTokenException means the activity window is no longer valid; it is logged and
			// the base implementation's result is returned instead.
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		return super.onCreateDialog(id);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Only the initial-installation item is handled here; any other item goes to the base
		// implementation.
		switch (item.getItemId()) {
		case R.id.menu_initial_installation:
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	// Reinstalling needs Wi-Fi. getInstallationPassword returns null when General has no
	    	// row or the query fails, and then installation starts at once; otherwise the stored
	    	// password must be typed first.
	    	if ((mWifi != null) && (mWifi.isConnected())) {
	    		mInstalationPwd = getInstallationPassword();
	    		if (mInstalationPwd == null)
	    			new InitialInstallationAsyncTask().execute();
	    		else
	    			askForPassword(true);
	    	} else {
	    		showDialog(DIALOG_INITIAL_WIFI_REQUIRED);
	    	}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Si la instalación es una Reinstalación se pregunta por la contraseña correcta.
	 * @param configuring Indica si quieres cambiar la clave o indicarla porque es incorrecta.
	 */
	private void askForPassword(final boolean configuring) {
		// The input masks typed characters and disables suggestions; a new builder is made on
		// every call, so the title shows either the configuring prompt or the wrong-password
		// prompt for a retry.
		final EditText passwordInput = new EditText(this);
		passwordInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mPasswordDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mPasswordDialog.setCancelable(false);
		if (configuring) {
			mPasswordDialog.setTitle(R.string.config_pwd);
			mPasswordDialog.setMessage(R.string.unpair_app);
		} else
			mPasswordDialog.setTitle(R.string.wrong_pwd);
		mPasswordDialog.setView(passwordInput);
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			    }
			});
		mPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			    // Ocultar el teclado
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Ver si la clave es correcta
				if (passwordInput.getText().toString().compareTo(mInstalationPwd) == 0) {
					// On a match the local database is wiped before the new-installation dialog
					// asks to proceed, and its OK runs InitialInstallationAsyncTask. A mismatch
					// posts code 9, which makes handleMessage reopen this dialog with the
					// wrong-password title, looping until a match or Cancel.
					mApplication.getDbHelper().cleanDatabase();
					try {
						mNewInstallationDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
				} else
					mInHandler.sendEmptyMessage(9);
			}
		});
		try {
			mPasswordDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	
	/**
	 * Comprueba si es necesario resincronizar o no de acuerdo con los datos almacenados
	 * @return false si aún no es necesario, o si la instalación es incorrecta (queda marcada en la
	 * aplicación); true si es necesario realizar la sincronización con el NExHo y el servidor.
	 */
	private boolean checkSync() {
		// A mismatch in the installation ids stops here and marks the installation wrong; the
		// false result then means "do not resync", and callers use isWrongInstallation to tell it
		// apart from "already in sync".
		if (!chekNT()) {
			// Mostrar mensaje de instalación incorrecta.
			// No comprobar el resto, porque vamos a forzar la sincronización.
			showDialog(DIALOG_WRONG_INSTALLATION);
			mApplication.setWrongInstallation(true);
			return false;
		}
		
		Cursor cursor = null;
	    try {
	    	String cols[] = {"synchronizationId"};
	    	// Only the first row of General is read. Resync is needed when its synchronizationId
	    	// differs from mServerSyncID, when the table is empty or when the query fails; e.g.
	    	// stored 41 against reported 42 gives true. mServerSyncID is only meaningful after
	    	// CheckSyncAsyncTask has parsed a reply.
	    	cursor = mApplication.getDb().query("General", cols, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				int clientSyncID = cursor.getInt(0);
				if (clientSyncID != mServerSyncID)
					return true;
				else
					return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed())
					cursor.close();
			}
		}
	}
	
	/**
	 * Comprueba si hay problemas en el NExHo y se requiere resincronización
	 * 
	 * @return true si todo correcto; false si es necesario re-sincronizar
	 */
	private boolean chekNT() {
		// Compares the first row's instalationIdA and instalationIdB with mIdA and mIdB from the
		// last OPS1 reply; both must match for true. An empty table or a query error counts as a
		// mismatch.
		Cursor cursor = null;
	    try {
	    	String cols[] = {"instalationIdA", "instalationIdB"};
	    	cursor = mApplication.getDb().query("General", cols, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				int ta = cursor.getInt(0);
				int tb = cursor.getInt(1);
				if ((ta == mIdA) && (tb == mIdB))
					return true;
				else
					return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed())
					cursor.close();
			}
		}
	}
	
	private void createDialogs(){
		// Only builders are created here; every show() call on them builds a fresh dialog. The
		// new-installation dialog's OK starts InitialInstallationAsyncTask, the resync dialog's
		// Yes starts SynchronizationAsyncTask, and No does nothing.
		mNewInstallationDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mNewInstallationDialog.setTitle(R.string.initial_installation);
		mNewInstallationDialog.setMessage(R.string.initial_installation_msg);
		mNewInstallationDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new InitialInstallationAsyncTask().execute();
			}
		});
		
		mSyncDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mSyncDialog.setTitle(R.string.resynchronization_title);
		mSyncDialog.setMessage(R.string.resynchronization_msg);
		mSyncDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					new SynchronizationAsyncTask().execute();
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
				}
			}
		});
		mSyncDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
	
	/**
	 * Obtiene la contraseña de instalación del NExHo
	 * 
	 * @return Contraseña  de instalación del NExHo o null si no hay datos o si ocurre algún error
	 */
	private String getInstallationPassword() {
		// A null column value is replaced by a fixed default string, so an existing row yields a
		// non-null password; null comes back only with no row or on an error, and an error also
		// finishes the activity.
		Cursor cursor = null;
	    try {
	    	String cols[] = {"instalationPassword"};
	    	cursor = mApplication.getDb().query("General", cols, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				String result = cursor.getString(0);
				if (result == null) {
					result = "aeroflow";
				}
				return result;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return null;
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed())
					cursor.close();
			}
		}
	}
	
	private String getLocalNetMask() {
		String retval = "";
		
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if ((mWifi != null) && (mWifi.isConnected())) {
    		WifiManager wifiMgr = (WifiManager) getApplicationContext()
						              .getSystemService(WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	        int address = wifiInfo.getIpAddress();
	        
	        retval = String.format("%d.%d.%d", (address & 0xff),
                                           (address >> 8 & 0xff),
                                           (address >> 16 & 0xff));
	        retval += ".255";
    	} else {
    		return "255.255.255.255";
    	}
    	
    	return retval;
	}
	
	/**
	 * Asigna las acciones de los botones de la pantalla
	 */
	private void setButtonsActions() {
		// Runs the same Wi-Fi and password checks as the initial-installation menu item in
		// onOptionsItemSelected.
		mBreinstalll.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	if ((mWifi != null) && (mWifi.isConnected())) {
		    		mInstalationPwd = getInstallationPassword();
		    		if (mInstalationPwd == null)
		    			new InitialInstallationAsyncTask().execute();
		    		else
		    			askForPassword(true);
		    	} else {
		    		showDialog(DIALOG_INITIAL_WIFI_REQUIRED);
		    	}
	    	}
	    });
	    
	    
	    // Resync makes no Wi-Fi check here; a wrong installation first offers reinstallation, and
	    // blocked communications show the wrong-installation dialog instead of syncing.
	    mBresync.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		
	    		// Comprobación de instalación correcta
	    		if (mApplication.isWrongInstallation()) {
	    			try {
						mNewInstallationDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
					return;
	    		} 
	    		
	    		// ¿Se han bloqueado las Comunicaciones?
	    		if (mApplication.areCommunicationsBlocked()) {
	    			showDialog(DIALOG_WRONG_INSTALLATION);
	    			return;
	    		}
	    		
	    		try {
	    			new SynchronizationAsyncTask().execute();
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
				}
	    	}
	    });
	    
	    // Sending requires Wi-Fi and passing both installation checks; CheckSyncAsyncTask with
	    // "enviar" then fetches the device's sync state, and its code 23 leads handleMessage
	    // either to WantToSendTask or to the resync prompt.
	    mBsend.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		// Verificación de la existencia de la conexión wifi
	    		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	if ((mWifi != null) && (mWifi.isConnected())) {
		    		// Comprobación de instalación correcta
		    		if (mApplication.isWrongInstallation()) {
		    			mNewInstallationDialog.show();
		    			return;
		    		} 
		    		
		    		// ¿Se han bloqueado las Comunicaciones?
		    		if (mApplication.areCommunicationsBlocked()) {
		    			showDialog(DIALOG_WRONG_INSTALLATION);
		    			return;
		    		}
		    		
		    		new CheckSyncAsyncTask().execute("enviar");
		    	} else {
		    		showDialog(DIALOG_WIFI_REQUIRED);
		    	}
	    	}
	    });
	    
	    // Same checks as the send button, but "recibir" makes CheckSyncAsyncTask return code 24,
	    // which leads to the receive chain.
	    mBrecv.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		// Verificación de la existencia de la conexión wifi
	    		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	if ((mWifi != null) && (mWifi.isConnected())) {
		    		// Comprobación de instalación correcta
		    		if (mApplication.isWrongInstallation()) {
		    			mNewInstallationDialog.show();
		    			return;
		    		} else if (mApplication.areCommunicationsBlocked()) {
		    			showDialog(DIALOG_WRONG_INSTALLATION);
		    			return;
		    		}
		    		
		    		new CheckSyncAsyncTask().execute("recibir");
		    	} else {
					showDialog(DIALOG_WIFI_REQUIRED);
		    	}
	    	}
	    });
	    
	    // Unlike the send and receive buttons, no Wi-Fi check is made before setting the clock.
	    mBsendTime.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		// Comprobación de instalación correcta
	    		if (mApplication.isWrongInstallation()) {
	    			try {
						mNewInstallationDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
					return;
	    		} 
	    		
	    		// ¿Se han bloqueado las Comunicaciones?
	    		if (mApplication.areCommunicationsBlocked()) {
	    			showDialog(DIALOG_WRONG_INSTALLATION);
	    			return;
	    		}
	    		
	    		Calendar cal = Calendar.getInstance();
	    		int hours = cal.get(Calendar.HOUR_OF_DAY);
	    		int minutes = cal.get(Calendar.MINUTE);
	    		int seconds = cal.get(Calendar.SECOND);
	    		// Calendar numbers Sunday as 1 through Saturday as 7; the mapping below gives
	    		// Monday 2 → 0, Saturday 7 → 5 and Sunday → 6.
	    		int dow = cal.get(Calendar.DAY_OF_WEEK);
	    		// Día de la semana: lunes = 0 ... domingo = 6
	    		if (dow == Calendar.SUNDAY)
	    			dow = 6;
	    		else
	    			dow -= 2;
	    		// Day and month are zero-padded to two digits, the month is shifted from
	    		// Calendar's 0-based value, and the year is sent as year minus 2000 without
	    		// padding, so an offset below 10 stays one character.
	    		int day = cal.get(Calendar.DAY_OF_MONTH);
	    		int year = cal.get(Calendar.YEAR) - 2000;
	    		int month = cal.get(Calendar.MONTH) + 1;
	    		Message msg = new Message();
	    		// The command is "OPH", then HHMMSS, one weekday digit, "/", then DD,MM,YY and a
	    		// final "/"; e.g. 09:05:03 on a Tuesday starts "OPH0905031/".
	    		msg.obj = "OPH" + pad(hours) + pad(minutes) + pad(seconds) 
										+ dow + "/" 
										+ pad(day) + "," + pad(month) + "," + year + "/";
	    		msg.what = SEND_HOUR;
	
	    		new CommAsyncTask().execute(msg);
	    	}
	    	
			// Adds a leading zero only below 10, so 7 becomes "07" and 12 stays "12".
			private String pad (int num) {
				return (num >= 10) ? String.valueOf(num) : ("0" + num);
			}
	    });
	}
	
	/**
	 * Runs on the UI thread through IncomingHandler; the what values are the numeric codes posted
	 * by the tasks below, and code 2 shares DIALOG_NO_CONNECTION's value. Codes without a case are
	 * ignored.
	 */
	private void handleMessage(Message msg) {
		try {
			switch(msg.what) {
			case 0:		// Error al enviar la hora: módulos que no respondieron
				// msg.obj holds the module names already joined by CommAsyncTask.getModString and
				// is inserted into the send_time_error_msg format string.
				String msgStr = (String) msg.obj;
				try {
					AlertDialog.Builder builderCommandErr = new AlertDialog.Builder(this,R.style.MyDialogTheme);
					builderCommandErr.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builderCommandErr.setTitle(R.string.send_time_error_title);
					builderCommandErr.setMessage(String.format(getResources().getString(R.string.send_time_error_msg), msgStr));
					builderCommandErr.show();
				} catch (Exception e) {
					Log.e(LOG_TAG, "mHandler", e);
				}
				break;
			case 26:	// Avance de la sincronización
				// Each code-26 message moves the sync bar one of its nine steps; it relies on
				// mProgressBar having been created by SynchronizationAsyncTask.onPreExecute.
				mProgressBar.incrementProgressBy(1);
				break;
			case DIALOG_NO_CONNECTION:
				showDialog(DIALOG_NO_CONNECTION);
				break;
			case 15:	// Instalación inicial realizada
				// Both blocking flags are cleared before the automatic resync, because every
				// button checks them and would otherwise keep showing the reinstall or
				// wrong-installation dialogs.
				mApplication.setWrongInstallation(false);
				mApplication.setCommunicationsBlocked(false);
				new SynchronizationAsyncTask().execute();
				break;
			case 9:		// Clave de instalación incorrecta
				askForPassword(false);
				break;
			case 23:	// Envío autorizado
				// checkSync returns false both when in sync and when the installation ids mismatch
				// (which sets the wrong-installation flag and shows its dialog); only the first
				// case proceeds to WantToSendTask. true means the data differ and the user is
				// asked to resync first.
				if (!checkSync()) {
					if (!mApplication.isWrongInstallation())
						new WantToSendTask().execute();
				} else
					mSyncDialog.show();
				break;
			case 24:	// Recepción autorizada
				// Same decision as code 23, leading to WantToReceiveTask instead.
				if (!checkSync()) {
					if (!mApplication.isWrongInstallation())
						new WantToReceiveTask().execute();
				} else
					mSyncDialog.show();
				break;
			case 32:	// No se pudo enlazar el puerto UDP
				showDialog(DIALOG_SOCKET_BIND_ERROR);
				break;
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////  Clases ASyncTask ////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *  Clase que llama al servidor para que sincronice los datos del NExHo con el servidor.
	 */
	private class SynchronizationAsyncTask extends AsyncTask<Void, Integer, Integer> {
		
		@Override
        protected void onPreExecute() {
            // The bar is stored in a field rather than in the task because handleMessage case 26
            // advances it; its maximum is 9 steps.
            mProgressBar = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
            mProgressBar.setMessage(getString(R.string.synchronizing));
            mProgressBar.setCancelable(false);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressBar.setProgress(0);
            mProgressBar.setMax(9);
            // On LOLLIPOP_MR1 and later Context.getDrawable is used; older versions fall back to
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            	mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
            } else {
            	mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.customprogressbar));
            }
            mProgressBar.show();
            
            super.onPreExecute();
        }
		
		@Override
		protected Integer doInBackground(Void... args) {
			Constants.ServerRespCode result = null;
			
			try {
				// cloneInfo receives mInHandler, the same handler whose code 26 steps the bar.
				result = mCM.cloneInfo(mInHandler);
			} catch (NumberFormatException nfe) {
				// A malformed number is reported as a command error; any other exception finishes
				// the activity.
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;
			}catch (Exception e) {
				e.printStackTrace();
				finish();
				return null;
			}
			
			// CONN_ERR shows the no-connection dialog and OPER the operation-failed dialog; other
			// codes end without a dialog. Every path returns null, so onPostExecute only dismisses
			// the bar.
			if (result == Constants.ServerRespCode.CONN_ERR) {
				// No hay conexión con el servidor
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			} if (result == Constants.ServerRespCode.OPER) {
				// Operación no realizada
				publishProgress(DIALOG_OPER);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				// A BadTokenException here means the activity window is gone, and the dialog is
				// dropped.
				showDialog(values[0]);
			} catch (WindowManager.BadTokenException e) {
			
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
				if (result != null)
					mInHandler.sendEmptyMessage(result);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Excepción: " + e.getMessage());
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Clase que realiza una parametrización inicial con el NExHo.
	 */
	private class InitialInstallationAsyncTask extends AsyncTask<Void, Integer, Void> {
		ProgressDialog dialog;
		
		@Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SettingsCommunications.this,R.style.MyDialogTheme);
            dialog.setMessage(getString(R.string.waiting));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }
		
		@Override
		protected Void doInBackground(Void... args) {
			boolean anErrorHasOcurred = false;
			try {
				// A null result or an exception marks the installation wrong, so later button
				// presses offer reinstallation; an exception also shows the operation-failed
				// dialog.
				String result = mCM.startInitialInstallation(mInHandler);
				if (result == null)
					anErrorHasOcurred = true;							// Ha ocurrido un error
			} catch (Exception e) {
				publishProgress(DIALOG_OPER);
				anErrorHasOcurred = true;
				mApplication.setWrongInstallation(true);
			}
			// On success code 15 is posted; its handler clears the blocking flags and starts a
			// full synchronization.
			if (!anErrorHasOcurred)
				mInHandler.sendEmptyMessage(15);
			else
				mApplication.setWrongInstallation(true);		// Ha ocurrido algún error
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				showDialog(values[0]);
			} catch (WindowManager.BadTokenException e) {
			
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is already
				// detached; that case is ignored.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException ex) {}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Clase que obtiene el estado de sincronización a través del NExHo.
	 */
	private class CheckSyncAsyncTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog dialog;
		
		@Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
            dialog.setMessage(getString(R.string.checking_sync));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }
		
		@Override
		protected Integer doInBackground(String... args) {
			String response = null;
			
			// The reply must start with "OPOK,OPS1" and have at least nine comma-separated fields;
			// field 2 becomes the server sync id and fields 7 and 8 the installation ids checked
			// by chekNT. A null reply shows the no-connection dialog.
			response = mApplication.getConnection().sendDataAndRcvResp("OPS1/",5 ,5000);
			if (response == null) {
				// No hay conexion con el NExHo.
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			String[] cad = response.split(",");
			if (response.startsWith("OPOK,OPS1") && cad.length >= 9) {
				try {
					switch (DirectMessage.getRespCode(response)) {
					case OK_PARAM:
						// These fields are written on the background thread and read by checkSync
						// only after onPostExecute posts code 23 or 24, so the task's completion
						// orders the access.
						mServerSyncID = Integer.parseInt(cad[2]);
						mIdA = Integer.parseInt(cad[7]);
						mIdB = Integer.parseInt(cad[8]);
						// Autorizar la comunicación.
						if (args[0].equals("enviar"))
							return 23;
						else
							return 24;
					default :
						// Error genérico.
						publishProgress(DIALOG_COMMAND_ERROR);
						return null;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "CheckSyncAsyncTask. " + e.getMessage());
					// Error al obtener los datos de sincronización.
					publishProgress(DIALOG_COMMAND_ERROR);
					return null;
				}
			} else {
				// Error genérico.
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException ex) {}
			
			// A non-null result is 23 or 24, chosen from the argument given by the send or receive
			// button.
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Clase que se ocupa de realizar la comunicación con el NExHo a través de la red local.
	 */
	private class CommAsyncTask extends AsyncTask<Message, Integer, Integer> {
		ProgressDialog dialog;
		
		@Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
            dialog.setMessage(getString(R.string.checking));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }
		
		@Override
		protected Integer doInBackground(Message... args) {
			// args[0] is the Message built by the caller; its obj is the command text and its what
			// chooses the wait and the error handling.
			Message inMsg = args[0];
			String response = null;
			String inMessage = (String) inMsg.obj;
			if (inMsg.what == SEND_HOUR) {
				// doInBackground runs off the UI thread, so the dialog text is changed through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.setMessage(getString(R.string.setting_time));
					}
				});
				response = mApplication.getConnection().sendDataAndRcvResp(inMessage, 5, 45000);
			} else {
				response = mApplication.getConnection().sendDataAndRcvResp(inMessage, 5, 5000);
			}
			if (response == null) {
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			String[] answer = response.split(",");
			
			// OPOK ends silently and any code without a case shows the command error dialog.
			switch(DirectMessage.getRespCode(response))	{
			case OPER: 
				if (inMsg.what == SEND_HOUR) {
					// Leer la respuesta del NExHo y mostrar quién no respondió.
					String modulesNotResponding = getModString(answer);
					// obtainMessage(0, ...) carries the joined module names to handleMessage case
					// 0, which shows the send-time error dialog; other commands get the generic
					// operation-failed dialog.
					mInHandler.obtainMessage(0, modulesNotResponding).sendToTarget();
				} else
					publishProgress(DIALOG_OPER);
				break;
			case OK_PARAM:
				int codeCmd = 0;
				try {
					codeCmd = Integer.parseInt(answer[1]);
				} catch (Exception e) {
					publishProgress(DIALOG_COMMAND_ERROR);
					break;
				}
					
				// Field 1 equal to 1 sets the flag and any other number clears it; the task then
				// returns 13. A missing or non-numeric field shows the command error and returns
				// null.
				mSendConnectivityDataFlag = (codeCmd == 1) ? true : false;
				return 13;
			case OPOK:
				break;
			default:
				publishProgress(DIALOG_COMMAND_ERROR);
				break;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				showDialog(values[0]);
			} catch (WindowManager.BadTokenException e) {
			
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException ex) {}
			if (result != null)
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
		
		/**
		 * Skips field 0, the reply code, and maps every later field to a module name joined with
		 * ", "; e.g. a reply split into three fields yields two names. A non-numeric field throws
		 * NumberFormatException.
		 */
		private String getModString(String[] parts) {
			String retval = "";
			int j = parts.length;
			
			for (int i = 1; i < j; i++) {
				if (i != 1)
					retval += ", ";
				retval += getModuleTypeString(Integer.parseInt(parts[i]));
			}
			
			return retval;
		}
		
		/**
		 * Codes other than the four listed module types are shown as "?".
		 */
		private String getModuleTypeString(int code) {
			switch (code) {
			case Constants.CLIMATIZACION_CODE:
				return getString(R.string.temp);
			case Constants.CARGAS_CODE:
				return getString(R.string.others);
			case Constants.ILUMINACION_CODE:
				return getString(R.string.ligths);
			case Constants.PERSIANAS_CODE:
				return getString(R.string.blinds);
			default:
				return "?";
			}
		}
	}
	
	/**
	 * Clase que prepara al NExHo para recibir los datos y obtiene su dirección IP.
	 */
	private class WantToSendTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		/**
		 * mmNeedUpdateFlag is set when the device answers just "OP", and mmCommErr when the answer
		 * is otherwise unusable; onPostExecute reads both to choose dialogs.
		 */
		private boolean mmNeedUpdateFlag = false;
		private boolean mmCommErr = false;
		
		public WantToSendTask() {
			// The dialog is created in the constructor, which runs on the UI thread where
			// handleMessage creates this task.
			dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}
		
		@Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }
		
		@Override
		protected String doInBackground(Void... args) {
			String response = null;
			String ip = null;
			
			// Three reply shapes are handled: "OPOK" alone means the device announces itself on
			// UDP port 6654, "OPOK,<ip>" not starting with "OPOK,OPS" carries the address in field
			// 1, and anything else is rejected. A null reply leaves ip null.
			response = mApplication.getConnection().sendDataAndRcvResp("OPBS/", 5, 5000);
			if (response != null) {
				if (response.equals("OPOK")) {
					DatagramSocket socket = null;
					byte[] buf = new byte[16];
					DatagramPacket msg = new DatagramPacket(buf, buf.length);
					try {
						// Binds local port 6654 and waits up to 30 seconds for one datagram of at
						// most 16 bytes; only if it starts with RCVR_READY does its sender's
						// address become the target. A bind failure lands in the generic catch.
						socket = new DatagramSocket(6654);
						socket.setSoTimeout(30000);
						// Esperar a que el NExHo indique que está listo para recibir
						socket.receive(msg);
						if (new String(msg.getData(), 0, msg.getLength()).startsWith("RCVR_READY"))
							ip = msg.getAddress().getHostAddress();
					} catch (SocketTimeoutException ste) {
						try {
							// On timeout OPBI/ is sent as a plain datagram without awaiting a
							// reply; other failures send it through sendDataAndRcvResp. The
							// finally block closes the socket in every case.
							mApplication.getConnection().sendDatagram("OPBI/");
						} catch (IOException e) {
							// Este error se ignora.
						}
						return null;
					} catch (Exception e) {
						Log.e(LOG_TAG, "WantToSendTask", e);
						mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
						return null;
					} finally {
						if (socket != null)
							socket.close();
					}
				} else if ((!response.startsWith("OPOK,")) || (response.startsWith("OPOK,OPS"))) {
					// Respuesta no valida como el OPOK,OPS
					if (response.equals("OP"))
						mmNeedUpdateFlag = true;
					else
						mmCommErr = true;
					return null;
				} else {
					// Field 1 of "OPOK,<ip>" is taken as the device address.
					ip = response.split(",")[1];
				}
			}
			
			// Comprobar la IP y esperar 3 segundos
			if (ip != null) {
				try {
					// getByName checks that the text resolves; a failure clears ip and sends
					// OPBI/. The 3-second pause happens only for a usable address, before the send
					// task starts.
					InetAddress.getByName(ip);
					Thread.sleep(3000);
				} catch (UnknownHostException uhe) {
					ip = null;
					mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
				} catch (InterruptedException e) {
					// Este error se ignora.
				}
			}
			
			return ip;
		}
		
		@Override
		protected void onPostExecute(String ip) {
			try {
				// Unless a command error was flagged, SendDataAsyncTask starts with the result,
				// where a null ip means broadcasting to the local network. Exceptions in this
				// block are discarded.
				if (mmCommErr)
					showDialog(DIALOG_COMMAND_ERROR);
				else
					new SendDataAsyncTask().execute(ip);		// Realiza todo el proceso de envío de los datos
				if (mmNeedUpdateFlag)
					showDialog(DIALOG_FIRMWARE_ERROR);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) { }
			super.onPostExecute(ip);
		}
	}
	
	/**
	 * Clase que prepara al NExHo para la recepción de datos en el móvil.
	 */
	private class WantToReceiveTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Outcome codes from doInBackground: NEWWAY when the device confirmed a UDP handshake,
		 * OLDWAY otherwise (the initial value, kept after a null reply, an "OP" reply or a failed
		 * handshake), COMMANDERR for any other invalid reply.
		 */
		private static final int NEWWAY = 1;
		private static final int OLDWAY = 2;
		private static final int COMMANDERR = 3;
		private ProgressDialog dialog;
		private boolean mmNeedUpdateFlag = false;
		
		public WantToReceiveTask() {
			dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}
		
		@Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }
		
		@Override
		protected Integer doInBackground(Void... args) {
			String response = null;
			String ip = null;
			int way = OLDWAY;
			
			response = mApplication.getConnection().sendDataAndRcvResp("OPBR/", 5, 5000);
			if (response != null) {
				if (response.equals("OPOK")) {
					
					way = NEWWAY;
				} else if ((!response.startsWith("OPOK,")) || (response.startsWith("OPOK,OPS"))) {
					// Respuesta no valida como el OPOK,OPS
					if (response.equals("OP"))
						mmNeedUpdateFlag = true;
					else {
						way = COMMANDERR;
						// An invalid reply is followed by OPBI/ to close the exchange on the
						// device side.
						mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
					}
				} else {
					ip = response.split(",")[1];
					
					try {
						// With "OPOK,<ip>", a LAN UDPConnection to that address on port 6654 sends
						// RCVR_READY; only if that succeeds is the new way used, otherwise OPBI/
						// is sent and the old way remains.
						UDPConnection udpC = new UDPConnection(Prefs.getIdu(SettingsCommunications.this), 
						                                       mApplication.getNodeServerInUse(), 
						                                       6654, 
						                                       ip, 
						                                       UDPConnection.ConnType.LAN);
						udpC.sendDatagram("RCVR_READY");
						way = NEWWAY;
					} catch (Exception e) {
						Log.e(LOG_TAG, "WantToReceiveTask", e);
						mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
					}
				}
			}
			
			return way;
		}
		
		@Override
		protected void onPostExecute(Integer way) {
			try {
				// NEWWAY and OLDWAY both start ReceiveDataAsyncTask; the boolean only decides
				// whether a reception failure is reported back to the device.
				switch (way) {
				case NEWWAY:
					new ReceiveDataAsyncTask().execute(true);			// Realiza todo el proceso de recepción de los datos
					break;
				case OLDWAY:
					new ReceiveDataAsyncTask().execute(false);			// Realiza todo el proceso de recepción de los datos
					break;
				case COMMANDERR:
					showDialog(DIALOG_COMMAND_ERROR);
					break;
				default:
					showDialog(DIALOG_OPER);
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (mmNeedUpdateFlag)
					showDialog(DIALOG_FIRMWARE_ERROR);
			} catch (Exception e) { }
			super.onPostExecute(way);
		}
	}
	
	/**
	 * Clase que realiza la recepción en el móvil de los datos de otra aplicación.
	 */
	private class ReceiveDataAsyncTask extends AsyncTask<Boolean, Integer, Integer> {
		private ProgressDialog dialog;
		
		public ReceiveDataAsyncTask() {
			dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}
		
		@Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }
		
		@Override
		protected Integer doInBackground(Boolean... args) {
			boolean newWayFlag = false;
			// Without an argument the old way is assumed.
			if ((args != null) && (args.length > 0))
				newWayFlag = args[0];
			
			// cloneInfoFromAnotherApp performs the whole reception. CONN_ERR shows the reception
			// error and, in the new way, sends OPBI/ as a datagram; APP_ERROR returns 21 for the
			// handler; ER shows operation-failed; any other code ends silently.
			Constants.ServerRespCode result = mCM.cloneInfoFromAnotherApp();
			if (result == Constants.ServerRespCode.CONN_ERR) {
				publishProgress(DIALOG_RECEPTION_ERROR);		// Error --> No se ha podido recibir
				if (newWayFlag) {
					// Indicarle al NExHo un error.
					try {
						mApplication.getConnection().sendDatagram("OPBI/");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			} else if (result == Constants.ServerRespCode.APP_ERROR) {
				return 21;
			} else if (result == Constants.ServerRespCode.ER) {
				publishProgress(DIALOG_OPER);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				showDialog(values[0]);
			} catch (WindowManager.BadTokenException e) {
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer errCode) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException ex) {
				// No se hace nada.
			}
			if (errCode != null)
				mInHandler.sendEmptyMessage(errCode);
			super.onPostExecute(errCode);
		}
	}
	
	/**
	 * Clase que realiza el envío de datos al NExHo.
	 */
	private class SendDataAsyncTask extends AsyncTask<String, Integer, Integer> {
		
		private ProgressDialog dialog;
		
		public SendDataAsyncTask() {
			
			dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}
		
		@Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.connecting_nexho));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... args) {
			// Builds one XML document in this order: declaration and root tag, zones read with
			// type 0, load zones, heating programs, closing tag; only the first five slots of the
			// array are used.
			String[] configArray = new String[8];
			String outgoingMsg = "";
			String ip = null;
			
			if ((args != null) && (args.length > 0))
				ip = args[0];
			
			try {
				configArray[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>";
				
				configArray[1] = "<zones>";
				for (Zone z : Zone.getAllZones(mApplication.getDb(), 0)) {
					configArray[1] += "<zone>";
					configArray[1] += "<identifier>" + z.getCode() + "</identifier>";
					// Names are HTML-escaped and their commas written as the &#44; character
					// reference, so no literal comma from a name reaches the payload.
					configArray[1] += "<zonename>" + TextUtils.htmlEncode(z.getName()).replace(",", "&#44;") + "</zonename>";
					configArray[1] += "</zone>";
				}
				configArray[1] += "</zones>";
				
				configArray[2] = "<zoneloads>";
				// Load zones are those read with CARGAS_CODE.
				for (Zone z : Zone.getAllZones(mApplication.getDb(), Constants.CARGAS_CODE)) {
					configArray[2] += "<zoneload>";
					configArray[2] += "<zoneloadidentifier>" + z.getCode() + "</zoneloadidentifier>";
					configArray[2] += "<zoneloadname>" + TextUtils.htmlEncode(z.getName()).replace(",", "&#44;") + "</zoneloadname>";
					configArray[2] += "</zoneload>";
				}
				configArray[2] += "</zoneloads>";
				
				configArray[3] = "<heatingprograms>";
				// One heatingprogram element is written per stored program day, repeating the
				// program's zone and status; e.g. a program with seven days gives seven elements.
				for (Program p : Program.getPrograms(mApplication.getDb(), Constants.CLIMATIZACION_CODE)) {
					for (ProgramDay dayProgram : ProgramDay.getProgramDays(mApplication.getDb(), p.getId())) {
						configArray[3] += "<heatingprogram>";
						configArray[3] += "<associatedheatingzoneid>" + p.getAssociatedZone() + "</associatedheatingzoneid>";
						configArray[3] += "<heatingprogramstatus>" + p.getStatus() + "</heatingprogramstatus>";
						configArray[3] += "<dayofweek>" + dayProgram.day + "</dayofweek>";
						// Block 1 is always written; times are minutes of the day formatted by
						// formatTime, and commands get a "°C" suffix.
						configArray[3] += "<block1init>" + formatTime(dayProgram.block1Init) + "</block1init>";
						configArray[3] += "<block1finish>" + formatTime(dayProgram.block1Finish) + "</block1finish>";
						configArray[3] += "<block1command>" + dayProgram.block1Command + "°C</block1command>";
						// A block whose start is -1 is unused and written as empty tags, so every
						// element carries tags for all six blocks.
						if (dayProgram.block2Init != -1) {
							configArray[3] += "<block2init>" + formatTime(dayProgram.block2Init) + "</block2init>";
							configArray[3] += "<block2finish>" + formatTime(dayProgram.block2Finish) + "</block2finish>";
							configArray[3] += "<block2command>" + dayProgram.block2Command + "°C</block2command>";
						} else {
							configArray[3] += "<block2init></block2init>";
							configArray[3] += "<block2finish></block2finish>";
							configArray[3] += "<block2command></block2command>";
						}
						if (dayProgram.block3Init != -1) {
							configArray[3] += "<block3init>" + formatTime(dayProgram.block3Init) + "</block3init>";
							configArray[3] += "<block3finish>" + formatTime(dayProgram.block3Finish) + "</block3finish>";
							configArray[3] += "<block3command>" + dayProgram.block3Command + "°C</block3command>";
						} else {
							configArray[3] += "<block3init></block3init>";
							configArray[3] += "<block3finish></block3finish>";
							configArray[3] += "<block3command></block3command>";
						}
						if (dayProgram.block4Init != -1) {
							configArray[3] += "<block4init>" + formatTime(dayProgram.block4Init) + "</block4init>";
							configArray[3] += "<block4finish>" + formatTime(dayProgram.block4Finish) + "</block4finish>";
							configArray[3] += "<block4command>" + dayProgram.block4Command + "°C</block4command>";
						} else {
							configArray[3] += "<block4init></block4init>";
							configArray[3] += "<block4finish></block4finish>";
							configArray[3] += "<block4command></block4command>";
						}
						if (dayProgram.block5Init != -1) {
							configArray[3] += "<block5init>" + formatTime(dayProgram.block5Init) + "</block5init>";
							configArray[3] += "<block5finish>" + formatTime(dayProgram.block5Finish) + "</block5finish>";
							configArray[3] += "<block5command>" + dayProgram.block5Command + "°C</block5command>";
						} else {
							configArray[3] += "<block5init></block5init>";
							configArray[3] += "<block5finish></block5finish>";
							configArray[3] += "<block5command></block5command>";
						}
						if (dayProgram.block6Init != -1) {
							configArray[3] += "<block6init>" + formatTime(dayProgram.block6Init) + "</block6init>";
							configArray[3] += "<block6finish>" + formatTime(dayProgram.block6Finish) + "</block6finish>";
							configArray[3] += "<block6command>" + dayProgram.block6Command + "°C</block6command>";
						} else {
							configArray[3] += "<block6init></block6init>";
							configArray[3] += "<block6finish></block6finish>";
							configArray[3] += "<block6command></block6command>";
						}
						configArray[3] += "</heatingprogram>";
					}
				}
				configArray[3] += "</heatingprograms>";
				configArray[4] = "</configuration>";
				String xmlMsg = configArray[0] + configArray[1] + configArray[2] + configArray[3] + configArray[4];
				
				outgoingMsg = new String(xmlMsg.getBytes(), "UTF-8");
			} catch (Exception e) {
				publishProgress(DIALOG_COMMUNICATIONS_ERROR);		// Error desconocido
				return null;
			}
			
			
			// The payload is cut into chunks of 1400 characters.
			int maxChar = 1400;
			DatagramSocket ds = null;
			try {
				String msgFrag = outgoingMsg;
				ds = new DatagramSocket();
				
				InetAddress address = null;
				// Without an address from WantToSendTask the datagrams are broadcast to the
				// address built by getLocalNetMask.
				if (ip == null) {
					ds.setBroadcast(true);
					address = InetAddress.getByName(getLocalNetMask());
				} else
					address = InetAddress.getByName(ip);
				
				boolean success = false;
				
				// Length / 1400 + 1 fragments: e.g. 3000 characters give 3 fragments of 1400, 1400
				// and 200. When the length is an exact multiple, e.g. 2800, the last fragment is
				// empty.
				int numberOfFragment = (msgFrag.length() / maxChar) + 1;
				String cadHeader = ",,";
				String msgTmp = null;
				DatagramPacket dp = null;
				
				// Ciclo de intentos
				int tries = 0;
				// Each fragment is prefixed ",,index,lastIndex,,"; with three fragments they start
				// ",,0,2,,", ",,1,2,," and ",,2,2,,". All but the last are sent without waiting;
				// only the last is followed by the ACK wait.
				do {
					// Enviar la información
					for (int i=0; i<(numberOfFragment-1); i++) {
						// Generar los mensajes
						msgTmp = cadHeader + i + "," + (numberOfFragment-1) + ",,"
								 + msgFrag.substring(i*maxChar, (i*maxChar)+maxChar);
						
						// Fragment bytes use the platform default charset and go to port 6654 on
						// the chosen address.
						dp = new DatagramPacket(msgTmp.getBytes(), msgTmp.getBytes().length);
						dp.setAddress(address);
						dp.setPort(6654);
						// Enviar el mensaje
						ds.send(dp);
					}
					msgTmp = cadHeader + (numberOfFragment-1) + "," + (numberOfFragment-1) + ",,"
							 + msgFrag.substring((numberOfFragment-1)*maxChar);
					dp = new DatagramPacket(msgTmp.getBytes(), msgTmp.getBytes().length);
					dp.setAddress(address);
					dp.setPort(6654);
					
	        		// Enviar el último fragmento y esperar ACK
					DatagramSocket dsAck = null;
	        		try {
						byte[] buf = new byte[8];
						DatagramPacket dp1 = new DatagramPacket(buf, buf.length);
						// The ACK socket is bound to local port 6654 before the last fragment is
						// sent, so an early reply already has a socket to arrive at; each receive
						// waits up to 5 seconds.
						dsAck = new DatagramSocket(6654);
						
						dsAck.setSoTimeout(5000);
				        ds.send(dp);
			        	// With a known address, datagrams starting with ",," are skipped and the
			        	// first other reply must be exactly "ACK". When broadcasting, no ACK is
			        	// awaited and one pass counts as success.
			        	if (ip != null) {
			        		String resp;
			        		do {
			        			dsAck.receive(dp1);
			        			resp = new String(dp1.getData(), 0, dp1.getLength());
			        		} while (resp.startsWith(",,"));
				    		if (resp.equals("ACK"))
				    			success = true;
			        	} else
			        		success = true;
			        } catch (SocketTimeoutException ste) {
			        	Log.i(LOG_TAG, "SendDataAsyncTask --> Timeout");
			        } catch (Exception e) {
						Log.e(LOG_TAG, "SendDataAsyncTask", e);
			        } finally {
			        	if (dsAck != null)
			        		dsAck.close();
			        }
	        		// Si no ha habido éxito seguir intentándolo
	        	} while ((++tries <= 5) && (!success));
				
				// The loop allows up to six passes, the first plus five retries, each resending
				// every fragment. If none succeeds the communications error is shown; OPBI/ is
				// sent in either case.
				if (!success)
					publishProgress(DIALOG_COMMUNICATIONS_ERROR);
				// Avisar al NExHo del fin del envío
				mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
			} catch (Exception e) {
				publishProgress(DIALOG_COMMUNICATIONS_ERROR);		// Algún tipo de error
			} finally {
				if (ds != null)
					ds.close();
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer errCode) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (errCode != null)
				mInHandler.sendEmptyMessage(errCode);
			super.onPostExecute(errCode);
		}
		
		/**
		 * Converts minutes since midnight into "HH:MM:00"; e.g. 450 gives "07:30:00" and 1439
		 * gives "23:59:00".
		 */
		private String formatTime(int minutesOfTheDay) {
			int hour = minutesOfTheDay / 60;
			int minute = minutesOfTheDay % 60;
			return pad(hour) + ":" + pad(minute) + ":" + pad(0);
		}
		
		private String pad (int num) {
			return (num >= 10) ? String.valueOf(num) : ("0" + num);
		}
	}
	
	/*
	 * Manejador que reenvía los mensajes recibidos a la actividad.
	 */
	static class IncomingHandler extends Handler {
        /**
         * A weak reference lets a destroyed activity be collected while messages are still queued;
         * such messages are then dropped.
         */
        private final WeakReference<SettingsCommunications> mActivity; 

        /**
         * Handler's no-argument constructor binds to the current thread's Looper, which is the
         * main thread because the handler is built in onCreate.
         */
        IncomingHandler(SettingsCommunications activity) {
        	mActivity = new WeakReference<SettingsCommunications>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	SettingsCommunications activity = mActivity.get();
        	if (activity != null) {
        		activity.handleMessage(msg);
        	}
        }
    }
}
