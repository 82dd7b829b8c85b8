/*
 * Copies an installation's configuration into the local database by exchanging UDP messages with a
 * Wi-Fi module or with another app. cloneInfo runs a fixed sequence of OPS requests and stores
 * each reply in a string-array field. setCurrentStatus then turns those arrays into Zone, Module,
 * Emitters, ZoneLoad and ModuleLoad rows inside one transaction, and cloneInfo may also reprogram
 * the module's node-server addresses. startInitialInstallation clears the database and finds the
 * module, either from a datagram it sends or by probing the .246 address of the phone's Wi-Fi
 * subnet, then records it in General and in preferences. cloneInfoFromAnotherApp receives an XML
 * document split across numbered UDP datagrams and applies its zone names and heating programs,
 * while the shared cursor field is reused by several methods and closed by finish.
 */
package com.tallelix.aeroflow;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallelix.aeroflow.comms.UDPConnection;
import com.tallelix.aeroflow.programs.Program;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.ParseXMLHandler;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CloningManager {
	
	Context context;
	private NexhoApplication application;
	private String LOG_TAG = "CloningManager";
	/**
	 * Fields from the OPS1 reply; entry 0 is an empty string because the reply is cut just before
	 * the comma that follows the command name.
	 */
	private String[] general = {};
	/**
	 * Zone numbers from OPS2; the per-zone count arrays below are read with the same index, so
	 * entry i of each belongs to zones[i].
	 */
	private String[] zones = {};
	/**
	 * Emitter count for each zone from OPS3, parallel to zones.
	 */
	private String[] tempModules = {};
	/**
	 * Loaded from general[1] by updateTableGeneral and written back, possibly incremented, at the
	 * end of cloneInfo.
	 */
	private int tempSyncID;
	/**
	 * One entry per emitter, in zone order then emitter order, holding the raw R# reply or an
	 * empty string when the reply was missing or had fewer than 21 fields.
	 */
	private String[] tempModulesInfo = {};
	private String[] lightModules = {};
	private String[] blindModules = {};
	/**
	 * Zone-load numbers from OPS6; moduleLoads from OPS7 holds the module count for the entry at
	 * the same index.
	 */
	private String[] zoneLoads = {};
	private String[] moduleLoads = {};
	private String[] presenceModules = {}; 
	private String[] floodModules = {}; 
	private String[] fireModules = {}; 
	private String[] gasModules = {}; 
	private String[] generic1 = {};
	private String[] generic2 = {};
	private String[] generic3 = {};
	private String[] generic4 = {};
	private String[] generic5 = {};
	private String[] generic6 = {};
	/**
	 * Cursor shared by the table helpers: a method assigns it, getIntArray reads and closes it,
	 * and finish closes whatever is left open.
	 */
	private Cursor mCursor;
	
	/**
	 * Steps 1 to 7 send OPS1 to OPS7, step 8 sends OPS38 and step 9 sends OPS43.
	 */
	static final int MAX_OPS = 9;
	
	public CloningManager(Context context, NexhoApplication application) {
		this.context = context;
		this.application = application;
	}
	
	/**
	 * Runs the nine steps in order and stops at the first failure, returning CONN_ERR for no reply
	 * and OPER for an unexpected one; it sends message 26 to the handler after each completed
	 * step. Afterwards it writes the collected arrays and the sync ID. If step 9 decided the node
	 * server must change, it also reads the firmware version and sends OPNE, returning
	 * SHOW_ALERTBOX when that is acknowledged. Otherwise it returns OK.
	 */
	public Constants.ServerRespCode cloneInfo(Handler mHandler) {
		boolean changeIP = false;			//True if it is necessary to reprogram the node servers
		final String newIP = "203.0.113.10";
		
		final String newIP_ES43 = "203.0.113.20";
		final String MOBILESERVER_IP = "203.0.113.30";
		UDPConnection udpConnection = application.getConnection();
		application.getDbHelper();
		
		for (int curOPS = 1; curOPS <= MAX_OPS; curOPS++) {			
			String request = "OPS";
			
			//OPS38 = values of main url in third node server
			//OPS43 = values of node server to use
			if (curOPS == 8)
				request = "OPS38";
			else if (curOPS == 9)
				request = "OPS43";
			else
				request = "OPS" + String.valueOf(curOPS);
			
			// A null result means no usable reply was received, and it aborts the whole clone.
			String response = udpConnection.sendDataAndRcvResp(request + "/", 3, 5000);
			if (response == null)
				return Constants.ServerRespCode.CONN_ERR;
			
			switch(curOPS) {
			case 1:
				String strGeneral = "OPOK," + "OPS" + curOPS;
				
				if (!response.startsWith(strGeneral))
					return Constants.ServerRespCode.OPER;
				
				// For OPS1 the cut is at 4 + 4 + 1 = 9, the end of "OPOK,OPS1", so "OPOK,OPS1,x,y"
				// leaves ",x,y" and the split gives ["", "x", "y"]; updateTableGeneral relies on
				// that leading empty entry.
				response = response.substring(request.length() + 4 + 1);
				setGeneral(response.split(","));
				mHandler.sendEmptyMessage(26);
				break;
			case 2:
				String strZones = "OPOK,OPS" + curOPS;
				
				if (!response.startsWith(strZones))
					return Constants.ServerRespCode.OPER;
				
				//Hay algún módulo configurado
				if (response.split(",").length > 2) {
					// Here the cut is one character further, 4 + 4 + 2 = 10, so the comma is
					// skipped and the first value becomes entry 0. A reply of just "OPOK,OPS2"
					// splits into two parts and leaves zones with its previous array.
					response = response.substring(request.length() + 4 + 2);
					setZones(response.split(","));
				}
				
				mHandler.sendEmptyMessage(26);
				break;
			case 3:
				String strTempModules = "OPOK,OPS" + curOPS;
				
				if (!response.startsWith(strTempModules))
					return Constants.ServerRespCode.OPER;
				
				//Hay algún módulo configurado
				if (response.split(",").length > 2) {
					response = response.substring(request.length() + 4 + 2);
					String[] tempSplit = response.split(",");					
					int[] tempCounts;
					try {
						// Each entry must parse as a non-negative count. A non-numeric or negative
						// entry rejects the reply with OPER before any emitter is queried.
						tempCounts = stringArrayToNumberArray(tempSplit);
					} catch (NumberFormatException e) {
						return Constants.ServerRespCode.OPER;
					}
					for (int i = 0; i < tempCounts.length; i++)
						if (tempCounts[i] < 0)
							return Constants.ServerRespCode.OPER;
					
					LinkedList<String> tempInfoList = new LinkedList<String>();
					// Zone and emitter numbers in the R# request are 1-based. For counts [2,1]
					// this sends R#1#1, R#1#2 and R#2#1, giving three tempModulesInfo entries.
					for (int i = 0; i < tempCounts.length; i++)
						for (int j = 0; j < tempCounts[i]; j++) {
							response = udpConnection.sendDataAndRcvResp("R#" + (i + 1) + "#" + (j + 1) + "#0#0*?F/", 3, 5000);
							// A failed emitter query does not abort the clone. It stores an empty
							// placeholder so that later entries keep their positions.
							if ((response == null) || (response.split(",").length < 21))
								tempInfoList.add("");
							else
								tempInfoList.add(response);
						}
					tempModulesInfo = tempInfoList.toArray(new String[tempInfoList.size()]);
					
					setTempModules(tempSplit);
				}
				
				mHandler.sendEmptyMessage(26);
				break;
			case 4:
				String strLightModules = "OPOK,OPS" + curOPS;
				
				if (!response.startsWith(strLightModules))
					return Constants.ServerRespCode.OPER;
				
				//Hay algún módulo configurado
				if (response.split(",").length > 2) {
					response = response.substring(request.length() + 4 + 2);
					setLightModules(response.split(","));
				}
				
				mHandler.sendEmptyMessage(26);
				break;
			case 5:
				String strBlindModules = "OPOK,OPS" + curOPS;
				
				if (!response.startsWith(strBlindModules))
					return Constants.ServerRespCode.OPER;
				
				//Hay algún módulo configurado
				if (response.split(",").length > 2) {
					response = response.substring(request.length() + 4 + 2);
					setBlindModules(response.split(","));
				}
				
				mHandler.sendEmptyMessage(26);
				break;
			case 6:
				String strZoneLoads = "OPOK,OPS" + curOPS;
				
				if (!response.startsWith(strZoneLoads))
					return Constants.ServerRespCode.OPER;
				
				//Hay algún módulo configurado
				if (response.split(",").length > 2) {
					response = response.substring(request.length() + 4 + 2);
					setZoneLoads(response.split(","));
				}
				
				mHandler.sendEmptyMessage(26);
				break;
			case 7:
				String strModuleLoads = "OPOK,OPS" + curOPS;
				
				if (!response.startsWith(strModuleLoads))
					return Constants.ServerRespCode.OPER;
				
				//Hay algún módulo configurado
				if (response.split(",").length > 2) {
					response = response.substring(request.length() + 4 + 2);
					setModuleLoads(response.split(","));
				}
				
				mHandler.sendEmptyMessage(26);
				break;
				
			case 8:
				String strOPS38 = "OPOK" + ",OPS38";
				
				if (!response.startsWith(strOPS38))
					return Constants.ServerRespCode.OPER;

				// params keeps "OPOK" and "OPS38" at indexes 0 and 1, so the values start at index
				// 2. Replies with 35 or fewer fields skip the URL handling entirely.
				String [] params = response.split(",");
				
				int strIndex = 2;
				
				if (params.length > 35) {
					String mainURL;
					String nodeURL;
					
					// Java evaluates the operands left to right, so this joins params[2] to
					// params[5] into a dotted address.
					mainURL 	= params[strIndex++] + "." + params[strIndex++] + "." + 
								  params[strIndex++] + "." + params[strIndex++];
					
					try {
						ContentValues cv = new ContentValues();
						cv.put("mainUrl", mainURL);
						// A failed update of the main URL is only logged, and the clone continues.
						application.getDb().update("General", cv, null, null);
					} catch (Exception e) {	
						e.printStackTrace();
					}
								
					// The node server address is read from params[30] to params[33].
					strIndex = 30;
					nodeURL = params[strIndex++] + "." + params[strIndex++] + "." + 
								  params[strIndex++] + "." + params[strIndex++];
					
					// When the node address differs from the fixed one, the new address bytes are
					// written with OPW3877,3881 and then OPMW3898,1 is sent. lastVersion is stored
					// as 31 only once that write is acknowledged, or straight away when no change
					// is needed.
					if (!nodeURL.equals(newIP)) {
						String[] newIPBytes = ipToArray(newIP);
						
						String strNodeServer = "OPW3877,3881," + 
															newIPBytes[0] + ","
															+ newIPBytes[1] + ","
															+ newIPBytes[2] + ","
															+ newIPBytes[3] + "/";
						
						response = udpConnection.sendDataAndRcvResp(strNodeServer, 3, 5000);
							
						if (response == null) {
							return Constants.ServerRespCode.CONN_ERR;
						} else if (response.startsWith("OPOK")) {
							SharedPreferences sPrefs;
							sPrefs = PreferenceManager.getDefaultSharedPreferences(application);
							SharedPreferences.Editor editor2 = sPrefs.edit();
							editor2.putInt("lastVersion", 31);
							editor2.commit();
							
							String strResetWiFiModule = "OPMW3898,1/";
							response = udpConnection.sendDataAndRcvResp(strResetWiFiModule, 3, 5000);
							
							if (response == null) {
								return Constants.ServerRespCode.CONN_ERR;
							}
						} else {
							return Constants.ServerRespCode.CONN_ERR;
						}
					} else {
						SharedPreferences sPrefs;
						sPrefs = PreferenceManager.getDefaultSharedPreferences(application);
						SharedPreferences.Editor editor2 = sPrefs.edit();
						editor2.putInt("lastVersion", 31);
						editor2.commit();
					}
				}
				mHandler.sendEmptyMessage(26);
				break;
				
			case 9:
				// Unlike the other steps, this reply is not checked for an OPOK prefix first. An
				// OPER reply, an OPOK,OPS43 reply and anything else each take a different branch
				// below.
				String[] params_es43 = response.split(",");
				String es43State = "0";
				int nodeServerToUse;
				
				if (response.startsWith("OPER")) {	//OPER means that the Wifi module is an old one
					String strOPMR4417 = "OPMR4417/";
					
					response = udpConnection.sendDataAndRcvResp(strOPMR4417, 3, 5000);	//ask for which node server is being used
					
					if ((response == null) || (!response.startsWith("OPOK")))
						return Constants.ServerRespCode.CONN_ERR;
					else {
						params_es43 = response.split(",");
						// In the OPMR4417 reply, field 1 identifies the node server in use, and
						// any value other than 78 sets changeIP.
						changeIP = !params_es43[1].equals("78");	//The module is not using ES43 as node
						nodeServerToUse = 0;
					}
				} else if (response.startsWith("OPOK,OPS43,")) {	//OPS43 is supported by the module (new one). Read node server in use
					// Field 6 is the node-server state, taken as 1 only when it is exactly "1".
					// Fields 7 to 10 form the node address.
					String paramState = params_es43[6];
					nodeServerToUse = "1".equals(paramState) ? 1 : 0;
					
					String nodeURL = params_es43[7] + "." + params_es43[8] + "." + params_es43[9] + "." + params_es43[10];
					if (nodeURL.equals(newIP_ES43)) {
						es43State = paramState;
						changeIP = false;
					} else {	//If the node server is different than ES43, the module must be programmed to use ES43
						changeIP = true;
						nodeServerToUse = 0;
					}
				} else {
					changeIP = false;
					nodeServerToUse = 0;
				}
				
				try {	//Update the node server to use for our database
					ContentValues cv = new ContentValues();
					cv.put("nodeServerToUse", nodeServerToUse);
					application.getDb().update("General", cv, null, null);
				} catch (Exception e) {	
					e.printStackTrace();
					// Unlike the main URL in step 8, a failure to store this value aborts the
					// clone with OPER.
					return Constants.ServerRespCode.OPER;
				}
				
				// es43State changes only when the addresses already match, and that branch also
				// clears changeIP. So whenever this write runs, the state parameter is "0".
				if (changeIP) {
					String param2, param3, param4, param5, param6, param7, param8;
					int es43port = 40;
					
					param2 = es43State;
					// Dots become commas so that each address goes out as four separate fields of
					// the comma-separated command.
					param3 = newIP_ES43.replace('.', ',');
					param4 = String.valueOf(es43port);				//port of ES43
					param5 = "3";									//timeout of ES43
					param6 = MOBILESERVER_IP.replace('.', ',');		//IP of Mobile server	
					param7 = String.valueOf(es43port);				//port of Mobile server
					param8 = "3";									//timeout of Mobile server
					String strOPMW4416 = "OPW4416,4429," + param2 + "," + param3 + "," + param4 + "," + param5 + "," + param6
												+ "," + param7 + "," + param8 + "/";
				
					response = udpConnection.sendDataAndRcvResp(strOPMW4416, 3, 5000);
				
					if ((response == null) || (!response.startsWith("OPOK"))) {
						return Constants.ServerRespCode.CONN_ERR;
					}
				}
				
				mHandler.sendEmptyMessage(26);
				break;
			}
		}
		
		// This must run before the sync ID is written, because updateTableGeneral is what loads
		// tempSyncID from general[1]. A failure rolls back every table change and returns
		// APP_ERROR.
		if (setCurrentStatus() == false) {
			return Constants.ServerRespCode.APP_ERROR;
		}
		
		try {
			ContentValues cv = new ContentValues();
			// After a node-server change, the sync ID is stored one higher than the module
			// reported, so 41 becomes 42.
			if (changeIP)
				tempSyncID++;
			cv.put("synchronizationID", tempSyncID);
			application.getDb().update("General", cv, null, null);
		} catch (Exception e) {	
			e.printStackTrace();
		}

		// changeIP reflects only step 9, the last step to assign it.
		if(changeIP) {
			//Get version of firmware
			String strOPF = "OPF/";
			String response = udpConnection.sendDataAndRcvResp(strOPF, 3, 5000);

			if ((response == null) || (!response.startsWith("OPOK")))
				return Constants.ServerRespCode.CONN_ERR;
			else {
				Integer ver_firmware = 0;
				String[] response_split = response.split(",");
				// At least four fields are required. Every run of non-digits is removed from field
				// 1 before parsing, so "V2.05" is stored as 205. Any parse or storage error leaves
				// the preference unchanged.
				if(response_split.length>=4) {
					String version_aux = response_split[1];
					try{
						ver_firmware = Integer.valueOf(version_aux.replaceAll("\\D+",""));
						SharedPreferences sPref = context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sPref.edit();
						editor.putInt("firmwVersion", ver_firmware);
						editor.commit();
					} catch (Exception e) {
						//No hacemos nada en caso de excepción
					}
				}
			}

			String strOPNE = "OPNE/";

			// The result is SHOW_ALERTBOX only if OPNE is answered with OPOK; any other reply, or
			// none, gives CONN_ERR.
			response = udpConnection.sendDataAndRcvResp(strOPNE, 3, 5000);								

			if (response == null) {
				return Constants.ServerRespCode.CONN_ERR;
			} else if(response.startsWith("OPOK")) {
				return Constants.ServerRespCode.SHOW_ALERTBOX;			
			} else {
				return Constants.ServerRespCode.CONN_ERR;
			}
		}
		return Constants.ServerRespCode.OK;		
	}
	
	/**
	 * Converts a dotted IPv4 literal into its four octets as decimal strings. A literal address is
	 * parsed without a name lookup. Masking with 0xff turns Java's signed bytes back into 0 to
	 * 255, so a byte of -56 becomes 200.
	 */
	private String[] ipToArray(String sIP) {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(sIP);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		byte[] rawBytes = addr.getAddress();

		String[] ipBytes = {"", "", "", ""};

		ipBytes[0] = Integer.toString(rawBytes[0] & 0xff);
		ipBytes[1] = Integer.toString(rawBytes[1] & 0xff);
		ipBytes[2] = Integer.toString(rawBytes[2] & 0xff);
		ipBytes[3] = Integer.toString(rawBytes[3] & 0xff);

		return ipBytes;
	}
	
	/**
	 * Waits on UDP port 6654 for datagrams shaped ",,n,last,,chunk" and joins the chunks in packet
	 * order into one XML string. It then acknowledges the sender, parses the XML, renames zones
	 * and zone loads, and replaces the type-199 programs with the received heating programs. It
	 * returns CONN_ERR on a receive timeout; ER on a malformed packet, a bind, parse or any other
	 * failure; and OK once everything is applied.
	 */
	public Constants.ServerRespCode cloneInfoFromAnotherApp() {
		final int length = 1500;
		byte[] buf = new byte[length];
		DatagramPacket pack = new DatagramPacket(buf, length);
		DatagramSocket datagramSocket = null;

		String output;
		String message = "";
		int mLast = -1, mTotal = -1;
		boolean firstTime = true;
		
		try {
			datagramSocket = new DatagramSocket(6654);
			//Socket must always have a timeout (time in ms till socket closes automatically). 
			datagramSocket.setSoTimeout(45000);
			
			//Receive packets 1 by 1
			while (true) {
				// The first datagram may take up to 45 seconds to arrive. From the second on, each
				// must arrive within 5 seconds, or the timeout ends the transfer with CONN_ERR.
				if (!firstTime)
					datagramSocket.setSoTimeout(5000);	//wait 5s for each packet maximum
				
				datagramSocket.receive(pack);
	        	
	        	output = new String(pack.getData(), 0, pack.getLength(), "UTF-8");
	        	
	        	String[] fields = output.split(",");
	        	// fields[0], [1] and [4] must be empty and at least six fields must be present;
	        	// any other datagram aborts with ER.
	        	if ((fields.length > 5) && (fields[0].equals("")) && (fields[1].equals("")) && (fields[4].equals(""))) {
	        		int packetNumber = Integer.parseInt(fields[2]);
	        		// Packet 0 starts the message and sets the last packet number only once. Later
	        		// copies of packet 0, and any packet other than exactly mLast + 1, are
	        		// ignored, so duplicates and out-of-order packets do not change the message.
	        		if ((packetNumber == 0) && (mTotal == -1)) {
	        			mTotal =  Integer.parseInt(fields[3]);			//Number of the last packet
	        			message = fields[5];
	        			mLast = packetNumber;
	        		} else if ((packetNumber > mLast) && (packetNumber == (mLast + 1))) {	//Only the next expected packet is appended
	        			message += fields[5];
	        			mLast = packetNumber;
	        		}
	        	} else
	        		return Constants.ServerRespCode.ER;
	        	
	        	if (firstTime)
	        		firstTime = false;
	        	// With last = 2, packets 0, 1 and 2 are needed; after packet 2 is appended, mLast
	        	// equals mTotal and the loop ends.
	        	if (mTotal != -1 && (mTotal <= mLast))
	        		break;
			}
			
			try {
				// The ACK goes back to the sender's address on port 6654. A failure to send it is
				// logged and does not stop the import.
				UDPConnection udpConnection = new UDPConnection(Prefs.getIdu(context), application.getNodeServerInUse(),
						6654, pack.getAddress().getHostAddress(), UDPConnection.ConnType.LAN);
				
				String ack = "ACK";
				udpConnection.sendDatagram(ack);
			} catch (Exception e) {
				Log.e(LOG_TAG, "WantToReceiveTask", e);
			} 
			
			//Parse received XML
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// External entities are turned off where the parser supports it, so the parsed text
			// cannot pull in outside resources. A parser that rejects these features is used
			// unchanged.
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				//Parser does not support these features
			}
			ParseXMLHandler xmlHandler = new ParseXMLHandler();
			xr.setContentHandler(xmlHandler);
			xr.parse(new InputSource(new StringReader(message)));
			
			LinkedList<Zone> zonesArray = xmlHandler.getZonesArray();
			LinkedList<Zone> zoneLoadsArray = xmlHandler.getZoneLoadsArray();
			LinkedList<Program> heatingProgramsArray = xmlHandler.getHeatingProgramsArray();
			
			ContentValues cv = new ContentValues();
			
			// Rows are matched by identifier against each element's code. Because update only
			// touches existing rows, names for identifiers not in the local tables are not added.
			for(Zone z: zonesArray){
				cv.put("name", z.getName());
				application.getDb().update("Zone", cv, "identifier=?", new String[]{String.valueOf(z.getCode())});
				cv.clear();
			}
			for(Zone z: zoneLoadsArray){
				cv.put("name", z.getName());
				application.getDb().update("ZoneLoad", cv, "identifier=?", new String[]{String.valueOf(z.getCode())});
				cv.clear();
			}
			
			// Existing type-199 programs and their day rows are removed before the received ones
			// are written.
			deleteHeatingPrograms();
			
			for(Program p: heatingProgramsArray){
				
	    		//Query programs from DB
	    		mCursor = application.getDb().query("Program", null,
	    				"programType=199 AND associatedZone=?",
	    				new String[]{String.valueOf(p.associatedZone)},
	    				null, null, null);
				
	    		// A type-199 Program row for the same zone is looked up first. A match supplies
	    		// the id from its first column; otherwise a new row is inserted and its row id is
	    		// used.
	    		if (mCursor.moveToFirst()) {
	    			p.id = mCursor.getInt(0);
	    		}else{
	    			
					cv.put("status", p.getStatus());
					cv.put("programType", Constants.CLIMATIZACION_CODE);
					cv.put("associatedZone", p.getAssociatedZone());		        			
		    		p.id = (int)application.getDb().insertOrThrow("Program", null, cv);
	    		}
	    		mCursor.close();
	    		cv.clear();
	    		
	        	// Each received program adds one ProgramDayDB row holding its day, six
	        	// command/start/finish blocks and the id of the Program row chosen above.
	        	cv.put("block1Command", p.programDay.block1Command);
	        	cv.put("block1Init", p.programDay.block1Init);
	        	cv.put("block1Finish", p.programDay.block1Finish);
	        	
	        	cv.put("block2Command", p.programDay.block2Command);
	        	cv.put("block2Init", p.programDay.block2Init);
	        	cv.put("block2Finish", p.programDay.block2Finish);
	        	
	        	cv.put("block3Command", p.programDay.block3Command);
	        	cv.put("block3Init", p.programDay.block3Init);
	        	cv.put("block3Finish", p.programDay.block3Finish);
	        	
	        	cv.put("block4Command", p.programDay.block4Command);
	        	cv.put("block4Init", p.programDay.block4Init);
	        	cv.put("block4Finish", p.programDay.block4Finish);
	        	
	        	cv.put("block5Command", p.programDay.block5Command);
	        	cv.put("block5Init", p.programDay.block5Init);
	        	cv.put("block5Finish", p.programDay.block5Finish);
	        	
	        	cv.put("block6Command", p.programDay.block6Command);
	        	cv.put("block6Init", p.programDay.block6Init);
	        	cv.put("block6Finish", p.programDay.block6Finish);
	        	
				cv.put("dayOfWeek", p.programDay.day);
				cv.put("associatedProgram", p.id);
				
				application.getDb().insertOrThrow("ProgramDayDB", null, cv);
				
				cv.clear();
			}
			
		} catch (SocketTimeoutException e) {
    		Log.w(LOG_TAG, "SocketTimeoutException en cloneInfoFromAnotherApp()");
			return Constants.ServerRespCode.CONN_ERR;							
    	} catch (BindException e) {
			Log.e(LOG_TAG, "BindException en cloneInfoFromAnotherApp()");
			return Constants.ServerRespCode.ER;			
		} catch (SAXException e) {
			Log.e(LOG_TAG, "Error al parsear la info recibida", e);
			return Constants.ServerRespCode.ER;
		} catch (Exception e) {
			e.printStackTrace();
			return Constants.ServerRespCode.ER;
		} finally {
			// The socket is closed on every exit path, including the early returns in the catch
			// blocks.
			if (datagramSocket != null) {
				if (!datagramSocket.isClosed())
					datagramSocket.close();
				if (datagramSocket.isConnected())
					datagramSocket.disconnect();
			}
		}
		return Constants.ServerRespCode.OK;
	}
	
	/**
	 * Removes every type-199 program together with its ProgramDayDB rows, deleting the day rows
	 * first. It returns false if any step throws and closes the shared cursor either way.
	 */
	private boolean deleteHeatingPrograms(){
		boolean result = true;
		try {
			mCursor = application.getDb().query("Program", new String[] {"id"}, 
					"programType=199", null, 
					null, null, null);
  		
		    if (mCursor.moveToFirst()) {
		    	do{
		    		application.getDb().delete("ProgramDayDB", "associatedProgram=" + mCursor.getInt(0), null);
		    	}while(mCursor.moveToNext());
		    }
		    
			application.getDb().delete("Program", "programType=199", null);
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		
		return result;
	}
	
	/**
	 * Copies the given column of each row of the shared cursor into an array of size entries,
	 * leaving unused entries at 0, then closes the cursor. The caller must have set mCursor first.
	 * A result with more rows than size throws ArrayIndexOutOfBoundsException.
	 */
	private int[] getIntArray(int size, int column) {
		int[] arrayInt = new int[size];
		if (mCursor.moveToFirst()) {
		    int i = 0;
		    do {
		    	arrayInt[i] = mCursor.getInt(column);
		    	i++;
		    } while (mCursor.moveToNext());
		}
		
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		
		return arrayInt;
	}
	
	public void finish() {
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
	}
	
	private String getDefaultIP() {
		/** To find the current Wi-Fi address obtain the Wi-Fi service 
	     * and use the method getConnectionInfo(), which returns a WifiInfo
	     * object. Finally reading from it IP address. 
	     */

	   ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	   
	   Context iApplication = application.getApplicationContext();
	   String ipAddress = null;
	   
	   if (networkInfo != null && networkInfo.isConnected()) {
	      WifiManager wifiManager = (WifiManager)iApplication.getSystemService(Context.WIFI_SERVICE);
	      WifiInfo info = wifiManager.getConnectionInfo();
	      
	      int intIP = info.getIpAddress();
		  
		  ipAddress = String.format("%d.%d.%d.", (intIP & 0xff), (intIP >> 8 & 0xff), (intIP >> 16 & 0xff));
		  
		  final int boosterIP = 246;		//We try to get the IP address in .246
		  ipAddress += String.format("%d", boosterIP);
	   }
	   
	   return ipAddress;
	}
	
	//Returns the IP address of the WiFi module, or null on error
	public String startInitialInstallation(Handler mHandler) {
		// Clears the local database, then waits up to 45 seconds on UDP port 6653 for a datagram
		// from the module. If none arrives, it probes the guessed address with OPNZ and OPS1. On
		// success it stores the installation ids and the module's address in General and in
		// preferences, and points the application connection at the module. Most failures send
		// handler message 2, 21 or 32, or an op_err text, before returning null.
		final int length = 128;
		byte[] buf = new byte[length];
		DatagramPacket initPack = new DatagramPacket(buf, length);
		InetAddress iAddress;
		DatagramSocket socket = null;
		int idA = -1, idB = -1;
		
		application.getDbHelper().cleanDatabase();
		
		String strOPNZ = "OPNZ/";
		String output = null;
		String moduleIP = null;
		
		try {
			iAddress = InetAddress.getByName("0.0.0.0");
			socket = new DatagramSocket(6653, iAddress);
			socket.setSoTimeout(45000);
			socket.receive(initPack);
			moduleIP = initPack.getAddress().getHostAddress();
			byte[] data = initPack.getData();
			// The last byte of the datagram is left out when building the text.
			int packSize = initPack.getLength() - 1;
			output = new String(data, 0, packSize);
			
			socket.close();
		} catch (SocketTimeoutException e) {
			//If there are no answer from WiFi Module, we try to access it
			try {
				socket.close();
				// No datagram arrived, so the module is assumed to be at .246 on the phone's
				// subnet.
				moduleIP = getDefaultIP();
				
				if (moduleIP == null) {
					mHandler.sendEmptyMessage(2);
					return null;
				}
				
				iAddress = InetAddress.getByName(moduleIP);

				DatagramPacket pack = new DatagramPacket(buf, length);
				socket = new DatagramSocket();
				socket.setSoTimeout(1000);
				int attempts = 1;
				
				// Each OPNZ attempt waits 1 second for a reply. A timeout on the third attempt
				// gives up with message 2. A reply that is not OPOK waits another second and moves
				// on without that check, so up to ten attempts can be made.
				while (attempts <= 10) {
					try {
				    	byte[] data2send = strOPNZ.getBytes();
				    	
						DatagramPacket packet2send = new DatagramPacket(data2send, data2send.length, iAddress, 6653);
						socket.send(packet2send);
	
						socket.receive(pack);
						byte[] data = pack.getData();
						int packetSize = pack.getLength() - 1;
						output = new String(data, 0, packetSize);
						
						if (output.startsWith("OPOK"))
							break;
						else {
							//Wait before asking again
							Thread.sleep(1000);
							attempts++;
							continue;
						}
					} catch (SocketTimeoutException e1) {
						//No answer: give up on the third attempt
					}
					
					if (attempts == 3) {
						mHandler.sendEmptyMessage(2);
						return null;
					}
					attempts++;
				}
				
				// OPS1 is then requested up to five times. A matching reply ends the loop, and a
				// timeout on the third try gives up with message 2.
				if (output.startsWith("OPOK")) {
					String strOPS1 = "OPS1/";
					
					for (int i = 1; i <= 5; i++) {
						try {
							byte[] data2send = strOPS1.getBytes();
					    	
							DatagramPacket packet2send = new DatagramPacket(data2send, data2send.length, iAddress, 6653);
							socket.send(packet2send);
		
							socket.receive(pack);
							byte[] data = pack.getData();
							int packetSize = pack.getLength() - 1;
							output = new String(data, 0, packetSize);
							
							if (output.startsWith("OPOK,OPS1")) {
								break;
							}
							continue;
						} catch (SocketTimeoutException e1) {
							//No answer: give up on the third attempt
						}
						
						if (i == 3) {
							mHandler.sendEmptyMessage(2);
							return null;
						}
					}
				}
				
				if (output == null) {
					mHandler.sendEmptyMessage(2);
					return null;
				}
				
				if (!output.startsWith("OPOK,OPS1")) {
					Message message = new Message();
					message.obj = context.getString(R.string.op_err);
					message.what = 0;
					mHandler.sendMessage(message);
					return null;
				}
				
				// In the full OPS1 reply, fields 7 and 8 are the installation ids.
				// updateTableGeneral reads the same values as general[6] and general[7], because
				// that array drops OPOK and OPS1 but starts with an empty entry.
				try {
					String[] params = output.split(",");
					idA = Integer.parseInt(params[7]);
					idB = Integer.parseInt(params[8]);
				} catch (Exception e2) {
					Message message = new Message();
					message.obj = context.getString(R.string.op_err);
					message.what = 0;
					mHandler.sendMessage(message);
					return null;
				}

			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				mHandler.sendEmptyMessage(2);
				return null;
			} catch (SocketException e1) {
				e1.printStackTrace();
				mHandler.sendEmptyMessage(2);
				return null;
			} catch (IOException e1) {
				e1.printStackTrace();
				mHandler.sendEmptyMessage(2);
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
				mHandler.sendEmptyMessage(21);
				return null;
			}
		} catch (BindException e) {
			Log.e(LOG_TAG, "Error al crear el socket: " + e.getMessage());
			mHandler.sendEmptyMessage(32);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return null;
		} finally {
			if (socket != null)
				socket.close();
		}
		
		//Empezamos obteniendo la informacion de la aplicacion
		if ((idA < 0) || (idB < 0)) {
			// Ids still at -1 mean the module's own datagram was received, and its fields 1 and 2
			// carry the ids. A non-numeric value returns null without notifying the handler.
			String[] params = output.split(",");
			try {
				idA = Integer.parseInt(params[1]);
				idB = Integer.parseInt(params[2]);
			} catch (NumberFormatException e) {								
				return null;
			}
		}
			
		try {
    		// The new General row takes the ids, the module address, port 6653, a fixed
    		// installation password and both password prompts disabled. If the insert throws,
    		// message 21 is sent.
    		ContentValues cv = new ContentValues();
    		cv.put("instalationIdA", idA);
    		cv.put("instalationIdB", idB);
    		cv.put("mainUrl", moduleIP);
    		cv.put("mainPort", 6653);
    		cv.put("instalationPassword", "aeroflow");
    		cv.put("requestPasswdInConfiguration", false);
    		cv.put("requestPasswdInModuleConf", false);
    		
    		application.getDb().insert("General", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(21);
			return null;
		}
		
		//Reset data into "ShPrefIDs"
		SharedPreferences sPref = context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sPref.edit();
		prefsEditor.putString("mainUrl", moduleIP);
		prefsEditor.putInt("mainPort", 6653);
		prefsEditor.commit();
		
		//Reset connection in application
		try {
			// A bad address only logs the exception; moduleIP is still returned.
			application.setConnectionAddress(moduleIP, 6653, UDPConnection.ConnType.LAN);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		//Reset units in "heating" SharedPreferences 
		sPref = Prefs.get(context);
		SharedPreferences.Editor editor = sPref.edit();
    	// heating_units goes back to -1 so that updateTableModule applies the default unit again
    	// when the first emitter is added.
    	editor.putInt("heating_units", -1);
    	editor.commit();
    	
    	editor = sPref.edit();
    	editor.putInt("heating_current_power", 0);
    	editor.commit();
    	
    	return moduleIP;
	}
	
	/**
	 * Applies the arrays collected by cloneInfo to the database in one transaction. The updates
	 * run in order, and && stops at the first one that returns false. The transaction is marked
	 * successful only when all seven succeed, so a false result or an exception rolls every table
	 * back and the method returns false.
	 */
	public boolean setCurrentStatus() {
		boolean dataAcquired = true;
		
		try { 
			application.getDb().beginTransaction();		//--- Open transaction ---
			
			if ((updateTableGeneral()) &&
				(updateTableZone()) &&
				(updateTableModule()) &&
				(updateTableZoneLoad()) &&
				(updateTableModuleLoad()) &&
				(updateTableFavorites()) &&
				(updateTableFavoritesLoad()))
				application.getDb().setTransactionSuccessful();
			else
				dataAcquired = false;

        } catch (Exception e) {
        	dataAcquired = false;
        	e.printStackTrace();
        } finally {
        	application.getDb().endTransaction();	//--- Close transaction ---
        }

		return dataAcquired;
	}
	
	/**
	 * Each setter ignores null, so the field keeps its previous array, which starts empty.
	 */
	private void setGeneral(String[] general) {
		if (general != null) {
			this.general = general;
		}
	}
	
	private void setZones(String[] zones) {
		if (zones != null) {
			this.zones = zones;
		}
	}
	
	private void setTempModules(String[] tempModules) {
		if (tempModules != null) {
			this.tempModules = tempModules;
		}
	}
	
	private void setLightModules(String[] lightModules) {
		if (lightModules != null) {
			this.lightModules = lightModules;
		}
	}
	
	private void setBlindModules(String[] blindModules) {
		if (blindModules != null) {
			this.blindModules = blindModules;
		}
	}
	
	private void setZoneLoads(String[] zoneLoads) {
		if (zoneLoads != null) {
			this.zoneLoads = zoneLoads;
		}
	}
	
	private void setModuleLoads(String[] moduleLoads) {
		if (moduleLoads != null) {
			this.moduleLoads = moduleLoads;
		}
	}
	
	/**
	 * Parses every entry with Integer.parseInt. An empty array gives an empty result, and a blank
	 * or non-numeric entry throws NumberFormatException.
	 */
	private int[] stringArrayToNumberArray(String[] strArray) throws NumberFormatException {
		int totalSize = strArray.length;
		int[] numberArray = new int[totalSize];
		
		for (int i =0; i < totalSize; i++) {
			numberArray[i] = Integer.parseInt(strArray[i]);
		}
		
		return numberArray;
	}
	
	/**
	 * Writes the installation ids from the OPS1 values into General, inserting a row when the
	 * update changed none, and copies them into preferences as strings. It also loads tempSyncID
	 * from general[1] and resets programsClimaSyncId to 0. Returns false if the array is too
	 * short, a value is not numeric or the write fails.
	 */
	public boolean updateTableGeneral() {
		if (general == null) {
			return false;
		}
		
		int idU;
		try {
    		ContentValues cv = new ContentValues();

    		tempSyncID = Integer.parseInt(general[1]);
    		// idU packs three bytes, lowest first: values 5, 1 and 0 in general[8], [9] and [10]
    		// give 5 + 256 + 0 = 261.
    		idU = Integer.parseInt(general[8]) + 
    					   (Integer.parseInt(general[9]) << 8) +
    					   (Integer.parseInt(general[10]) << 16);
    		cv.put("instalationIdA", Integer.parseInt(general[6]));
    		cv.put("instalationIdB", Integer.parseInt(general[7]));
    		cv.put("instalationIdU", idU);
    		cv.put("programsClimaSyncId", 0);
    		
    		if ((application.getDb().update("General", cv, null, null) <= 0)
    				&& (application.getDb().insertOrThrow("General", null, cv) < 0)) {
    			return false; 
    		}
		} catch (Exception e) {	
			e.printStackTrace();
			return false;
		} 
		
		/*Update variables in SharedPrefs*/
		SharedPreferences sPrefs = Prefs.get(context);
		SharedPreferences.Editor editor = sPrefs.edit();
		// Passing the text through parseInt normalises it, so "007" is stored as "7".
		editor.putString("idA", String.valueOf(Integer.parseInt(general[6])));
		editor.putString("idB", String.valueOf(Integer.parseInt(general[7])));
		editor.putString("idU", String.valueOf(idU));
		editor.commit();
		
		return true;
	}
	
	/**
	 * Adds the OPS2 zones that the Zone table does not yet hold. Existing rows, including zones
	 * the module no longer reports, are left untouched. Returns false on a non-numeric entry, a
	 * zone number above 120 when merging, or a failed insert.
	 */
	public boolean updateTableZone() {
		boolean result = true;
		
		if (zones == null)
			return true;
		
		int[] zoneNumber;
		mCursor = null;
		
		int numberOfZones = zones.length;
		try {
			zoneNumber = stringArrayToNumberArray(zones);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return false;
		}
		
		try {
			String[] projection = {"identifier"};
    		mCursor = application.getDb().query("Zone", projection, null, 
    				null, null, null, "1 ASC");
    		
    		// Holds up to 120 identifiers in ascending order, with entries past the last row left
    		// at 0. A first entry of 0 or less is taken to mean an empty table.
    		int[] zonesDB = getIntArray(120, 0);	//Zones from DB
    		
			if (zonesDB[0] > 0) {										//Database already has info
				int dbIndex = 0;
				boolean add = false;
				
				for (int i = 0; i < numberOfZones; i++) {
					// A match stops the scan with add still false, so the zone is skipped.
					// Reaching a 0 entry sets add. Scanning all 120 entries without either also
					// falls through to the insert.
					for (dbIndex = 0; dbIndex < 120; dbIndex++) {
						if (zonesDB[dbIndex] <= 0) {					//End of zones in DB
							add = true;
							break;
						} else if (zonesDB[dbIndex] == zoneNumber[i]) {
							break;
						}
					}
					
					if ((dbIndex != 120) && (!add)) {			//Zone not to be added
						continue;
					}
					
					int zone = zoneNumber[i];								//Add zone to DB
					
					if (zone > 120)
						return false;
					
					ContentValues cv = new ContentValues();
		    		cv.put("identifier", zone);
		    		// Zones added to a table that already has rows are named after their number,
		    		// so zone 9 becomes Z9.
		    		cv.put("name", "Z" + String.valueOf(zone));
		    		
		    		if (application.getDb().insertOrThrow("Zone", null, cv) < 0) {
		    			return false;
		    		}
					add = false;
				}
			} else {	//There are not zones in DB
				for (int i = 0; i < numberOfZones; i++) {					//Add zone to DB
					ContentValues cv = new ContentValues();
		    		cv.put("identifier", zoneNumber[i]);
		    		// On an empty table, names follow list position rather than zone number: zones
		    		// 3 and 7 are named Z1 and Z2.
		    		cv.put("name", "Z" + String.valueOf(i + 1));
		    		
		    		if (application.getDb().insertOrThrow("Zone", null, cv) < 0) {
		    			return false;
		    		}
				}
			}
    		
		} catch (Exception e) {	
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

	/**
	 * Rebuilds the Module table from the per-zone counts. For zones[i] it inserts tempModules[i]
	 * climate modules, each with an Emitters row, then lightModules[i] lighting modules and
	 * blindModules[i] blind modules. Each count array needs at least as many entries as zones;
	 * otherwise the index throws and setCurrentStatus reports failure.
	 */
	public boolean updateTableModule() {
		application.getDb().delete("Module", null, null);		//Clean Table
		
		if (zones == null)
			return true;
		
		int emitterInfoIndex = 0;													//Fill DB
		int actualZone;
		int numberOfZones = zones.length;
		
		/* Comprobamos si añadimos por primera vez una zona con emisores,
		 * para configurar la unidad (14t, 39t, 24c) por defecto, 
		 * sin que el usuario haga nada
		 */
		SharedPreferences sPrefs = Prefs.get(context);
		// heating_units at -1 means no unit has been chosen yet. The first emitter inserted sets
		// the Celsius default, and only once.
		boolean unitsDefaultSet = (sPrefs.getInt("heating_units", -1)) == -1 ? false : true;
		
		for (int i = 0; i < numberOfZones; i++) {
			actualZone = Integer.parseInt(zones[i]);
			
			if (tempModules != null) {
				for (int j = 0; j < Integer.parseInt(tempModules[i]); j++) {
					ContentValues cv = new ContentValues();
		    		cv.put("moduleType", Constants.CLIMATIZACION_CODE);
		    		cv.put("associatedZone", actualZone);
		    		
		    		if (application.getDb().insertOrThrow("Module", null, cv) < 0) {
		    			return false;
		    		}
		    		
		    		cv = new ContentValues();
		    		// A placeholder entry produces an Emitters row with zero ids and version.
		    		if (tempModulesInfo[emitterInfoIndex] == "") {
			    		cv.put("associatedZone", actualZone);
		    			cv.put("IDfab0", 0);
		    			cv.put("IDfab1", 0);
		    			cv.put("IDfab2", 0);
		    			cv.put("IDfab3", 0);
		    			cv.put("version", 0);
		    		} else {
		    			// In a full R# reply, fields 16 to 19 are the four id values, and field 20
		    			// is the version with its first character dropped before parsing.
		    			String[] emitterInfo = tempModulesInfo[emitterInfoIndex].split(",");
			        	cv.put("associatedZone", actualZone);
		        		cv.put("IDfab0", Integer.valueOf(emitterInfo[16]));
		        		cv.put("IDfab1", Integer.valueOf(emitterInfo[17]));
		        		cv.put("IDfab2", Integer.valueOf(emitterInfo[18]));
		        		cv.put("IDfab3", Integer.valueOf(emitterInfo[19]));
		        		cv.put("version", Integer.valueOf(emitterInfo[20].substring(1)));
		    		}
		    		
		    		if (application.getDb().insertOrThrow("Emitters", null, cv) < 0) {
		    			return false;
		    		}
		    		
		    		// The index advances once per emitter across all zones, matching the order in
		    		// which cloneInfo queried them.
		    		emitterInfoIndex++;
		    		
		    		if (!unitsDefaultSet) {
		    			SharedPreferences.Editor editor = sPrefs.edit();
		    			editor.putInt("heating_units", Constants.HEATING_CL_CELSIUS);
		    			editor.commit();
		    			
		    			unitsDefaultSet = true;
		    		}
				}
			}
			
			if (lightModules != null) {
				for (int j = 0; j < Integer.parseInt(lightModules[i]); j++) {
					ContentValues cv = new ContentValues();
		    		cv.put("moduleType", Constants.ILUMINACION_CODE);
		    		cv.put("associatedZone", actualZone);
		    		
		    		if (application.getDb().insertOrThrow("Module", null, cv) < 0) {
		    			return false;
		    		}
				}
			}
			
			if (blindModules != null) {
				for (int j = 0; j < Integer.parseInt(blindModules[i]); j++) {
					ContentValues cv = new ContentValues();
		    		cv.put("moduleType", Constants.PERSIANAS_CODE);
		    		cv.put("associatedZone", actualZone);
		    		
		    		if (application.getDb().insertOrThrow("Module", null, cv) < 0) {
		    			return false;
		    		}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Works like updateTableZone for the ZoneLoad table, naming new rows with a C prefix, but has
	 * no limit of 120 on new numbers.
	 */
	public boolean updateTableZoneLoad() {
		boolean result = true;
		
		if (zoneLoads == null)
			return true;
		
		int[] zoneLoadNumber;
		mCursor = null;
		
		int numberOfZoneLoads = zoneLoads.length;
		try {
			zoneLoadNumber = stringArrayToNumberArray(zoneLoads);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return false;
		}
		
		try {
			String[] projection = {"identifier"};
    		mCursor = application.getDb().query("ZoneLoad", projection, null, 
    				null, null, null, "1 ASC");
    		
    		int[] zoneLoadsDB = getIntArray(120, 0);	//ZoneLoads from Database
    		
			if (zoneLoadsDB[0] > 0) {										//Database already has info
				
				int dbIndex = 0;
				boolean add = false;
				
				for (int i = 0; i < numberOfZoneLoads; i++) {
					for (dbIndex = 0; dbIndex < 120; dbIndex++) {
						if (zoneLoadsDB[dbIndex] <= 0) {				//End of zoneLoads in DB
							add = true;
							break;
						} else if (zoneLoadsDB[dbIndex] == zoneLoadNumber[i]) {
							break;
						}
					}
					
					if ((dbIndex != 120) && (!add)) {		//Zone not to be added
						continue;
					}
					
					int zone = zoneLoadNumber[i];							//Add zone to DB
					
					ContentValues cv = new ContentValues();
		    		cv.put("identifier", zone);
		    		cv.put("name", "C" + String.valueOf(zone));
		    		
		    		if (application.getDb().insertOrThrow("ZoneLoad", null, cv) < 0) {
		    			return false;
		    		}
		    		add = false;
				}
			} else {														//There are not zoneLoads in DB
				for (int i = 0; i < numberOfZoneLoads; i++) {				//Add zone to DB
					ContentValues cv = new ContentValues();
		    		cv.put("identifier", zoneLoadNumber[i]);
		    		// On an empty table the first load is named C1 whatever its number.
		    		cv.put("name", "C" + String.valueOf(i + 1));
		    		
		    		if (application.getDb().insertOrThrow("ZoneLoad", null, cv) < 0) {
		    			return false;
		    		}
				}
			}
    		
		} catch (Exception e) {	
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Rebuilds ModuleLoad by inserting moduleLoads[i] load-type rows for zoneLoads[i], so
	 * moduleLoads needs an entry for every zone load.
	 */
	public boolean updateTableModuleLoad() {
		application.getDb().delete("ModuleLoad", null, null);		//Clean Table
		
		if (moduleLoads == null)
			return true;
		
		if (zoneLoads == null)
			return true;
		
		int actualZoneLoad;
		int numberOfZoneLoads = zoneLoads.length;
		
		for (int i = 0; i < numberOfZoneLoads; i++) {
			actualZoneLoad = Integer.parseInt(zoneLoads[i]);
			
			for (int j = 0; j < Integer.parseInt(moduleLoads[i]); j++) {
				ContentValues cv = new ContentValues();
	    		cv.put("moduleType", Constants.CARGAS_CODE);
	    		cv.put("associatedZone", actualZoneLoad);
	    		
	    		if (application.getDb().insertOrThrow("ModuleLoad", null, cv) < 0) {
	    			return false;
	    		}
			}
		}
		
		return true;
	}
	
	/**
	 * Empties the Favorites table; whenever the method returns, the result is true.
	 */
	public boolean updateTableFavorites() {
		boolean result = true;
		
		application.getDb().delete("Favorites", null, null);	//Clean Table
		return result;
	}
	
	/**
	 * Empties the FavoritesLoad table; whenever the method returns, the result is true.
	 */
	public boolean updateTableFavoritesLoad() {
		boolean result = true;
		
		application.getDb().delete("FavoritesLoad", null, null);	//Clean Table
		return result;
	}

}
