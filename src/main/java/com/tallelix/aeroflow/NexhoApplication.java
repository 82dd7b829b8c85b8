package com.tallelix.aeroflow;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallelix.aeroflow.comms.UDPConnection;
import com.tallelix.aeroflow.utils.Prefs;

import java.net.UnknownHostException;

/**
 * Holds the application-wide database handle, the UDP connection and the state flags shared by
 * activities.
 */
public class NexhoApplication extends Application {

    //  UDP working variables
    private UDPConnection connection;
    //  Database working variables
    private SQLiteDatabase db;
    private DataBaseHelper dbh;
    ///flag that indicate that communications are blocked
    private boolean communicationsBlocked = false ;
    private boolean wrongInstallation = false;
    private String NT_IP = null;

    // Indicates if working in alternate mode.
    private boolean usingAlternate = false;
    private int actualNodeServer = 0;

    private Cursor cursor = null;
    public static String PACKAGE_NAME = "com.tallelix.aeroflow";
    /*
     *  Mandatory method that corresponds to the the universal entry point of an android application.
     */
	@Override
	public void onCreate() {
        // The static is overwritten with the package name reported at runtime.
        PACKAGE_NAME = getApplicationContext().getPackageName();
        // Creation failures are only logged and leave the field null; the getters below retry
        // creation.
        try {
        	dbh = new DataBaseHelper(this);
			db = dbh.getDb();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
            this.connection = new UDPConnection(Prefs.getIdu(this), actualNodeServer);
        } catch (Exception e) {
			e.printStackTrace();
		}

		// Initialised here so activities can ask whether the application went to the background.
		MyLifecycleHandler.init(this);
        super.onCreate();
	}
    @Override
	public void onTerminate() {
        if(db != null && db.isOpen()){
            db.close();
        }
        if(cursor != null && !cursor.isClosed()) {
        	cursor.close();
        }
        super.onTerminate();
	}


    //  Methods for working with UDP connection
    //  ----------------------------------------------------------------------------------------------------------------------------------
    /*
     *  Method for returning the single instance of the UDPConnection, creating it if needed.
     */
    public UDPConnection getConnection() {
		try {
			// Recreates the connection lazily, but still returns null if construction throws.
			if(this.connection == null) {
				this.connection = new UDPConnection(Prefs.getIdu(this), actualNodeServer);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return connection;
	}
    

    public void setConnection(UDPConnection connection) {
		this.connection = connection;
	}
    //  Methods for working with database connection
    //  ----------------------------------------------------------------------------------------------------------------------------------
    /*
     *  Method for returning the instance of a SQLitDatabase object.
     */
    public SQLiteDatabase getDb() {
        try {
            // Reopens the database if it was closed. It returns null if opening fails.
            if(dbh == null){
                dbh = new DataBaseHelper(this);
                db = dbh.getDb();
            }else if(db == null || !db.isOpen()){
                db = dbh.getDb();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }
    /*
     *  Method for returning the only instance of DatabaseHelper object allowed by the application.
     */
    public DataBaseHelper getDbHelper() {
        // Unlike getDb, this does not reopen a database that was closed.
        if(dbh == null){
            dbh = new DataBaseHelper(this);
            db = dbh.getDb();
        }
        return dbh;
    }

    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }
    /*
     *  Method for opening a database connection.
     */
    public boolean openDatabase() {
        try {
            if(dbh == null || db == null || !db.isOpen()){
                dbh = new DataBaseHelper(this);
                db = dbh.getDb();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean areCommunicationsBlocked(){

    	return this.communicationsBlocked;
    }

    public void setCommunicationsBlocked(boolean block){
    	this.communicationsBlocked = block;
    }

    public boolean isWrongInstallation(){
    	return this.wrongInstallation ;
    }

    public void setWrongInstallation(boolean wrong){
    	this.wrongInstallation = wrong;
    }

    public void setNT_IP(String ip) {
    	NT_IP = ip;
    }

    public String getNT_IP() {
    	return NT_IP;
    }

    public void setConnectionGw() {
    	// Both address setters require a connection to exist; call getConnection first if it may
    	// be null.
    	connection.setServerUrlGw(actualNodeServer);
    }
    /*
     *  Method for setting the host name, port and connection type of the connection
     */
    public void setConnectionAddress(String host, int port, UDPConnection.ConnType connectionType) throws UnknownHostException
    {
    	connection.setServerURL(host, port, connectionType);
    }

    public boolean isUsingAlternate() {
        return usingAlternate;
    }

    public void setUsingAlternate(boolean usingAlternate) {
        this.usingAlternate = usingAlternate;
    }

    public void setNodeServer(int value) {
        // Values above 1 become 0, so 2 gives 0 while 0 and 1 are kept. Only connections created
        // afterwards use the new value.
        actualNodeServer = value > 1 ? 0 : value;
    }

    public int getNodeServerInUse() {
        return actualNodeServer;
    }
}
