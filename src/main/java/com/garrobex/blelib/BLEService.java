/*
 * Runs a bound Android service that takes command Messages in IncomingProc, queues per-address BLE
 * operations in a BLEQueueHandler and starts them through triggerNextCommandWpar. BLEConnection
 * callbacks (OnBLEData, OnBleConnectionStatus, OnBleOperationTimeout) advance the queue through
 * processNextCommandWpar and are turned into MSG_* messages. SendMessToClient stamps each outgoing
 * message with CurClientID and hands it to the current BleServiceCmdHandlerInterface. mConnList,
 * DeviceMap and mQueueHandler are built in initialize from onCreate and are shared by every
 * handler; releaseResource closes the connections and sets mConnList to null, which most methods
 * then treat as "service released". Auto reconnect runs through the scanner: a periodic timer
 * starts scans, and each found device calls FindAndTryToConnect, which reconnects one eligible
 * device from DeviceMap. The status-bar notification and MSG_NOTIFICATION_OF_CONNECT both report
 * the devices in DeviceMap that are currently connected.
 */
package com.garrobex.blelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class BLEService extends Service implements BLEConnection.iBLEConnection,iBLEScanner  {
    
	/**
	 * Tag for android.util.Log output; gLogger output goes to its own file when one is open.
	 */
	private final static String TAG = BLEService.class.getSimpleName();
	
	/**
	 * Static, so every instance and caller writes through the same logger; setLogger replaces it
	 * for all of them.
	 */
	public static Logger gLogger = new Logger();

	/**
	 * setLoggingMode writes this value and LIBHandler.iLogMode in one chained assignment, so the
	 * two always change together.
	 */
	public static int iLogMode = LIBHandler.LOG_ON;
		    
    /**
     * One fixed id, so each showNotification call cancels and reposts the same single status-bar
     * entry instead of stacking new ones.
     */
    private static final int NOTIFY_ID = 1234;
    /**
     * Channel id that showNotification registers before posting.
     */
    private static final String CHANNEL_ID = "blelib";
            
    /**
     * Set in initialize from the system BluetoothManager; it stays null when Bluetooth is
     * unavailable, and connectToQueue calls getRemoteDevice on it without a check.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Holds the pending commands keyed by device address; it is built in initialize over the same
     * mConnList, so both see the same connections.
     */
    BLEQueueHandler mQueueHandler; 
    
    /**
     * Receives every outgoing message through SendMessToClient; while it is null, outgoing
     * messages are recycled and dropped.
     */
    BleServiceCmdHandlerInterface mBleServInterface;
            
    /**
     * Assigned in onCreate after initialize; showNotification skips cancelling and posting while
     * it is null.
     */
    NotificationManager mNM;

    /**
     * Copied into each outgoing bundle under "id", so the receiver can tell which client
     * registration a message belongs to.
     */
    long CurClientID = 0L;
    
    // Sets the interface that receives the messages for the current client
    public void SetDeviceHandlerInterface(BleServiceCmdHandlerInterface mInterface, long ID) {
        mBleServInterface 	= mInterface;
        CurClientID			=ID;
    };
    	
    // Binder given to clients
    BLEBinder binder = new BLEBinder();
    
    /**
     * Reply Messengers from register and unregister commands; CMD_REGISTER_CLIENT empties the list
     * before adding, so it holds at most one entry after a registration, and SendMessToClient does
     * not read it.
     */
    ArrayList<Messenger> mClients = new ArrayList<>();
                
    // The device lists of this class
    BLEConnectionList 	mConnList 	= null;
    
    /**
     * Maps address to device name; connectToQueue adds entries and CMD_DISCONNECT removes them,
     * and its keys decide both the notification's device list and which devices
     * FindAndTryToConnect may reconnect.
     */
    HashMap<String, String> DeviceMap;
    
    /**
     * Scan results list given to BLEDevicesScanner in initialize.
     */
    BLEDeviceList       mScanList;
    
    // Conventions are defined in order to represent the messages between the Service and the Activity
    // (in general - message codes between Activity and Service.)
    
    static final int CMD_REGISTER_CLIENT 		= 1;
    static final int CMD_UNREGISTER_CLIENT 	 	= 2;
    
    static final int CMD_CONNECT 				= 3;
    static final int CMD_DISCONNECT 			= 4;
    static final int CMD_CHATACTERISTICS_LIST 	= 5;
    static final int CMD_SET_NOTIFY 			= 6;
    static final int CMD_READ_CHARACTERISTIC 	= 7;
    static final int CMD_WRITE_DATA_STRING    	= 8;
    static final int CMD_WRITE_DATA_BINARY   	= 9;
    static final int CMD_LOGGING 				= 10;
    static final int CMD_STOP_SERVICE           = 11;
    static final int CMD_AUTO_RECONNECT         = 12;
    static final int CMD_WRITE_TIMEOUT          = 13;

    /**
     * Indexed by the command code, with a placeholder at 0, so CMD_CONNECT (3) maps to
     * "CMD_CONNECT"; IncomingProc reads it with msg.what before the switch, so a what outside
     * 0..13 throws ArrayIndexOutOfBoundsException.
     */
    static final String STRING_SERVICE_CMD[] = {"0",
    		"CMD_REGISTER_CLIENT",
    		"CMD_UNREGISTER_CLIENT",
    		"CMD_CONNECT",
    		"CMD_DISCONNECT",
    		"CMD_CHATACTERISTICS_LIST",
    		"CMD_SET_NOTIFY",
    		"CMD_READ_CHARACTERISTIC",
    		"CMD_WRITE_DATA_STRING",    
    		"CMD_WRITE_DATA_BINARY",   
    		"CMD_LOGGING",
    		"CMD_STOP_SERVICE",    	    
    		"CMD_AUTO_RECONNECT",
            "CMD_WRITE_TIMEOUT"};

    
    /**
     * Codes for messages sent out to the client; they lie in 0x67..0x73, well above the incoming
     * command codes 1..13.
     */
    static final int MSG_ACTION_GATT_ERROR 		    = 0x00000067;
    static final int MSG_ACTION_GATT_SERVICES_DISCOVERED          = 0x0000006a;
    static final int MSG_ACTION_DATA_AVAILABLE_READ               = 0x0000006b;
    static final int MSG_ACTION_DATA_AVAILABLE_CHANGED            = 0x0000006c;
    static final int MSG_ACTION_GATT_CHARACTERISTIC_WRITE         = 0x0000006d;
    static final int MSG_ACTION_DATA_DESCRIPTION_WRITE            = 0x0000006e;
    static final int MSG_ON_READ_CHARACTERISTICS                  = 0x0000006f;
    static final int MSG_CONNECTION_ERROR                         = 0x00000070;
    static final int MSG_RESULT_OF_COMMAND                        = 0x00000071;
    static final int MSG_ACTION_STATE                             = 0x00000072;
    static final int MSG_NOTIFICATION_OF_CONNECT                  = 0x00000073;
    
	/**
	 * Created by doTimerReconnect and cancelled and nulled by stopTimerReconnect.
	 */
	Timer ReconnectTimer = null;	
    /**
     * Built while the service object is constructed, so it posts to the thread that constructs it;
     * the timer task uses it to run scanner calls there instead of on the Timer thread.
     */
    final Handler handler_timer_reconnect = new Handler();
    TimerTask task_timer_reconnect;

    /**
     * Dispatches one incoming command; most cases read their arguments from the bundle and do
     * nothing when it is null, and queue-based commands add to mQueueHandler and then try to start
     * the next command.
     */
    public void IncomingProc(Message msg) {
    	
		Bundle bundle = msg.getData();
		// The literal "null" is only used in the log line below when there is no bundle.
		String addr = "null";
		if(bundle != null)
			addr = bundle.getString("DeviceAddress", "null");
		 
		gLogger.putt("BLEService:handleMessage [addr=%s] [cmd=%d]: %s\n", addr, msg.what, STRING_SERVICE_CMD[msg.what]);
		
		switch (msg.what) {        
		
	    	case CMD_REGISTER_CLIENT:        		
	    		Log.d(TAG, "IncomingProc.CMD_REGISTER_CLIENT: "+mClients.size());
            	// Remove then clear leaves the list empty, so after the add below only the newest
            	// replyTo is held.
            	if(mClients.size() > 0) {
            		gLogger.putt("BLEService:CMD_REGISTER_CLIENT. size=%d\n", mClients.size());
            		mClients.remove(msg.replyTo);
            		mClients.clear();
            	}
                mClients.add(msg.replyTo);   
            	gLogger.putt("BLEService:handleMessage CMD_REGISTER_CLIENT: %d\n", mClients.size());
                // The acknowledgement goes back through SendMessToClient, not through msg.replyTo.
                Message msg1 = Message.obtain(null, CMD_REGISTER_CLIENT);
                SendMessToClient(msg1);
			break;

			case CMD_UNREGISTER_CLIENT:
				Log.d(TAG, "CMD_UNREGISTER_CLIENT");
                mClients.remove(msg.replyTo);
            	gLogger.putt("BLEService:handleMessage CMD_UNREGISTER_CLIENT: %d\n", mClients.size());
                Message msg2 = Message.obtain(null, CMD_UNREGISTER_CLIENT);
                SendMessToClient(msg2);
			break;
			
			case CMD_CONNECT:
				if(bundle != null) {
					String Address = bundle.getString("DeviceAddress");
					// Bundle.getBoolean gives false when the key is absent, so a missing flag
					// means no auto reconnect.
					boolean bReconn = bundle.getBoolean("autoReconnect");
					Log.d(TAG, "IncomingProc.CMD_CONNECT. Address:"+Address+"  autoReconnect:"+bReconn);
					connectToQueue(Address, bReconn);
				}
			break;
			
			case CMD_DISCONNECT:
				if(bundle != null) {
					String addr1 = bundle.getString("DeviceAddress");
					Log.d(TAG, "IncomingProc.CMD_DISCONNECT. Address: "+addr1);

					boolean disableTxNotification = bundle.getBoolean("disableTxNotification");
					
					if (mConnList != null) {
		    			BLEConnection mConn = mConnList.get_by_addr(addr1);
		    			if(mConn != null) {

							int status = mConn.getConnectionState();

		    				// A disconnect is queued only for a connection that is connecting or
		    				// connected; it is triggered at once, without the isOperationWaiting
		    				// check the data commands use.
		    				if (status == ConstBleLib.STATE_CONNECTING || status == ConstBleLib.STATE_CONNECTED) {
		    					mQueueHandler.addCommand(addr1, BLEcmdType.DISCONNECT, disableTxNotification);
		    					triggerNextCommandWpar();
		    				} else
		    					gLogger.putt("BLEService:CMD_DISCONNECT not connected");
		    			}
		    			else
		    				gLogger.putt("BLEService:CMD_DISCONNECT mConn=null\n");
		    		}
		    		else
		    			gLogger.putt("BLEService:CMD_DISCONNECT mConnList=null\n");
		    		
					// Runs for any address in the bundle, even when nothing was queued, and
					// removes the device from both the reconnect candidates and the notification
					// list.
					DeviceMap.remove(addr1);
				}
				else
					gLogger.putt("BLEService:CMD_DISCONNECT bundle=null\n");
			break;
									
			case CMD_LOGGING:
				if(bundle != null) {
					boolean bEnable = bundle.getBoolean("enable");
					String FileName = bundle.getString("filename");
					gLogger.putt("BLEService:Logging: %B (%s)\n", bEnable, FileName);
					// Enabling closes any open log file first and then opens FileName, so
					// switching files never leaves two open.
					if(bEnable){
						gLogger.close();
						boolean b = gLogger.open(FileName, true);
						gLogger.putt("LIBHandler:gLogger.isOpened() result=%B\n", b);
					}
					else {
			        	if (gLogger.isOpened()) gLogger.close();
					}
					gLogger.putt("BLEService:Logging1: %B (%s)\n", bEnable, FileName);
				}
			break;
		
			case CMD_SET_NOTIFY:
				if(bundle != null) {
					String Address = bundle.getString("DeviceAddress");
					String sService = bundle.getString("Service");
					String sCharacteristic = bundle.getString("Characteristic");
					boolean boolArg = bundle.getBoolean("bEnable");
					
					gLogger.putt("BLEService:handleMessage CMD_SET_NOTIFY: [%B] %s\n", boolArg, BLEGattAttributes.lookup(sCharacteristic, sCharacteristic));

					mQueueHandler.addCommand(Address, BLEcmdType.NOTIFY, sService,  sCharacteristic, boolArg);
					// When the connection still has waiting operations the command stays queued;
					// OnBLEData starts it later, once a read, change or write event arrives and
					// nothing is waiting.
					if(!isOperationWaiting(Address)) {
						triggerNextCommandWpar();
					} else
						gLogger.putt("BLEService:CMD_SET_NOTIFY - waiting ***** (%s)\n", Address);
				}
			break;
			
			case CMD_READ_CHARACTERISTIC: {
				if(bundle != null) {
					final String Address = bundle.getString("DeviceAddress");
					final String sCharacteristic = bundle.getString("Characteristic");
					final String sService = bundle.getString("Service");					
					
					// Reads carry an empty string as their data argument.
					mQueueHandler.addCommand(Address, BLEcmdType.READ, sService, sCharacteristic, "");
					
					if(!isOperationWaiting(Address)) {
						triggerNextCommandWpar();
					} else
						gLogger.putt("BLEService:CMD_READ_CHARACTERISTIC - waiting ***** (%s)\n", Address);
				}
				}
			break;

			case CMD_WRITE_TIMEOUT:
				if(bundle != null) {
					String Address = bundle.getString("DeviceAddress");
					// Bundle.getLong gives 0 when the key is absent; the value is stored per
					// address by the queue handler.
					long lWriteTimeout = bundle.getLong("WriteTimeout");

					if (mQueueHandler != null) {
						mQueueHandler.setWriteTimeout(Address, lWriteTimeout);
					}
				}
				break;
			 
			case CMD_WRITE_DATA_STRING:
				if(bundle != null) {
					String Address = bundle.getString("DeviceAddress");
					String sCharacteristic = bundle.getString("Characteristic");
					String sService = bundle.getString("Service");					
					String data = bundle.getString("data");
					
					mQueueHandler.addCommand(Address, BLEcmdType.WRITE_STRING, sService, sCharacteristic, data);
					if(!isOperationWaiting(Address)) {
						triggerNextCommandWpar();
					} else
						gLogger.putt("BLEService:CMD_WRITE_DATA_STRING - waiting ***** (%s)\n", Address);
				}
			break;
			
			case CMD_WRITE_DATA_BINARY:
				if(bundle != null) {
					String Address = bundle.getString("DeviceAddress");
					String sService = bundle.getString("Service");
					String sCharacteristic = bundle.getString("Characteristic");					
					byte[] data = bundle.getByteArray("data");
										
					// ByteBuffer.wrap throws NullPointerException if the bundle has no "data" byte
					// array.
					mQueueHandler.addCommand(Address, BLEcmdType.WRITE_BYTES, sService, sCharacteristic,  ByteBuffer.wrap(data));
					
					if(!isOperationWaiting(Address)) {
						triggerNextCommandWpar();
					} else
						gLogger.putt("BLEService:CMD_WRITE_DATA_BINARY - waiting ***** (%s)\n", Address);
				}
			break;
			
			case CMD_CHATACTERISTICS_LIST:
			break;

            case CMD_AUTO_RECONNECT:
                if(bundle != null) {
                    String Address = bundle.getString("DeviceAddress");
                    boolean bAutoReconnect = bundle.getBoolean("autoReconnect");
                    // Address "all" applies the flag to every connection; any other value applies
                    // it only to the matching connection.
                    setAutoConnect(Address, bAutoReconnect);
                }
            break;
                        
            case CMD_STOP_SERVICE: {
            	gLogger.putt("BLEService:MSG_STOP_SERVICE.stopSelf\n");               	
                // The acknowledgement is sent before releaseResource, while the client interface
                // and CurClientID are still in place.
                Message msg3 = Message.obtain(null, CMD_STOP_SERVICE);
                SendMessToClient(msg3);
                releaseResource();
            	// State -1 only cancels the notification and returns, so nothing is reposted after
            	// the service stops.
            	showNotification(-1, "");
                stopSelf();
                break;
            }
            		
        	default:
        		break;
        }			  	
    }
    
    /**
     * Repeatedly asks the queue to start its next command and reports each returned command; a
     * positive status keeps the loop going and zero, negative or null ends it. For example, two
     * queued commands that return status 2 and then 0 produce two results and one stop. A status
     * of 8 is reported only when BLEQueueHandler.mRetryCount equals 2.
     */
    void triggerNextCommandWpar() {
    	gLogger.putt("BLEService:triggerNextCommandWpar - Start. \n");
        boolean b;
    	do {
			BLECommand cmd = mQueueHandler.triggerNextCommand();
			b = false;
			if(cmd != null) {
				gLogger.putt("BLEService:triggerNextCommandWpar. cmd.status=%d\n", cmd.getStatus());
				
				b = cmd.getStatus() > 0;
				switch(cmd.getStatus()) {
					case 8:
						if (BLEQueueHandler.mRetryCount == 2)
							SendCommandResult(cmd);
					break;
					default:
						SendCommandResult(cmd);
					break;
				}
			}
			else 
			{
				gLogger.putt("BLEService:triggerNextCommandWpar. cmd=null\n");
				if(mQueueHandler.isCommandInProgress()) {
					gLogger.putt("BLEService:triggerNextCommandWpar.cmd=null InProgress\n");
				}
			}
			
		} while(b);
    	gLogger.putt("BLEService:triggerNextCommandWpar - End. \n");
    }
    
    /**
     * Same loop as triggerNextCommandWpar, but it uses processNextCommand, which OnBLEData and the
     * timeout callback call after an operation ends. It reports every returned command, status 8
     * included, and the counter i is used only for the end log.
     */
    void processNextCommandWpar() {
    	gLogger.putt("BLEService:process NextCommandWpar - Start. \n");
    	boolean b;
    	int i=0;
    	do {
    		i++;
    		BLECommand cmd = mQueueHandler.processNextCommand();
    		b = false;
				if(cmd != null) {
    			gLogger.putt("BLEService:process NextCommandWpar.cmd.status=%d\n", cmd.getStatus());
    			SendCommandResult(cmd);
    			
    			b = cmd.getStatus() > 0;
    		} else if(mQueueHandler.isCommandInProgress()) {
    			gLogger.putt("BLEService:processNextCommandWpar.cmd=null. InProgress\n");
    		}

    	} while(b);
    	gLogger.putt("BLEService:process NextCommandWpar - End [cnt: %d]. \n", i);
    }
    
    /**
     * Packs one command's outcome into a MSG_RESULT_OF_COMMAND bundle; data_str and data_bytes are
     * added only when present, and cmd_type is the enum ordinal, so the receiver must decode it
     * with the same BLEcmdType order.
     */
    void SendCommandResult(BLECommand blecmd) {    	
    	 if (blecmd != null) {
    		Message msg = Message.obtain(null, MSG_RESULT_OF_COMMAND);  
			if (msg != null) {
				Bundle b = new Bundle();
				b.putString("address", blecmd.getAddr());
				b.putInt("status", blecmd.getStatus());
				b.putString("error_message", blecmd.getErrorMessage());
				b.putString("characteristic", blecmd.getCharacteristic());
				b.putString("service", blecmd.getService());
				String s = blecmd.getStringData();
				if(s != null)
					b.putString("data_str", s);
				ByteBuffer bb = blecmd.getBinaryData();
				if(bb != null)
					b.putByteArray("data_bytes", bb.array());
				b.putBoolean("data_bool", blecmd.getBoolean());
				b.putInt("cmd_type", blecmd.getType().ordinal());
				msg.setData(b);
				SendMessToClient(msg);
			}
		}   	 
    }
    
    private void SendMessToClient(Message msg) {
		// Message.getData creates an empty Bundle when none is set, so "id" can always be added.
		Bundle b	= msg.getData();
		b.putLong("id", CurClientID);
		if(mBleServInterface != null)
			mBleServInterface.BleCmdProcData(msg);
		else {
			gLogger.putt("BLEService:SendMessToClient.msg.recycle()\n");
			// With no receiver the message goes back to the Message pool, so it must not be used
			// after this call.
			msg.recycle();
		}		
	}

    @SuppressWarnings("unused")
	private void sendMessageToClients(Messenger mClient, int msg, int arg1, int arg2, Object obj, Bundle bundle) {

        if (mClient == null) {
        	return;
        }
        try {
            Message message = Message.obtain(null, msg, arg1, arg2, obj);
            message.setData(bundle);
            mClient.send(message);
        } catch (RemoteException e) {
        	gLogger.putt("BLEService:sendmessagetoclients exception: %s\n", e.toString());
        }        
    }


    @Override
    public void onCreate() {        
        Log.d(TAG, "onCreate");
        gLogger.putt("BLEService:onCreate\n");        
        // initialize must come before showNotification, which walks DeviceMap, and mNM must be set
        // before it so that the start-up notification can be posted.
        initialize();
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        showNotification(0, "");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(TAG, "onStartCommand. flags: "+flags);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // its lifetime follows the binding clients.
        return START_NOT_STICKY;
    }    

    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
	    gLogger.putt("BLEService:onDestroy\n");	
	    releaseResource();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");	
	    gLogger.putt("BLEService:onUnbind\n");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");	
	    gLogger.putt("BLEService:onRebind\n");
    }

    
    /**
     * Guarded by mConnList, which CloseConnections sets to null, so a second call (for example
     * onDestroy after CMD_STOP_SERVICE) only calls stopSelf. On the first call,
     * showNotification(1) finds mConnList null and posts nothing, but it still sends
     * MSG_NOTIFICATION_OF_CONNECT with state 1 and 0 devices.
     */
    public void releaseResource() {
    	if (mConnList != null) {
	        Log.d(TAG, "releaseResource()");
	        gLogger.putt("BLEService:releaseResource()\n");        
	        
	        if (mNM != null) {
	        	mNM.cancel(NOTIFY_ID);
	        }
	        
	        CloseConnections();
	        deinitialize();
	        showNotification(1, "");
    	}
        stopSelf();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");	
	    gLogger.putt("BLEService:onBind\n");
        return binder;    // Return the communication channel to the service.
    }
	
    public class BLEBinder extends Binder {
  	    /**
  	     * Clients that bind in-process use this to reach the service object and call its public
  	     * methods directly.
  	     */
  	    BLEService getService() { // Return this instance so clients can call public methods
            return BLEService.this;
        }
    }
    
    public void setLogger(Logger logger) {
    	Log.d(TAG, "setLogger");
    	gLogger = logger;
    	// gLogger is dereferenced on the next line, so a null logger throws there.
    	boolean bEnable = gLogger != null ? true : false;
    	gLogger.putt("BLEService.Logging: %B (%s)\n", bEnable, gLogger.getFilename());
    }
    
    public void setLoggingMode(int iMode) {
    	iLogMode = LIBHandler.iLogMode = iMode;
    }
    
    /**
     * Every call cancels NOTIFY_ID first. State -1 returns after that and does nothing else. For
     * other states, the notification is posted again (not after releaseResource) and the client gets
     * MSG_NOTIFICATION_OF_CONNECT, both listing devices in connection state 3.
     */
    public void showNotification(int state, String addr) {
    
    	if(mNM != null) {
    		// Any exception from cancel is swallowed, so a failed cancel does not stop the repost
    		// below.
    		try{
    			mNM.cancel(NOTIFY_ID);
    		} catch (Exception e) {    		
    		}
    	}
    		
    	if(state == -1) {
    		gLogger.putt(String.format("BLEService:showNotification stopSelf\n"));
    		return;
    	}
    	
    	Context msioBLE_Context = getApplicationContext();
   		String strCause = "";	
   		
	    // Picks the ticker text for the state; states outside 0..6 leave it empty.
	    switch(state) {
	    	case -1: strCause = "sioBLE: stopSelf service"; break;
	    	case 1: 
	    		strCause = "sioBLE stopped!"; 
	    		break;
	    	case 0: strCause = "sioBLE started!"; break;	    	
	    	case 2: strCause = "sioBLE: connected device"; break;
	    	case 3: strCause = "sioBLE: disconnected device"; break;
	    	case 4: strCause = "sioBLE: connection failed"; break;
	    	case 5: strCause = "sioBLE: connection lost"; break;
	    	case 6: strCause = "sioBLE: gatt_error"; break;	
	    	default: break;	    		
	    }	    
	     				
		// collect the connected devices
		String strDevices = "";
		// Only devices in DeviceMap whose connection reports STATE_CONNECTED are listed. With two
		// such devices, strDevices becomes "[A] n1\n[B] n2", because the newline is added only
		// once the list already holds more than one entry.
		ArrayList<DeviceSerializable> ConnectDevices = new ArrayList<DeviceSerializable>();		
        // Keys are never counted while mConnList is null, which is why a call after
        // releaseResource reports 0 devices.
        for (String key : DeviceMap.keySet()) {
        	if(mConnList != null) {
	   			BLEConnection conn = mConnList.get_by_addr(key);
				if(conn != null) {
				   int status = conn.getConnectionState();
				   if(status == ConstBleLib.STATE_CONNECTED) {
						String name = conn.getName();
						ConnectDevices.add(new DeviceSerializable(key, name));
						if(ConnectDevices.size() > 1) 
							strDevices +="\n";
						
						strDevices = strDevices + String.format("[%s] %s",key, name);
					}
				}
        	}
		}
	
		if (msioBLE_Context != null) {			
			try {
				String.format("%d %s", ConnectDevices.size(),
								msioBLE_Context.getString(getResourseIdByName("com.garrobex.blelib", "string",
										"devices_connected")));
			}
			catch(Exception e) {}
		}
			
		// The title comes from string resources found by reflection; if the lookup returns 0,
		// getString throws Resources.NotFoundException, the catch swallows it and the title stays
		// empty.
		String strContentTitle = "";
		int cnt = ConnectDevices.size();		
		if (msioBLE_Context != null) {
			try {
				if (cnt == 0) {
					strContentTitle = "sioBLE: " + msioBLE_Context.getString(getResourseIdByName("com.garrobex.blelib", "string",
									"no_connected_devices"));
	
				} else if (cnt == 1) {
					strContentTitle = "sioBLE: " + msioBLE_Context.getString(getResourseIdByName("com.garrobex.blelib", "string",
									"one_connected_device"));
	
				} else if (cnt > 1) {
					strContentTitle = String.format("sioBLE: %d %s", cnt,
							msioBLE_Context.getString(getResourseIdByName("com.garrobex.blelib", "string",
									"connected_devices")));
				}
			}
			catch(Exception e) {}
		} else {
			// With no application context, fixed English titles are used instead of resources.
			if (cnt == 0) {
				strContentTitle = "sioBLE: no connected device";
	
			} else if (cnt == 1) {
				strContentTitle = "sioBLE: 1 connected device";
	
			} else if (cnt > 1) {
				strContentTitle = String.format("sioBLE: %d connected devices", cnt);
			}
		}
				
		gLogger.putt(String.format("BLEService.showNotification:%s (%s)\n%s\n", strCause, strContentTitle, strDevices));

		// Posted only until releaseResource (which nulls mConnList); it opens NotifController.
		if (mNM != null && msioBLE_Context != null && mConnList != null) {
			try {
				Intent intent = new Intent(msioBLE_Context, NotifController.class);
				// The list is copied into a fresh ArrayList before it is put into the intent, so
				// the intent holds a separate list object.
				intent.putExtra("devices", new ArrayList<>(ConnectDevices));
				intent.putExtra("cound_device", cnt);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_IMMUTABLE is required for PendingIntents from API 31 on;
				// FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the current
				// device list.
				PendingIntent pi = PendingIntent.getActivity(msioBLE_Context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Creating a channel that already exists does not duplicate it, so registering it
				// on every call is harmless.
				mNM.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "sioBLE", NotificationManager.IMPORTANCE_LOW));
				mNM.notify(NOTIFY_ID, new Notification.Builder(msioBLE_Context, CHANNEL_ID)
						.setSmallIcon(R.drawable.stat_ble).setTicker(strCause).setContentTitle(strContentTitle)
						.setContentText(strDevices).setContentIntent(pi).build());
			} catch (Exception e) {
				gLogger.putt("BLEService:showNotification exception: %s\n", e.toString());
			}
		}
		
		// Sent on every call except state -1, whether or not a notification was posted, so the
		// client always sees the current count.
		Message msg = Message.obtain(null, MSG_NOTIFICATION_OF_CONNECT);
		Bundle b	= new Bundle();
		b.putString("address", addr);
		b.putInt("status", state);
		// The key spelling "cound_device" must match on the receiving side, the same as in the
		// notification intent extra.
		b.putInt("cound_device", cnt);
		b.putSerializable("devices", ConnectDevices);
		msg.setData(b);
		SendMessToClient(msg);
    }
    
    /**
     * Walks the nested classes of packageName.R, e.g. "com.garrobex.blelib.R$string" splits on '$'
     * to "string". It returns the named field's int value, or 0 when the class or field is not
     * found.
     */
    public int getResourseIdByName(String packageName, String className, String name) {
        
        int id = 0;
        int k=0;
        try {
                

        	// Class.forName resolves the R class again on each use; the first nested class whose
        	// name after '$' equals className is used, and the loop stops there whether or not the
        	// field was read.
        	while (k<Class.forName(packageName + ".R").getClasses().length) {
	        	 if (Class.forName(packageName + ".R").getClasses()[k].getName().split("\\$")[1].equals(className)) {
	        		 
	        		 if(Class.forName(packageName + ".R").getClasses()[k] != null) {
	        			 // Resource ids are static fields, so the object passed to getInt is
	        			 // ignored.
	        			 id = Class.forName(packageName + ".R").getClasses()[k].getField(name).getInt(Class.forName(packageName + ".R").getClasses()[k]);
	        			 gLogger.putt(String.format("+++ getResourseIdByName :%d\n", id));
	        		 }
	        	 	 break;
	         	}
        		k++;
        	}
        	
        }
        catch (ClassNotFoundException e) { 
       
        }
        catch(IllegalArgumentException ie) {
        	gLogger.putt("getResourseIdByName.IllegalArgumentException: %s\n", ie.getMessage());
        }
        catch(SecurityException se) {
        	gLogger.putt("getResourseIdByName.SecurityException: %s\n", se.getMessage());
        }
        catch(IllegalAccessException ae) {
        	gLogger.putt("getResourseIdByName.IllegalAccessException: %s\n", ae.getMessage());
        }
        catch (NoSuchFieldException ne) {
        	gLogger.putt("getResourseIdByName.NoSuchFieldException: %s\n", ne.getMessage());
        }
       
        return id;
    }
    
    @Override
    public void onSError(int error, String data){}
    
    @Override
    public void onSFoundBLEDevice(BluetoothDevice bleDev, int rssi) {
	    	// Any found device triggers a reconnect attempt; its address is only logged by
	    	// FindAndTryToConnect, which picks the device to reconnect from DeviceMap.
	    	FindAndTryToConnect(bleDev.getAddress());
    }
    @Override
    public void onSFoundBLEDevice(ScanResult result) {}    	
    
    @Override
    public void onSFinishedScann() {    	
    }
    
    /**
     * Stops the reconnect timer and any scan before unregistering the Bluetooth-state receiver; an
     * unregister failure, such as a receiver that was never registered, is logged and does not
     * stop the shutdown.
     */
    public void deinitialize() {
    	Log.d(TAG, "deinitialize");

	    gLogger.putt("BLEService:try to unregister BTReceiver\n");
	    stopTimerReconnect();

	    // unregister BTReceiver
	    try {
		    if (mBTReceiver != null) {
			    unregisterReceiver(mBTReceiver);
		    }
	    } catch(Exception e) {
		    gLogger.putt("BLEService:could not release receiver: %s\n", e.toString());
	    }
	    
	    gLogger.putt("BLEService:deinitialize end\n");  
    }

	/**
	 * Tracks adapter power. On STATE_OFF it stops timed scanning and tells every connection
	 * Bluetooth went off. On STATE_ON it resets reconnect handling only on connections that have
	 * auto reconnect set.
	 */
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intermediate states such as turning on or off match neither branch and are ignored.
			int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
			if (state == BluetoothAdapter.STATE_OFF) {
				gLogger.putt("BLEService:BluetoothAdapter.STATE_OFF\n");
				stopTimerReconnect();
				if (mConnList != null) {
					for (int i = 0; i < mConnList.size(); i++) {
						mConnList.get(i).onBT_STATE_OFF();
					}
				}
			} else if (state == BluetoothAdapter.STATE_ON) {
				gLogger.putt("BLEService:BluetoothAdapter.STATE_ON\n");
				if (mConnList != null) {
					for (int i = 0; i < mConnList.size(); i++) {
						BLEConnection mConn = mConnList.get(i);
						if (mConn != null && mConn.getAutoReconnect()) {
							mConn.ResetProcReconnect();
						}
					}
				}
				CheckTimerReconnect();
			}
		}
	};
  
    /**
     * The lists, queue and DeviceMap are created before anything else, so they exist even when the
     * adapter is missing; in that case it returns false without a scanner, and onCreate does not
     * check the result.
     */
    public boolean initialize() {

    	Log.d(TAG, "initialize");
	    mConnList = new BLEConnectionList(new SearchableList <BLEConnection>());
	    mScanList = new BLEDeviceList(new SearchableList <BluetoothDevice>());
	    mQueueHandler  = new BLEQueueHandler(mConnList);
	    DeviceMap = new HashMap<String, String>();

	    // register BTReceiver
	    final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    // The receiver-flags form of registerReceiver exists from API 33; NOT_EXPORTED still lets
	    // the system deliver ACTION_STATE_CHANGED.
	    if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(mBTReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	    else
			registerReceiver(mBTReceiver, intentFilter);

        // Initializes a Bluetooth adapter.
		BluetoothManager bluetoothManager = null;
		try {
			bluetoothManager =
					(BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		} catch(Exception e) {
		}
        if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            return false;
        }
                
        // The scanner is created once, with this service as its callback, and is kept if
        // initialize runs again.
        if (mDeviceScanner == null) {
            mDeviceScanner = new BLEDevicesScanner(mBluetoothAdapter, mScanList, this);
        }    
        return true;              
    }

	/**
	 * Used by the reconnect timer and by stopTimerReconnect; it stays null when initialize found
	 * no adapter.
	 */
	BLEDevicesScanner   mDeviceScanner = null;

	public void setDevScannerParams(boolean bFilter) {
		// Ignored until initialize has created the scanner.
		if(mDeviceScanner != null) {
			gLogger.putt("BLEService:setScannerParams: %B\n", bFilter);
			mDeviceScanner.seScanFilter(bFilter);
		}
	}

    /**
     * Closes the connections from last to first, then empties the list and sets mConnList to null,
     * which the rest of the class checks to detect a released service.
     */
    void CloseConnections() {
        if (mConnList != null) {
        	gLogger.putt("BLEService:Close. n=%d\n", mConnList.size());
			for (int i = mConnList.size() - 1; i >= 0; i--) {
                BLEConnection mConn = mConnList.get(i);
                mConn.close();
            }
            mConnList.clear();
            mConnList = null; 
        }       	
    } 

    public void getBattery(final String sAddr) {
    	gLogger.putt("=== BLEService:getBattery===.[%s]\n", sAddr);
		// Silently does nothing for an unknown address or after release.
		if (mConnList != null) {
			BLEConnection mConn = mConnList.get_by_addr(sAddr);
			if (mConn != null) {
				mConn.getBattery();
			}
		}
    }

    public void setAutoConnect(final String Address, final boolean bReconnect) {
        gLogger.putt("BLEService:setAutoConnect. Addr=%s, Reconnect=%B\n", Address, bReconnect);
        if (mConnList != null) {
            // "all" is matched literally; a null Address throws NullPointerException here.
            if (Address.equals("all")){
                for (int i = 0; i < mConnList.size(); i++) {
                    BLEConnection mConn = mConnList.get(i);
                    if(mConn != null)
                        mConn.setAutoReconnect(bReconnect);
                }
            }
            else {
				BLEConnection mConn = mConnList.get_by_addr(Address);
				if (mConn != null) {
					mConn.setAutoReconnect(bReconnect);
				}
			}
        }
    }
    
    //Programming API to run read / notify / write operations
    public void readCharacteristic(String addr, final BluetoothGattCharacteristic characteristic) {
    	if(mConnList != null) {
    		BLEConnection mConn = mConnList.get_by_addr(addr);
    		if(mConn != null) {
    			mConn.readCharacteristic(characteristic); // Request a read on a given characteristic
    		}
    	}
    }    
    
    public void writeCharacteristicValue(String addr, final BluetoothGattCharacteristic characteristic) {
    	if(mConnList != null) {
    		BLEConnection mConn = mConnList.get_by_addr(addr);
    		if(mConn != null) {
    			mConn.writeCharacteristicValue(characteristic); //Write the value of a given characteristic
    		}
    	}
    }

    /**
     * Returns false when the service is released or the address has no connection; otherwise it
     * returns the connection's own result.
     */
    public boolean setCharacteristicNotification(String addr, BluetoothGattCharacteristic characteristic, boolean bArg) {
    	if(mConnList != null) {
    		BLEConnection mConn = mConnList.get_by_addr(addr);
    		if(mConn != null) {
    			return mConn.setCharacteristicNotification(characteristic, bArg); //Subscributes / you need to register to notifications from given characteristic
    		}
    	}
    	return false;
    }
    
    public void  disconnect(String addr) { // Disconnects an existing connection or causes a pending connection to be canceled
    	if(mConnList != null) {
    		BLEConnection mConn = mConnList.get_by_addr(addr);
    		if(mConn != null) {
    			mConn.disconnect();
    		}
    	}
    }
    
    //********************* End ****** Programming API ******************************************
        
    BLEConnection getConnection(String deviceAddress) {
    	// Returns null, never throws, for a null address or after release.
    	if(deviceAddress == null || mConnList == null) return null;    	
    	return mConnList.get_by_addr(deviceAddress);
    }
            
    @Override
    public void OnBLEData(String addr, String action,
    					String info, int status, byte[] value) {
    	
    	gLogger.putt("BLEService.OnBLEData:[%s] Action:%s:  %s\n", addr,action, info);
    	
    	if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
    		gLogger.putt("BLEService:ACTION_GATT_CONNECTED\n");
    		// A new connection can now run the commands queued behind CONNECT.
    		processNextCommandWpar();
             
            CheckTimerReconnect();
            showNotification(2, addr);
    	}
    	else if ("com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action) || 
    			"com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action) ||
    			"com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action) ||
    			"com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action)) {
    		    		
    		// Pending commands for the lost device are dropped first, so the
    		// processNextCommandWpar call below moves on to other work.
    		mQueueHandler.clearQueue(addr);
    		    		
    		CheckTimerReconnect();
    		// LOST posts state 5 and then, because it is neither FAIL nor ERROR, also reaches the
    		// final else and posts state 3.
    		if ("com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action)) {
    			gLogger.putt("BLEService:ACTION_GATT_LOST\n");
    			showNotification(5, addr);
    		}
    		if ("com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action)) {
	    		gLogger.putt("BLEService:ACTION_GATT_FAIL\n");
	    		showNotification(4, addr);
    		}
    		else if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action)) {
	    		gLogger.putt("BLEService:ACTION_GATT_ERROR\n");
	    		showNotification(6, addr); 
    		}
    		else {
    			gLogger.putt("BLEService:ACTION_GATT_DISCONNECTED\n");
    			showNotification(3, addr);
    		}

			processNextCommandWpar();
    	} 
	    else if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
		    gLogger.putt("BLEService:ACTION_GATT_CONNECTING\n");
	    }
    	else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
    		gLogger.putt("BLEService:ACTION_GATT_SERVICES_DISCOVERED\n");
			// The message is sent even when the connection is not found, with a null list.
			ArrayList<ServiceCharacteristic> SChList = null;
			BluetoothGatt gatt = null;
			if (mConnList != null) {
				BLEConnection mConn = mConnList.get_by_addr(addr);
				if(mConn != null) {
					gatt = mConn.getGatt();
					SChList = mConn.getServices(gatt);
					// The device cache is refreshed after the services are read, so this reply
					// still carries the list just discovered.
					BLEConnection.refreshDeviceCache(gatt);
					if(SChList != null) {
						int chs = SChList.size();
						gLogger.putt("BLEService:getServices : %d\n", chs);
					}
					else
						gLogger.putt("BLEService:getServices : NULL\n");
				}
			}
	        Message msg = Message.obtain(null, MSG_ON_READ_CHARACTERISTICS);
	        Bundle b	= new Bundle();
			b.putString("address", addr);
			b.putSerializable("CharacteristicsList", SChList);
			msg.setData(b);
	        SendMessToClient(msg);
		} 
    	else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action)) {
    		gLogger.putt("BLEService:DATA_AVAILABLE_READ\n");
    		// The queue advances only when the connection has no waiting operations; otherwise a
    		// later event advances it.
    		if(!isOperationWaiting(addr)) {
				processNextCommandWpar();
			}
    	} 
    	else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action)) {
    		if(!isOperationWaiting(addr)) {
				processNextCommandWpar();
			}
    	}
    	else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action)){
    		// value.length assumes the write event always carries a data array.
    		gLogger.putt("BLEService:WRITE CHARACTERISTIC END. status: %s, L=%d\n", status, value.length);
			if(!isOperationWaiting(addr))
				processNextCommandWpar();
    	}
    	
    	else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action)) {
    		gLogger.putt("BLEService:WRITE DESCRIPTION END. action: %s\n", action);
    			if(!isOperationWaiting(addr)) {
    				processNextCommandWpar();
    			}
    	}
    	// Every action is passed on, but connect, disconnect, fail, lost and connecting have no
    	// mapping there and are only logged; connection changes reach the client through
    	// OnBleConnectionStatus instead.
    	SendMessageToLibHandlerFromConnection(addr, action,
    			info, status, value);
    }
    
    /**
     * Returns false when the address has no connection.
     */
    private boolean TruConnectRemoteCommandMode(String addr) {
    	// Check the tru connection remote mode
    	boolean bConnamdMode = false;
    	
    	BLEConnection bleConnection = getConnection(addr);
		if(bleConnection != null)
			bConnamdMode = bleConnection.isTruConnectRemoteCommandMode();				
    	return bConnamdMode;
    }
    
    /**
     * True only when the connection reports more than zero waiting operations; an unknown address
     * counts as not waiting.
     */
    private boolean isOperationWaiting(String addr) {
    	// Check the operation  
    	boolean bWaitingWtite = false;
    	BLEConnection bleConnection = getConnection(addr);
		if(bleConnection != null) {
			int iWaitingOperations = bleConnection.getWaitingOperations();
			bWaitingWtite = iWaitingOperations > 0 ? true : false;
		}
		if(bWaitingWtite)
			gLogger.putt("BLEService:isOperationWaiting: %B\n", bWaitingWtite);
		return bWaitingWtite;
    }
        
    @Override
    public void OnBleConnectionStatus(String addr, String name, int status) {
    	
    	Log.d(TAG, "OnBleConnectionStatus: addr: "+addr+"  status:["+status+"] name: "+name);
    	gLogger.putt("BLEService:OnBleConnectionStatus: %s\n", ConstBleLib.getStateString(status));
    	
    	// The device name travels in the "info" field and is mapped to MSG_ACTION_STATE.
    	SendMessageToLibHandlerFromConnection(addr,
                "com.garrobex.ACTION_GATT_STATE", name, status, null);
    }
    
    @Override
    public void OnBleOperationTimeout(String addr) {
        gLogger.putt("BLEService:OnBleOperationTimeout: %s\n", addr);
        // A timed-out operation frees the queue, so the next command is started as if the
        // operation had finished.
        processNextCommandWpar();
    }

    /**
     * Maps an action string to its MSG_* code and sends address, action, info, status and data;
     * unmapped actions send nothing.
     */
    private void SendMessageToLibHandlerFromConnection(String addr, String action,
    				String info, int status, byte[] value)
     {
        Message msg = null;
        if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action)) {	
        	msg = Message.obtain(null, MSG_ACTION_GATT_ERROR);
        } 
        else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {	
        	msg = Message.obtain(null, MSG_ACTION_GATT_SERVICES_DISCOVERED);
        } 
        else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action)) {	
        	msg = Message.obtain(null, MSG_ACTION_DATA_AVAILABLE_READ);
        } 
        else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action)) {
        	msg = Message.obtain(null, MSG_ACTION_DATA_AVAILABLE_CHANGED);
        }
        else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action)) {
               msg = Message.obtain(null, MSG_ACTION_GATT_CHARACTERISTIC_WRITE);
        }
        else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action)) {
               msg = Message.obtain(null, MSG_ACTION_DATA_DESCRIPTION_WRITE);
        }
        else if ("com.garrobex.ACTION_GATT_STATE".equals(action)) {
        	msg = Message.obtain(null, MSG_ACTION_STATE);        	
        }
       
        if(msg != null) {
       	 Bundle b	= new Bundle();
         b.putString("address", addr);
         b.putString("action", action);
         b.putString("info",   info);
         b.putInt("status", status);
         // value may be null, for example for state messages, and is then stored as a null byte
         // array.
         b.putByteArray("data",  value);
         msg.setData(b);
         SendMessToClient(msg); 
        }
        else
        	gLogger.putt("BLEService:SendMessageToLibHandlerFromConnection: msg == null\n");        
    }
    
    /**
     * Any existing connection for addr is closed and replaced. mBluetoothAdapter must be non-null, and
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public void  connectToQueue(String addr, boolean bAutoreconnect) {
    	    	
    	if(mConnList == null) return;
    	
    	// A repeated connect closes and removes the old connection before building a new one, so
    	// each address has one connection.
    	if(mConnList.get_by_addr(addr) != null) {
    		mConnList.get_by_addr(addr).close();
    		mConnList.remove(addr);
    	}
    	BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);

        if (device == null) {
        	gLogger.putt("BLEService:Device not found.  Unable to connect.\n");
            return;
        }
        
        // Recording the address here makes it a reconnect candidate and lets the notification list
        // it once it is connected.
        DeviceMap.put(addr, device.getName());
        BLEConnection newConnection = new BLEConnection(device, this, this, bAutoreconnect);
        if(mConnList.add(newConnection)) {
        	mQueueHandler.clearQueue(addr);
        	// The in-progress flag is reset together with clearing this address's queue, so the
        	// CONNECT command is started at once by the trigger below.
        	mQueueHandler.setCommandInProgress(false);
        	mQueueHandler.addCommand(addr, BLEcmdType.CONNECT, bAutoreconnect);	
			triggerNextCommandWpar();
        } else {
        	gLogger.putt("BLEService:mConnList.add = false\n");
        }
    }
    
    /**
     * Reconnects at most one device per call: the first DeviceMap entry, in HashMap order, whose
     * connection has auto reconnect set and is neither connecting nor connected. When DeviceMap is
     * empty it stops the reconnect timer and scan.
     */
    private void FindAndTryToConnect(String sAddr) {    	
    	int n = DeviceMap.size();
    	gLogger.putt("BLEService:FindAndTryToConnect.[size devices = %d] addr:%s\n", n, sAddr);
    	if (mConnList != null) {
	    	for (String key : DeviceMap.keySet()) {
	    		BLEConnection mConn = mConnList.get_by_addr(key);
	    		if(mConn != null) {
					if (mConn.getAutoReconnect()) {
						if (!mConn.isProcConnecting() && mConn.getConnectionState() != ConstBleLib.STATE_CONNECTED) {
							gLogger.putt("BLEService:reconnect. addr:%s\n", mConn.getAddr());
							mConn.reconnect();
							return;
						}
					}
	    		}
			}
    	}
		if(n < 1) 
			stopTimerReconnect();
    }
    
    /**
     * The first run starts at once (delay 0) and then repeats every period milliseconds; each run
     * starts a 7000 ms scan unless one is already running, and found devices come back through
     * onSFoundBLEDevice.
     */
    public void doTimerReconnect(int period) { // Start the timer reconnect
    	gLogger.putt("BLEService:doTimerTask_reconnect begin\n");
    			
		task_timer_reconnect = new TimerTask() {
			@Override
			public void run() {			
	    		handler_timer_reconnect.post(new Runnable() {
	    			@Override
	    			public void run() {
						if (!mDeviceScanner.isScanning())
							mDeviceScanner.scanLeDevice(true, 7000);
	    			}
	    		});
			}
		};
		
		try {    		
			gLogger.putt("BLEService:Reconnect doTimerTask_reconnect: period=%d\n", period);
			ReconnectTimer = new Timer();
			ReconnectTimer.schedule(task_timer_reconnect, 0, period);
		} catch (Exception ex) {
			gLogger.putt("Reconnect doTimerTask_reconnect: Exception: %s\n", ex.getMessage());
		}
    }
    
    /**
     * The task and the timer are both cancelled and cleared so a later doTimerReconnect starts
     * fresh; any scan still running is stopped too.
     */
    public void stopTimerReconnect(){ // Stop the timer 
    	gLogger.putt("BLEService:Reconnect stopTaskTimerMode\n");
    	if (task_timer_reconnect != null){
    		task_timer_reconnect.cancel();
    		task_timer_reconnect = null;
    	}
    	
    	if (ReconnectTimer != null){
    		ReconnectTimer.cancel();
    		ReconnectTimer = null;
    	}

		if (mDeviceScanner != null && mDeviceScanner.isScanning())
			mDeviceScanner.scanLeDevice(false);
    }
    
    private void CheckTimerReconnect() {
    }

}
