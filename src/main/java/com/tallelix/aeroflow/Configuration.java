package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallelix.aeroflow.utils.Constants;

import java.lang.ref.WeakReference;

public class Configuration extends Activity {

	private static final String LOG_TAG = "Configuration";
	
	private NexhoApplication mApplication = null;
	// Para manejar los mensajes recibidos
	private IncomingHandler mIncomingHandler;
	
	private ImageView mIVicon;
	private Button mBaddZone, mBdelZone, mBeditZone, mBinsertPassword;
	private LinearLayout mLLfullScreen, mLLwrongPassword;
	
	AlertDialog.Builder mPasswordDialog;
	private AlertDialog.Builder mAlertBox;
	
	private String mConfPassword;
	
	// Tipo de módulo recibido en el intent (199 -> climatización)
	private int mModuleType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_actions);
		mApplication = (NexhoApplication)this.getApplication();
		
		// For receiving messages from inner classes
		mIncomingHandler = new IncomingHandler(this);
		
		createAlertBox();
		
		mLLfullScreen = (LinearLayout) findViewById(R.id.ll_conf_actions);		
		mIVicon = (ImageView) findViewById(R.id.iv_conf_icon);
		mBaddZone = (Button) findViewById(R.id.b_config_add);
		mBeditZone = (Button) findViewById(R.id.b_config_edit);
		mBdelZone = (Button) findViewById(R.id.b_config_rmv);
		mLLwrongPassword = (LinearLayout) findViewById(R.id.ll_wrong_password);
		mBinsertPassword = (Button)findViewById(R.id.b_insert_password);
		
		// Recuperamos el tipo de módulo
		Intent intent = getIntent();
		mModuleType = intent.getIntExtra("ModuleType", -1);
			
		// A missing extra falls back to -1. The activity closes before any password or button
		// setup runs.
		if (mModuleType == -1) {
			finish();
			return;
		}
		
		// Requerir contraseña al usuario si está habilitada la opción de pedir password
		requestPassword();		
		
		// Pone el icono
		setIcon();
		
		// Asigna las acciones a los botones
		setButtonsActions();
		
	}
	
	private void handleMessage(Message msg){
		
		switch (msg.what){
	     	
			// Muestra el mensaje de aviso
			case 0:
				// This applies the same closing check to the alert box.
				if (!isFinishing()) 
					mAlertBox.show();
				break;
			
			// Contraseña incorrecta: se vuelve a pedir
            case 9:
            	// This reopens the dialog with cancelling allowed but the "wrong password" title.
            	// It keeps looping until the user enters the right text or presses cancel.
            	askForPassword(false);
        		break;
        		
            
		}
	}

	private void createAlertBox() {
		// Create a simple message box
		mAlertBox = new AlertDialog.Builder(Configuration.this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Nothing to do
           } } ); 
	} 
	
	@Override
    protected void onResume() {
        
		super.onResume();
    	
    	// If we are in background when activity shows up, we redirect to main activity
        if (MyLifecycleHandler.isApplicationInBackground()) {
        	
        	// The flag is cleared first so that the resume of the activity started here does not
        	// redirect again.
        	MyLifecycleHandler.setApplicationIsInForeground();
        	// Salimos al main activity en caso de que estemos en background
        	Intent restartIntent = new Intent ( getApplicationContext(), MainActivity.class );
            // This clears the current task and starts the main activity as its root.
            Intent intent = Intent.makeRestartActivityTask(restartIntent.getComponent());
            startActivity(intent);
        }
    	
    }
	
	
	// Obtiene la contraseña de configuración del sistema
	private String getConfPwd(){		
		String returnedPwd;
				
		Cursor cursor = null;
		try {

			String[] columns = new String[] {"instalationPassword"};
			cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);

			// Only the first row is used. An empty table or a query error yields null.
			if  (cursor.moveToFirst()) 
				// La contraseña se encuentra en el primer registro de la base de datos
				returnedPwd = cursor.getString(0);									
			else
				returnedPwd = null;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			returnedPwd = null;
		}
		finally {
		    if (cursor != null && !cursor.isClosed()) 
		        cursor.close();
		}
		
		return returnedPwd;
	}
	
	// Requerimos contraseña de configuración al usuario
	private void requestPassword () {
		
		// Deshabilita los ítems de configuración
		mLLfullScreen.setVisibility(View.GONE);
		mBaddZone.setVisibility(View.GONE);
		mBdelZone.setVisibility(View.GONE);
		mBeditZone.setVisibility(View.GONE);
		mLLwrongPassword.setVisibility(View.GONE);
		
		Cursor cursor = null;
		try {
			
			String[] columns = new String[] {"requestPasswdInModuleConf"};
			cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);

			// Si la consulta no tiene resultados, habilita los ítems de configuración
			if (cursor == null || !cursor.moveToFirst()) {
				
				mLLfullScreen.setVisibility(View.VISIBLE);
				mBaddZone.setVisibility(View.VISIBLE);
				mBdelZone.setVisibility(View.VISIBLE);
				mBeditZone.setVisibility(View.VISIBLE);
				mLLwrongPassword.setVisibility(View.GONE);
				return;
			}
						
			// Ya se sabe que hay un registro en la base de datos, entonces lo obtiene
			// Si la contraseña no está habilitada, habilita los ítems de configuración
			if  (cursor.getInt(0) == 0) {
				
				mLLfullScreen.setVisibility(View.VISIBLE);
				mBaddZone.setVisibility(View.VISIBLE);
				mBdelZone.setVisibility(View.VISIBLE);
				mBeditZone.setVisibility(View.VISIBLE);
				mLLwrongPassword.setVisibility(View.GONE);
				return;
			}
			
			// La contraseña está encendida, por lo que se debe verificar
			mConfPassword = getConfPwd();				
			askForPassword(true);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			// Any failure while reading the setting closes the activity rather than leaving the
			// items hidden.
			finish();
		}
		
		finally {
		    // The early returns inside the try still pass through here, so the cursor is closed on
		    // every path.
		    if (cursor != null && !cursor.isClosed()) 
		        cursor.close();
		} 	
	}
	
	// Diálogo para solicitar la contraseña
	private void askForPassword(boolean allowCancel){
		
		final EditText editText = new EditText(this);
		// Suggestions are turned off and the characters are masked while typing.
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		mPasswordDialog = new AlertDialog.Builder(Configuration.this, R.style.MyDialogTheme);
		// Back and touches outside the dialog cannot dismiss it, so the only ways out are the two
		// buttons.
		mPasswordDialog.setCancelable(false);
		
		// Solicita el password
		if (allowCancel) 
			mPasswordDialog.setTitle(R.string.config_pwd);
		else
			mPasswordDialog.setTitle(R.string.wrong_pwd);
		mPasswordDialog.setView(editText);		
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() { 
			// Cancelling leaves the items hidden and shows the wrong-password panel. The panel's
			// button runs requestPassword again.
			public void onClick(DialogInterface dialog, int which) { 
				// Imposible acceder
				
				// Deshabilita los ítems de configuración
				mLLfullScreen.setVisibility(View.GONE);
				mBaddZone.setVisibility(View.GONE);
				mBdelZone.setVisibility(View.GONE);
				mBeditZone.setVisibility(View.GONE);
				mLLwrongPassword.setVisibility(View.VISIBLE);
				
	    	} 
	    });
		
	    mPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() { 
	    	public void onClick(DialogInterface dialog, int which) { 
	    		// Verifica si la clave es correcta
	    		if ( editText.getText().toString().equals(mConfPassword) ){
	    			
	    			// Habilita los ítems de configuración
					mLLfullScreen.setVisibility(View.VISIBLE);
					mBaddZone.setVisibility(View.VISIBLE);
					mBdelZone.setVisibility(View.VISIBLE);
					mBeditZone.setVisibility(View.VISIBLE);
					mLLwrongPassword.setVisibility(View.GONE);
					
	    		}
	    		else	    		
	    			// Avisa al handler para volver a pedir la contraseña
	    			mIncomingHandler.sendEmptyMessage(9);
	    		
	    	} } );
	    
	    // The dialog is not shown on an activity that is already closing.
	    if (!isFinishing())
	    	mPasswordDialog.show();
	    
	}
	
	
	/*
	 * Define las acciones de los botones
	 */
	private void setButtonsActions() {
		
		mBaddZone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
								
				// Iniciar la siguiente activity
				Intent myIntent = new Intent(Configuration.this, ConfigZone.class);
				// The module type is forwarded unchanged to each configuration screen.
				myIntent.putExtra("ModuleType", mModuleType);
				startActivity(myIntent);
	    	}
		});
		
		mBeditZone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
								
				// Iniciar la siguiente activity
				Intent myIntent = new Intent(Configuration.this, ConfigEditZone.class);
				myIntent.putExtra("ModuleType", mModuleType);
				startActivity(myIntent);
	    	}
		});
		
		mBdelZone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				
				// Iniciar la siguiente activity
				Intent myIntent = new Intent(Configuration.this, ConfigDeleteZone.class);
				myIntent.putExtra("ModuleType", mModuleType);
				startActivity(myIntent);				
			}
		});
		
		mBinsertPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					
				requestPassword();
	    	} 
		});
				
	}
	
	/**
	 * A module type of 199 gets the climate-control icon. Any other value gets the generic one.
	 */
	private void setIcon() {
		
		// Pone el icono en el ImageView
		if (mModuleType != Constants.CLIMATIZACION_CODE)
			mIVicon.setImageResource(R.drawable.img_otros_equipos);
		else
			mIVicon.setImageResource(R.drawable.img_climatizacion);
	}
	
	
	/*
	 * Handler que reenvía los mensajes a la actividad
	 */
	static class IncomingHandler extends Handler {
		
		/**
		 * A weak reference means a message still queued cannot keep a destroyed activity alive. If
		 * the activity is already gone, the message is dropped.
		 */
		private final WeakReference<Configuration> mActivity; 
		IncomingHandler(Configuration activity) { 
			
			mActivity = new WeakReference<Configuration>(activity); 	    		 
		} 

		@Override 
		public void handleMessage(Message msg){
			
			Configuration activity = mActivity.get(); 
			if (activity != null)
				activity.handleMessage(msg);	    	     
		}
	}
	
}
