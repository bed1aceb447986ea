/*
 * Runs the main screen, which finds an instrument through Bluetooth discovery or a typed MAC
 * address, opens a link to it and drives a line-based command protocol over that link; when a
 * supported USB serial adapter is present, it shows the USB panel instead. Received bytes reach
 * the UI handler as MESSAGE_READ messages. tryEatReceiveBuffer cuts them into lines or bare '>'
 * prompts, and processLine routes each line by comm_state, either to a helper object or to its own
 * switch. The connect sequence turns scrolling and echo off, switches GUI mode on, reads the
 * identification line, header, sensor list and log status, then starts periodic '#DATA:' lines.
 * Those lines fill a three-row display, feed timed CSV snapshots and drive the stabilization
 * check, while the pause flag and a one-second watchdog decide when the link is torn down.
 */
package com.zensavia.micropurge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zensavia.micropurge.Stabilization.StabData;
import com.zensavia.micropurge.Stabilization.StabValues;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class MainIntf extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, LocationGetter.OnGotLocationListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, PopupMenu.OnMenuItemClickListener
{

	// Debug
    public static final String TAG = "MantaMainIntf";
    
    // Handler message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Message codes the link posts to handler: MESSAGE_READ carries the valid byte count in arg1
     * and the buffer in obj, and MESSAGE_STATE_CHANGE carries the new link state in arg1.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_ALERT = 5;
    
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    
    public static final int REQUEST_SELECT_DEV = 51;
    /**
     * Request codes checked in onActivityResult; a return from either screen can restart
     * scrolling.
     */
    public static final int SENSORS_ACTIVITY_ID = 2014;
    public static final int STAB_ACTIVITY_ID = 2015;
    public static final int SEND_CHOOSER_ACTIVITY_ID = 2016;
    public static final int MAX_HISTORY = 3;
    
    /**
     * Font size range for the data list. The seek bar runs from 0 to 20 and its position is added
     * to FONT_SIZE_MIN; pinch zoom is clamped to the same range.
     */
    public static final int FONT_SIZE_MIN = 20;
    public static final int FONT_SIZE_MAX = 40;
    
    public static final int MAX_LOCATION_AGE = 300;  // in seconds, maximum acceptable age of location to include it with snapshot
    public static final int MAX_LOCATION_INTERVAL = 150;  // in seconds, interval between location updates
    
    /**
     * Created in onCreate on the main thread. Link messages, the delayed location requests and the
     * watchdog checks are all posted here, so their code runs on the UI thread.
     */
    public Handler handler;
    /**
     * Gates location requests. It is set at once below Android 6, and otherwise when the
     * permission request answers.
     */
    private boolean have_all_permissions = false;

    /**
     * Collects discovery results; registered in onResume through registerBroadcasts and
     * unregistered in onPause.
     */
    private ScanReceiver scan_receiver = new ScanReceiver();	

    // These capture communication encounters for an error print/refresh and text box stream
    private String last_sent_cmd;
    /**
     * firstError lets the first malformed reply after a good line go by without a resend;
     * last_sent_cmd keeps the last command, with its carriage return, so it can be written again.
     */
    private boolean firstError = true;
    /**
     * Holds received text not yet cut into lines; a partial line stays here until the rest of it
     * arrives.
     */
    private String receiveBuffer = new String();
    private String displayBuffer = new String();
    
    // These are for the main workhorse communication protocol
    public int comm_state = EXPECT_START;
    /**
     * Protocol states. Groups of values form ranges that processLine hands to helper objects;
     * values outside every range (1 to 6, 11, 12, 31, 32, 60 and 61) are read by processLine's own
     * switch.
     */
    public static final int EXPECT_START = 0;
    public static final int EXPECT_GUI_ON = 1;
    public static final int EXPECT_MANTA_STRING = 2;
    public static final int EXPECT_HDR = 3;
    public static final int EXPECT_DATA = 4;
    public static final int EXPECT_LOG_STATUS = 5;
    public static final int EXPECT_CIRC_FEEDBACK = 6;
    public static final int EXPECT_DIR = 7;
    public static final int EXPECT_DELETE_STATUS = 8;
    public static final int EXPECT_FILE = 10;
    public static final int EXPECT_SENSORS_1 = 11;
    public static final int EXPECT_SENSORS_2 = 12;
    public static final int EXPECT_CAL_START = 15;
    public static final int EXPECT_CAL_ERROR_END = 16;
    public static final int EXPECT_CAL_TEXT2 = 17;
    public static final int EXPECT_CAL_TOCALBP = 18;
    public static final int EXPECT_CAL_DATA = 19;
    public static final int EXPECT_CAL_END = 20;
    public static final int EXPECT_CALBP_IDLE = 23;
    public static final int EXPECT_CALBP_CHECKBP = 24;
    public static final int EXPECT_CALBP_BP = 25;
    public static final int EXPECT_CALBP_CONFIRM_BP = 26;
    public static final int EXPECT_CALBP_CONFIRM_WCONFIG = 27;
    public static final int EXPECT_SCR_IDLE = 30;
    public static final int EXPECT_SCROLL_OFF = 31;
    public static final int EXPECT_LOGECHOOFF = 32;
    public static final int EXPECT_LOGS_STATUS = 33;
    public static final int EXPECT_LOGS_FILES = 34;
    public static final int EXPECT_LOGS_IDLE = 35;
    public static final int EXPECT_LOGS_LOGOFF = 36;
    public static final int EXPECT_LOGS_CONFIRM = 37;
    public static final int EXPECT_LOGS_WCONFIG = 38;
    public static final int EXPECT_LOGS_LOGON = 39;
    public static final int EXPECT_DT_CUR_DATE = 40;
    public static final int EXPECT_DT_CUR_TIME = 41;
    public static final int EXPECT_DT_IDLE = 42;
    public static final int EXPECT_DT_CONFIRM_DATE = 43;
    public static final int EXPECT_DT_CONFIRM_TIME = 44;
    public static final int EXPECT_CALLOG = 45;
    public static final int EXPECT_SP_SI_1 = 46;
    public static final int EXPECT_SP_SI_2 = 47;
    public static final int EXPECT_SP_P = 48;
    public static final int EXPECT_SP_IDLE = 49;
    public static final int EXPECT_SP_DELALL = 50;
    public static final int EXPECT_SP_ADDED = 51;
    public static final int EXPECT_SP_CONFIRM_WCONFIG = 52;
    
    public static final int EXPECT_TIMEOUT = 60;
    public static final int EXPECT_SCROLL_ON = 61;

    /**
     * Inclusive ranges for processLine's routing. The calibration and calibration-log ranges are
     * tested before the '#ERROR' check, so their helpers also receive error lines; every later
     * range is tested after that check.
     */
    public static final int CAL_FIRST_STATE = EXPECT_CAL_START;
    public static final int CAL_LAST_STATE = EXPECT_CAL_END;
    
    public static final int CALLOG_FIRST_STATE = EXPECT_CALLOG;
    public static final int CALLOG_LAST_STATE = EXPECT_CALLOG;
    
    /**
     * The range starts at 21, below the first named breakpoint state 23, so states 21 and 22 also
     * go to calbp.
     */
    public static final int CALBP_FIRST_STATE = 21;
    public static final int CALBP_LAST_STATE = EXPECT_CALBP_CONFIRM_WCONFIG;
    
    public static final int SCROLL_FIRST_STATE = EXPECT_SCR_IDLE;
    public static final int SCROLL_LAST_STATE = EXPECT_SCR_IDLE;

    /**
     * The file range 7 to 10 includes EXPECT_DELETE_STATUS (8), so delete replies are read by
     * files as well.
     */
    public static final int FILES_FIRST_STATE = EXPECT_DIR;
    public static final int FILES_LAST_STATE = EXPECT_FILE;

    public static final int LOGSETUP_FIRST_STATE = EXPECT_LOGS_STATUS;
    public static final int LOGSETUP_LAST_STATE = EXPECT_LOGS_LOGON;

    public static final int SETUPDT_FIRST_STATE = EXPECT_DT_CUR_DATE;
    public static final int SETUPDT_LAST_STATE = EXPECT_DT_CONFIRM_TIME;

    public static final int SP_FIRST_STATE = EXPECT_SP_SI_1;
    public static final int SP_LAST_STATE = EXPECT_SP_CONFIRM_WCONFIG;
    
    /**
     * Indexed directly by comm_state in the device error dialog. It therefore needs an entry for
     * every state value in use; it has 62, for 0..61.
     */
    public static String[] state_names = { "EXPECT_START",  // 0 
    										"EXPECT_GUI_ON",  // 1 
    										"EXPECT_MANTA_STRING",  // 2 
    										"EXPECT_HDR",  // 3 
    										"EXPECT_DATA",  // 4 
    										"EXPECT_LOG_STATUS",  // 5 
    										"EXPECT_CIRC_FEEDBACK",  // 6 
    										"EXPECT_DIR",  // 7 
    										"EXPECT_DELETE_STATUS",  // 8 
    										"",  // 9 
    										"EXPECT_FILE",  // 10 
    										"EXPECT_SENSORS_1",  // 11 
    										"EXPECT_SENSORS_2",  // 12 
    										"",  // 13 
    										"",  // 14 
    										"EXPECT_CAL_START",  // 15 
    										"EXPECT_CAL_ERROR_END",  // 16 
    										"EXPECT_CAL_TEXT2",  // 17 
    										"EXPECT_CAL_TOCALBP",  // 18 
    										"EXPECT_CAL_DATA",  // 19 
    										"EXPECT_CAL_END",  // 20 
    										"",  // 21 
    										"",  // 22 
    										"EXPECT_CALBP_IDLE",  // 23 
    										"EXPECT_CALBP_CHECKBP",  // 24 
    										"EXPECT_CALBP_BP",  // 25 
    										"EXPECT_CALBP_CONFIRM_BP",  // 26 
    										"EXPECT_CALBP_CONFIRM_WCONFIG",  // 27 
    										"",  // 28 
    										"",  // 29 
    										"EXPECT_SCR_IDLE",  // 30 
    										"EXPECT_SCROLL_OFF",  // 31 
    										"EXPECT_LOGECHOOFF",  // 32 
    										"EXPECT_LOGS_STATUS",  // 33 
    										"EXPECT_LOGS_FILES",  // 34 
    										"EXPECT_LOGS_IDLE",  // 35 
    										"EXPECT_LOGS_LOGOFF",  // 36 
    										"EXPECT_LOGS_CONFIRM",  // 37 
    										"EXPECT_LOGS_WCONFIG",  // 38 
    										"EXPECT_LOGS_LOGON",  // 39 
    										"EXPECT_DT_CUR_DATE",  // 40 
    										"EXPECT_DT_CUR_TIME",  // 41 
    										"EXPECT_DT_IDLE",  // 42 
    										"EXPECT_DT_CONFIRM_DATE",  // 43 
    										"EXPECT_DT_CONFIRM_TIME",  // 44 
    										"EXPECT_CALLOG",  // 45 
    										"EXPECT_SP_SI_1",  // 46 
    										"EXPECT_SP_SI_2",  // 47 
    										"EXPECT_SP_P",  // 48 
    										"EXPECT_SP_IDLE",  // 49 
    										"EXPECT_SP_DELALL",  // 50 
    										"EXPECT_SP_ADDED",  // 51 
    										"EXPECT_SP_CONFIRM_WCONFIG",  // 52 
    										"",  // 53 
    										"",  // 54 
    										"",  // 55 
    										"",  // 56 
    										"",  // 57 
    										"",  // 58 
    										"",  // 59 
    										"EXPECT_TIMEOUT",  // 60 
    										"EXPECT_SCROLL_ON"  // 61 
    								};
    
    // GUI elements
    private Button scan_btn;
    private Button bt_settings;
    private Button cancel_scan_btn;
    private Button review;
    private Button snapshot_btn;
    private Button change_scan_filter;
    private TextView disp_scan_filter;
    private Button more;
    /**
     * Lists the devices found, as name plus pairing label; each row position matches the same
     * index in candidate_devices.
     */
    private ListView results;
    private TextView results_no_mantas;
    private ListView center_list;
    private TextView status;
    private SeekBar font_size;
    private LinearLayout bt_is_off;
    private LinearLayout center_container;
    private LinearLayout scanning;
    private LinearLayout results_container;
    private LinearLayout no_mantas;
    private TextView coords;
    private Button by_mac;
    
    /**
     * Panel codes for setVisibilities, which shows only the panel named. V_RESULTS and V_NO_MANTAS
     * share results_container and differ only in which child is visible. A value of 0 matches no
     * code and hides every panel.
     */
    private int V_SCANNING = 1;
    private int V_CENTER_CONTAINER = 2;
    private int V_RESULTS = 3;
    private int V_BT_IS_OFF = 4;
    private int V_NO_MANTAS = 5;
    private int V_USB = 6;
    
    /**
     * Set by the scan and cancel buttons. While it is set, a finished discovery lists the devices
     * instead of connecting straight to a single paired one; ScanReceiver clears it after each
     * scan.
     */
    private boolean just_scan_mode = false;
    /**
     * A name substring, matched ignoring case, that found devices must contain; an empty value
     * keeps every named device.
     */
    private String scan_filter = "";
    
    // Stream data local structures
    private BluetoothAdapter adapter;
    /**
     * True only after checkBTAdapter finds an adapter that is enabled.
     */
    private boolean can_do_bt = false;
    /**
     * bt and btThread are set together in checkStartBT and cleared together in stopConnection, so
     * a non-null btThread means a link is open.
     */
    public BluetoothCommunication bt = null;
    private Thread btThread;
    // Registered in onCreate, unregistered in onDestroy.
    private BroadcastReceiver usbpermreceiver;
    private boolean connected = false;
    /**
     * Limits sendInitCommands to one run per link. displayState runs again on rotation, and
     * without this flag the connect sequence would start over. checkStartBT and stopConnection
     * reset it.
     */
    private boolean init_cmds_sent = false;
    /**
     * Adapter behind the results list. It is refilled when discovery ends and reattached after
     * rotation.
     */
    private ArrayAdapter<String> detectedDevices;
    
    // List items
    private List<HashMap<String, String>> center_list_data;
    private FancyListAdapter center_list_adapter;
    /**
     * Parallel arrays: the value under each key in center_list_from is shown in the view id at the
     * same index of center_list_to. updateFancyList fills exactly these keys.
     */
    private String[] center_list_from = {"hdr1", "data", "data1", "data2", "hdr2"};
    private int[] center_list_to = {R.id.hdr1, R.id.data, R.id.data1, R.id.data2, R.id.hdr2};
    
    /**
     * The last panel passed to setVisibilities, restored after rotation rebuilds the layout.
     */
    private int last_visible_control = 0;
    private ScaleGestureDetector pinchDetector = null;
    
    // Settings
    private int font_size_val = FONT_SIZE_MIN; // 20 to 40 pt
    /**
     * Milliseconds. The watchdog closes a connected link that has been silent longer than
     * MAX_BT_TIMEOUT, and onResume forgets the picked device after a pause longer than
     * MAX_RECONNECT_TIMEOUT.
     */
    public static final int MAX_BT_TIMEOUT = 120000;
    public static final int MAX_RECONNECT_TIMEOUT = 60000;
    
    /**
     * onResume creates a new Timer and a new task each time, because onPause cancels the timer and
     * a cancelled Timer cannot schedule again.
     */
    private Timer watch_bt_timer;
    private WatchBTTimer watch_bt_task = new WatchBTTimer();
    
    // UI data
    private long last_comms = 0;
    /**
     * last_comms is the time of the last received data or connect state, and the watchdog measures
     * from it. last_pause is when onPause last tore things down; it starts at 0, so the first
     * resume always counts as a long pause.
     */
    private long last_pause = 0;
    /**
     * headers holds the raw column names from the header line. headers_left and headers_right hold
     * the same columns split by splitHeadersNicely; they stay null until the first header arrives,
     * and resetStabData and the error path depend on that.
     */
    private String[] headers;
	public String[] headers_left;
	public String[] headers_right;
    /**
     * The three newest data rows, newest at index 0. A null row means no data has been received
     * for that place yet.
     */
    private String[][] lines;
    
    // GPS coords
    private double last_altitude = 0.0;
    private double last_latitude = 1000.0;
    private double last_longitude = 1000.0;
    /**
     * Time of the last location in milliseconds. It stays 0 until a location arrives, so until
     * then CSV rows and the save-location menu treat the location as too old.
     */
    private long last_timestamp = 0;
    
    /**
     * Action queued by turnSpamOff. It runs once, when the device confirms echo off, and is then
     * cleared.
     */
    private Runnable run_on_logechoff = null;
    
    private LocationGetter lg = new LocationGetter();
    private DBHelper dbhelper;

    /**
     * The last link state from the handler and the string resource that matches it; onResume
     * restarts scrolling only when stateStrIdx is the connected string.
     */
    int last_seen_state = 0;
    int stateStrIdx = R.string.bt_none;

    /**
     * Set when a device is picked by a click, by a typed MAC or automatically. While it is set,
     * onResume reconnects instead of scanning.
     */
    boolean picked_device_this_session = false;
    public String picked_device = null;
    public String picked_device_name = null;
    /**
     * Filled from the identification line. The major number decides whether calibration is
     * offered, and the serial selects the snapshot file through Review.getSnapshotFileName.
     */
    public String picked_device_sn = "unknown";
    public String picked_device_version = "unknown";
    public int picked_device_ver_major = 0;
    public int picked_device_ver_minor = 0;
    /**
     * Number of paired devices among this scan's candidates; ScanReceiver uses it to decide on
     * auto-connect.
     */
    int paired_device_count = 0;
    /**
     * Each entry is the name, address and pairing label joined by newlines. An identical entry is
     * not added twice.
     */
    private ArrayList<String> candidate_devices = new ArrayList<String>();
    
    /**
     * sensors_list holds the sensors offered for calibration: filtered names plus BP_mmHg, sorted
     * ignoring case. sensors_list_all keeps every raw line of the sensor listing.
     */
    public ArrayList<String> sensors_list = new ArrayList<String>();
    private ArrayList<String> sensors_list_just_bp = new ArrayList<String>();
    public ArrayList<String> sensors_list_all = new ArrayList<String>();
    
    /**
     * Sample header and three rows, used instead of device data when TORPTEST is set.
     */
    private final String[] fake_headers =   { "Temp_Deg_C", 	"cyanide_mg_l", 	"PH",	"Param4_km",	"Pink_%",		"beer_ug_l" };
    private final String[][] fake_data = {  {"1.0", 		 		  "Short", 		   "2.91", 				"3.14",			"80",		"250"}, 
					{"1.0", 		 		"Shorter", 		   "2.92",		   "3.13",		 "19", 				"60"}, 
					{"2.0",  		   "Shortest",    	 		"2.93", 		  "3.12",  		 "1", 				"120"} };

    
    /**
     * Popup created once by maybeCreateMenu and reused on every open.
     */
    private PopupMenu mantamenu = null;
    
	private MenuItem download_logs_menu = null;
	/**
	 * Follows whether the link is connected; prepareMenu enables most device commands from it.
	 */
	private boolean download_logs_menu_enabled = false;
	private MenuItem calibrate_menu = null;
	private MenuItem scroll_menu = null;
	private MenuItem snapshot_int_menu = null;
	private MenuItem snapshot_loc_menu = null;
	private MenuItem log_on_menu = null;
	private MenuItem circ_menu = null;
	private MenuItem wipe_menu = null;
	private MenuItem auto_snapshot_menu = null;
	private MenuItem log_setup_menu = null;
	private MenuItem setupdt_menu = null;
	private MenuItem callog_menu = null;
	private MenuItem view_logs_menu = null;
	private MenuItem manta_version_menu = null;
	private MenuItem sw_ver_menu = null;
	private MenuItem scan_filter_menu = null;
	private MenuItem save_location_menu = null;
	private MenuItem quit_menu = null;
	private MenuItem sensors_menu = null;
	private MenuItem stabilization_menu = null;
	private MenuItem floc_menu = null;
	private MenuItem stab_on_menu = null;
	    
    /**
     * Helpers, each built with this activity, that receive incoming lines while comm_state is
     * inside their range in processLine.
     */
    public Calibrate cal = new Calibrate(this);
    public CalBP calbp = new CalBP(this);
    public Scroll scroll = new Scroll(this);
    public Files files = new Files(this);
    public LogSetup logsetup = new LogSetup(this);
    public SnapshotName snapshotname = new SnapshotName(this);
    public PurgeScanSetup snapshotinterval = new PurgeScanSetup(this);
    public SetupDateTime setupdt = new SetupDateTime(this);
    public CalLog callog = new CalLog(this);
    public SensorsBackend sp = new SensorsBackend(this);
    public Stabilization stab = new Stabilization(this);
    
    /**
     * Seconds between scrolled data lines, read from settings. It is also the amount the snapshot
     * countdown drops on each data line.
     */
    public int scroll_interval_sec = 1;
    /**
     * purgescan_interval_min comes from the stabilization 'interval' entry.
     * purgescan_int_counter_sec counts down from it, in seconds, to the next automatic snapshot.
     */
    public int purgescan_interval_min = 1;
    public long purgescan_int_counter_sec;
    /**
     * Backup-log status parsed by parseLogStatusLine. A null logging_file_name means no status has
     * been read since connecting, and the status line then shows 'Connected'; a logging_interval
     * of -1 means the interval could not be parsed.
     */
    public boolean logging_on = false;
    public String logging_file_name = null;
    public int logging_interval = -1;
    public boolean logging_seconds = false;
    /**
     * Taken from the third value of each data line; the circulator menu item sends the opposite
     * command.
     */
    public boolean circulator_on = false;
    
    /**
     * True when leaving the screen should tear everything down. Code that opens Review sets it
     * false just before startActivity, so onPause keeps the link open; onResume then only restarts
     * scrolling and sets it true again.
     */
    public boolean pause = true;
	/**
	 * When false, the next light resume does not restart scrolling; onResume sets it back to true
	 * every time.
	 */
	public boolean restartscrollonresume = true;
	/**
	 * Turns automatic snapshots on data lines on or off. onResume turns it off after a pause
	 * longer than MAX_RECONNECT_TIMEOUT.
	 */
	public boolean auto_snapshot = true;
	
	/**
	 * Command deferred by sendCommandAfterPrompt and the state to switch to; processLine sends it
	 * when the next line arrives. Only one command can wait, so a second call replaces the first.
	 */
	public boolean skip_a_prompt = false;
	public String skip_prompt_cmd = null;
	public int skip_prompt_next_state = 0;
	
	/**
	 * Progress dialog shown from GUI-on until the log-status prompt ends initialization.
	 */
	private ProgressDialog init_progress = null;
	
	/**
	 * Action string for USB permission replies, matched by usbpermreceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.eurekaenvironmental.manta2.USB_PERMISSION";
	/**
	 * Set by startScan when a supported USB adapter is present, and cleared at the start of every
	 * scan.
	 */
	public UsbDevice picked_usb_device = null;

	/**
	 * Sets up what lives as long as the activity: the crash hook, the USB permission receiver, the
	 * history rows, the database and the first layout. Scanning, timers and links wait for
	 * onResume.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
         
		Log.i(TAG, "onCreate()");
		// Wraps the default crash handler so that a crash closes the link first and then lets the
		// previous handler run as before.
		final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        	public void uncaughtException(Thread t, Throwable e) {
        		Log.d(TAG, "Uncaught exception, closing BT: ", e);
        		stopConnection();
        		prev.uncaughtException(t, e);
        	}
        });
        
        super.onCreate(savedInstanceState);

        // A marker file on external storage sets TORPTEST. That flag makes the screen show the
        // sample arrays and keeps the data panel in view.
        if (new File("/sdcard/mantatest").exists())
        	TORPTEST = true;
        
        Log.d(TAG, "Build.BOARD=" + Build.BOARD);
        Log.d(TAG, "Build.DEVICE=" + Build.DEVICE);
        Log.d(TAG, "Build.HARDWARE=" + Build.HARDWARE);
        Log.d(TAG, "Build.MANUFACTURER=" + Build.MANUFACTURER);
        Log.d(TAG, "Build.MODEL=" + Build.MODEL);
        Log.d(TAG, "Build.PRODUCT=" + Build.PRODUCT);
       
        Log.d(TAG, "externalFilesDir=" + this.getExternalFilesDir(null));
        
        File[] extdirs = this.getExternalFilesDirs(null);
        for (File dir: extdirs)
        	Log.d(TAG, "getExternalFilesDirs=" + dir);  // null for a volume that is not available
        
        detectedDevices = new ArrayAdapter<String>(this, R.layout.resrow);

        // Built with the main thread's looper, so link messages are handled in order with the UI
        // code.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                	Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                	// Every state is recorded. Connecting and connected also restart last_comms,
                	// so the watchdog measures silence from the moment of connection.
                	last_seen_state = msg.arg1;
                	if (msg.arg1 == BluetoothCommunication.STATE_CONNECTED || msg.arg1 == BluetoothCommunication.STATE_CONNECTING)
                		last_comms = System.currentTimeMillis();
                    displayState();
                    // On a link error, release the failed link, so a device picked next gets a new
                    // one, and go back to scanning. displayState has already cleared the picked
                    // device.
                    if (msg.arg1 == BluetoothCommunication.STATE_ERROR)
                    {
                    	stopConnection();
                    	startScan();
                    }
                    break;
                case MESSAGE_WRITE:
                    @SuppressWarnings("unused")
                	String writeMessage = new String((byte[])msg.obj, 0, msg.arg1);
                    break;
                case MESSAGE_READ:
                	byte[] readBuffer = (byte[]) msg.obj;
                    String readMessage = new String(readBuffer, 0, msg.arg1);
                    // Received text is appended and every complete line in it is processed now; a
                    // partial line waits in receiveBuffer for the next read.
                    receiveBuffer += readMessage;
                    last_comms = System.currentTimeMillis();
                    tryEatReceiveBuffer(); // we are on the UI thread, so it's ok to call it directly
                    break;
                case MESSAGE_ALERT:
                    Log.i(TAG, "MESSAGE_ALERT: " + msg.arg1);
                    break;
                }

            }
        };
        
        // Handles the USB permission reply; a refusal for a known device shows a toast.
        usbpermreceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ACTION_USB_PERMISSION.equals(action))
				{
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if (dev != null)
					{
						if (!granted)
							Toast.makeText(MainIntf.this, "Permission to open USB device not granted", Toast.LENGTH_LONG).show();
						Log.d(TAG, "Permission not granted!");
					}
					else
					{
						Log.d(TAG, "Device extra was null!");
					}
				}
			}
        };

        registerReceiver(usbpermreceiver, new IntentFilter(ACTION_USB_PERMISSION));
        
        // Three empty history rows; updateFancyList and the snapshot button treat a null newest
        // row as 'no data yet'.
        lines = new String[3][];
        for(int i = 0; i < 3; i++)
        	lines[i] = null;
        
        sensors_list_just_bp.add("BP_mmHg");
        // The writable database is opened once and kept on dbhelper for the life of the activity.
        dbhelper = new DBHelper(this);
        dbhelper.thedb = dbhelper.getWritableDatabase();
        
        // setupUI must run before maybeCutFancyList, which reads the screen size and orientation
        // that setupUI stores.
        verifyPermissions();
        setupUI(true);
        maybeCutFancyList();
        Stabilization.forceStabOff(this);  // force stabilization off at program startup
    }
  
    /**
     * Below Android 6 the install-time grants count as all permissions. Otherwise each permission
     * is read only for the log, and location plus storage are always requested; the answer comes
     * back in onRequestPermissionsResult.
     */
    private void verifyPermissions()
    {
        Log.d(TAG, "verifyPermissions()");
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    	{
            Log.d(TAG, "running on Android < 6, automatically getting permissions");
    		have_all_permissions = true;
    		return;
    	}
    	boolean have_bluetooth = false;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
    		have_bluetooth = true;
    	boolean have_bluetooth_admin = false;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)
    		have_bluetooth_admin = true;
    	boolean have_access_coarse_location = false;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    		have_access_coarse_location = true;
    	boolean have_access_fine_location = false;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    		have_access_fine_location = true;
    	boolean have_write_external_storage = false;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    		have_write_external_storage = true;
		Log.d(TAG, "PERMISSIONS: " + 
				have_bluetooth + ", " + have_bluetooth_admin + ", " + have_access_coarse_location + ", " + have_access_fine_location);
    	
        String[] perms = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(perms, 1013);
    }
    
    /**
     * Sets the permission flag and starts a first lg.getLocation call without reading
     * grantResults; onGotLocation then schedules the repeats.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	Log.d(TAG, "onRequestPermsResult " + requestCode + ", " + permissions + ", " + grantResults);
    	have_all_permissions = true;
    	lg.getLocation(this, this);
    }

    /**
     * Turns last_seen_state into status text and side effects. Connected clears the log file name,
     * shows the status and starts the connect sequence. Error forgets the picked device, so the
     * scan the handler starts next begins clean. Idle and closed only set the string index. Every
     * path ends by updating the snapshot controls.
     */
    private void displayState()
    {
    	switch(last_seen_state)
    	{
    		case BluetoothCommunication.STATE_IDLE:
                stateStrIdx = R.string.bt_none;
                break;
    		case BluetoothCommunication.STATE_CLOSED:
                stateStrIdx = R.string.bt_none;
                break;
    		case BluetoothCommunication.STATE_CONNECTING:
    			stateStrIdx = R.string.bt_connecting;
    			status.setText(getResources().getString(R.string.bt_connecting));
    			break;
    		case BluetoothCommunication.STATE_CONNECTED:
    			stateStrIdx = R.string.bt_connected;
    			logging_file_name = null;
                updateConnectedStatus();
    			// Guarded by init_cmds_sent, so a repeat call after rotation sends nothing.
    			sendInitCommands();
                break;
    		case BluetoothCommunication.STATE_ERROR:
    			stateStrIdx = R.string.bt_error;
    			status.setText(R.string.bt_error);
    			picked_device = null;
    			picked_device_name = null;
    			picked_device_this_session = false;
    			break;
    	}
        enableSnapshots();
    }
    
	/**
	 * Set from a marker file in onCreate; setupUI, setVisibilities, the snapshot code and the
	 * review paths read it.
	 */
	private static boolean TORPTEST = false;

    /**
     * Inflates the layout and rebinds every view field, so it has to run again after rotation.
     * Screen size, orientation and density are stored for maybeCutFancyList. reset_visibilities is
     * true only at creation; after rotation, the caller restores the last panel itself.
     */
    @SuppressLint("NewApi")
	private void setupUI(boolean reset_visibilities)
    {
    	// Keeps only the size bits of screenLayout, for comparison with SCREENLAYOUT_SIZE_SMALL
    	// and NORMAL.
    	screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	screenOrientation = getResources().getConfiguration().orientation;
    	DisplayMetrics mm = new DisplayMetrics();
    	
    	this.getWindowManager().getDefaultDisplay().getMetrics(mm);
    	screenDensity = mm.densityDpi;
    	
    	Log.d(TAG, "screenLayout=" + screenLayout + " screenDensity=" + screenDensity);
    	
	    setContentView(R.layout.mainintf);
	        
		scan_btn = (Button) findViewById(R.id.scan_btn);
		scan_btn.setOnClickListener(this);
		cancel_scan_btn = (Button) findViewById(R.id.cancel_scan);
		cancel_scan_btn.setOnClickListener(this);
		snapshot_btn = (Button) findViewById(R.id.snapshot_btn);
		snapshot_btn.setOnClickListener(this);
		bt_settings = (Button) findViewById(R.id.bt_settings);
		bt_settings.setOnClickListener(this);
		review = (Button) findViewById(R.id.review);
		review.setOnClickListener(this);
		more = (Button) findViewById(R.id.more);
		more.setOnClickListener(this);
		
		center_list = (ListView) findViewById(R.id.center_list);
        // The detector receives the list's touches through onTouch.
        pinchDetector = new ScaleGestureDetector(this, this);
		center_list.setOnTouchListener(this);
		
		status = (TextView) findViewById(R.id.status);
		font_size = (SeekBar) findViewById(R.id.font_size);
		font_size.setOnSeekBarChangeListener(this);
		// Seek bar positions 0 to 20 map to font sizes 20 to 40.
		font_size.setMax(FONT_SIZE_MAX - FONT_SIZE_MIN);
		bt_is_off = (LinearLayout) findViewById(R.id.bt_is_off);

		center_container = (LinearLayout) findViewById(R.id.center_container);
		scanning = (LinearLayout) findViewById(R.id.scanning);
		results_container = (LinearLayout) findViewById(R.id.results_container);
		results = (ListView) findViewById(R.id.results);
		results.setOnItemClickListener(this);
		results_no_mantas = (TextView) findViewById(R.id.results_no_mantas);
		
		coords = (TextView) findViewById(R.id.coords);
		by_mac = (Button) findViewById(R.id.by_mac);
		by_mac.setOnClickListener(this);
		change_scan_filter = (Button) findViewById(R.id.change_scan_filter);
		change_scan_filter.setOnClickListener(this);
		disp_scan_filter = (TextView) findViewById(R.id.disp_scan_filter);
		usb_container = (LinearLayout) findViewById(R.id.usb_container);
		usb_connect = (Button) findViewById(R.id.usb_connect);
		usb_connect.setOnClickListener(this);
		stab_status = (TextView) findViewById(R.id.stab_status);

		// Must come after font_size is found, because setupFancyList moves the bar to the saved
		// size.
		setupFancyList();
        
        if (reset_visibilities)
        {
    		setVisibilities(V_SCANNING);
            enableSnapshots();
        }
		
		// When TORPTEST is set, the sample header and rows are shown at once.
		if (TORPTEST)
		{
			setVisibilities(V_CENTER_CONTAINER);
			headers = fake_headers;
			headers_left = new String[headers.length];
			headers_right = new String[headers.length];
			splitHeadersNicely(headers_left, headers_right, headers);
			updateFancyList(fake_headers, fake_data);
		}
    }
    
    /**
     * Shows one panel, hides the rest and remembers the choice for rotation. For example,
     * V_NO_MANTAS shows results_container with only its 'no devices' text, while 0 hides
     * everything. TORPTEST always forces the data panel.
     */
    private void setVisibilities(int remain_visible)
    {
    	if (TORPTEST)
    		remain_visible = V_CENTER_CONTAINER;
    	
    	last_visible_control = remain_visible;
    	if (V_SCANNING == remain_visible)
    	{
    		Log.d(TAG, "setVisibilities(remain_visible: scanning)");
    		scanning.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		scanning.setVisibility(View.GONE);
    	}
    	
    	if (remain_visible == V_CENTER_CONTAINER)
    	{
    		Log.d(TAG, "setVisibilities(remain_visible: center_container)");
    		center_container.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		Log.d(TAG, "setting center_container visibility to GONE");
    		center_container.setVisibility(View.GONE);
    	}
    	
		if (V_RESULTS == remain_visible || V_NO_MANTAS == remain_visible)
		{
			Log.d(TAG, "setVisibilities(remain_visible: results)");
			if (V_RESULTS == remain_visible)
			{
				results.setVisibility(View.VISIBLE);
				results_no_mantas.setVisibility(View.GONE);
			}
			else
			{
				results.setVisibility(View.GONE);
				results_no_mantas.setVisibility(View.VISIBLE);
			}
			results_container.setVisibility(View.VISIBLE);
		}
		else
		{
			results_container.setVisibility(View.GONE);
		}
		
    	if (V_BT_IS_OFF == remain_visible)
    	{
    		Log.d(TAG, "setVisibilities(remain_visible: scanning)");
    		bt_is_off.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		bt_is_off.setVisibility(View.GONE);
    	}
    	
    	if (V_USB == remain_visible)
    	{
    		Log.d(TAG, "setVisibilities(remain_visible: usb");
    		usb_container.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		usb_container.setVisibility(View.GONE);
    	}
    }
    
	public static final int METHOD_SECURE = 1;				// try to open a secure BT connection
	public static final int METHOD_INSECURE = 2;			// try to open an insecure BT connection
	public static final int METHOD_REFLECTION = 3;			// try reflection method
    
    @Override
    public void onClick(View v)
    {
    	// Set true first, so any screen started from here counts as leaving; only the Review
    	// branch sets it false again.
    	pause = true;
    	if (v == scan_btn)
    	{
    		// Drops any open link before rediscovering. just_scan_mode keeps a single paired
    		// device from being connected automatically.
    		stopConnection();
			if (adapter != null)
			{
				just_scan_mode = true;
				startScan();
			}
    	}
    	else if (v == cancel_scan_btn)
    	{
			// Cancelling sets just_scan_mode, so the finished scan shows the list instead of
			// auto-connecting.
			just_scan_mode = true;
    		if (adapter.isDiscovering())
    			adapter.cancelDiscovery();
    	}
    	else if (v == bt_settings)
    	{
    		if (adapter != null && adapter.isDiscovering())
    		{
    			Log.d(TAG, "canceling discovery in onClick(bt_settings)");
    			adapter.cancelDiscovery();
    		}
			startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
   		}
    	else if (v == snapshot_btn)
    	{
    		if (TORPTEST)
    		{
    			headers = fake_headers;
    			headers_left = new String[headers.length];
    			headers_right = new String[headers.length];
    			splitHeadersNicely(headers_left, headers_right, headers);
    			lines = fake_data;
    			picked_device_name = "eureka666";
    			picked_device_sn = "3141592653";
    		}
   			// A snapshot needs at least one data row; with lines[0] null, a toast replaces the
   			// dialog.
   			if (lines[0] == null)
   			{
        		Toast.makeText(this, "No data yet", Toast.LENGTH_LONG).show();
        		return;
   			}
   			
    		// Reads the existing snapshot file's header so that a mismatch can be shown as a red
    		// warning in the note dialog; saving still appends.
    		boolean headersOK = areSavedHeadersOK();
    		
   			// Copies the headers and the newest row now, so the row saved after the note is typed
   			// is the one on screen at the click, not a later data line.
   			final String[] saved_headers = new String[headers.length];
   			System.arraycopy(headers, 0, saved_headers, 0, headers.length);
   			
   			final String[] saved_data = new String[lines[0].length];
   			System.arraycopy(lines[0], 0, saved_data, 0, lines[0].length);

   			final EditText input = new EditText(this);
   			AlertDialog.Builder b = new AlertDialog.Builder(this)
    			.setTitle("Enter note (optional)")
    			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface d, int which)
    				{
    					String ann = input.getText().toString();
    					snapshot(ann, saved_headers, saved_data);
    				}
    			});
   			b.setView(input);
   			if (!headersOK)
   				b.setMessage("Saved headers different from current headers!");
   			
   			AlertDialog alertDialog = b.show();
   			
   			// The message view exists only after show(), so its colour is set afterwards.
   			if (!headersOK)
   			{
   				TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
   				messageText.setTextColor(Color.RED);
   			}
    	}
    	else if (v == review)
    	{
    		if (TORPTEST)
    		{
    			picked_device_name = "eureka666";
    			picked_device_sn = "3141592653";
    		}
    		
    		// With pause false the link stays open while Review is on top; the serial is passed
    		// only once a device has been picked.
    		Intent i = new Intent(this, Review.class);
    		if (picked_device_name != null)
    			i.putExtra("devsn", picked_device_sn);

    		pause = false;
    		startActivity(i);
    	}
    	else if (v == more)
    	{
    		// The menu items are looked up again and their states and titles refreshed before
    		// every open.
    		maybeCreateMenu();
    		prepareMenu();
    		mantamenu.show();
    	}
    	else if (v == by_mac)
    	{
    		Log.d(TAG, "Clicked on connect by MAC");
    		if (adapter == null || !adapter.isEnabled())
    			return;
    		final EditText input = new EditText(this);
    		AlertDialog.Builder b = new AlertDialog.Builder(this)
    			.setTitle("Connect by MAC address")
    			.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface d, int which)
    				{
    					// Lowercase hex letters are uppercased, because
    					// BluetoothAdapter.checkBluetoothAddress accepts only uppercase letters;
    					// for example '1a' becomes '1A'. Other characters pass through unchanged,
    					// and the check rejects a malformed result.
    					String mac = input.getText().toString();
    					String massagedmac = new String();
    					for (int i = 0; i < mac.length(); i++)
    					{
    						char tmp = mac.charAt(i);
    						if (tmp >= 'a' && tmp <= 'f')
    							tmp = Character.toUpperCase(tmp);
    						massagedmac += Character.toString(tmp);
    					}
    					
    					Log.d(TAG, "clicked connect in manual dialog, mac: " + mac + " massagedmac: " + massagedmac);
    					
    					boolean goodaddr = BluetoothAdapter.checkBluetoothAddress(massagedmac);
    			    	if (goodaddr == false)
    			    	{
    			    		Toast.makeText(MainIntf.this, "Invalid MAC", Toast.LENGTH_LONG).show();
    			    		return;
    			    	}
    			    	// A valid address is saved to prefill the dialog next time, and the device
    			    	// is used as picked even if discovery never saw it.
    			    	saveLastMac(massagedmac);
    					BluetoothDevice newdev = adapter.getRemoteDevice(massagedmac);
    					int newdev_bonded = newdev.getBondState();
    					Log.d(TAG, "manual dev bond state: " + newdev_bonded);
    					picked_device = massagedmac;
    					picked_device_name = "Undiscovered: " + massagedmac;
    					picked_device_this_session = true;
    					checkStartBT();
    				}
    			})
    			.setNegativeButton("Cancel", null);
    		b.setView(input);
    		input.setText(loadLastMac());
    		b.show();
    	}
    	else if (v == change_scan_filter)
    	{
    		changeScanFilter(true);
    	}
    }

	/**
	 * LocationManager.isLocationEnabled exists only from Android 9, so older versions always
	 * return false. When location is off, a dialog offers to quit or to open location settings,
	 * and the true result tells startScan not to start.
	 */
	private boolean checkGlobalLocationDisabled()
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)
			return false;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean lenabled = lm.isLocationEnabled();
		if (!lenabled)
		{
			AlertDialog dd = new AlertDialog.Builder(this)
				.setTitle("Device location is disabled")
				.setMessage("Android requires location to be enabled to be able to scan for Bluetooth devices. Please enable location in system setttings and restart the app.")
				.setNegativeButton(getString(R.string.generic_quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				})
				.setPositiveButton(getString(R.string.generic_settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.create();
			dd.show();
			return true;
		}
		else
			return false;
	}
	
    /**
     * Resets the picked device and the candidates and reloads the name filter. A supported USB
     * adapter is checked before Bluetooth: if one is found, the USB panel is shown and no
     * discovery starts. Otherwise discovery runs and ScanReceiver collects the results. adapter
     * must already be set by checkBTAdapter.
     */
    public void startScan()
    {
    	if (checkGlobalLocationDisabled())
    		return;
    	
    	setVisibilities(V_SCANNING);
		candidate_devices.clear();
		
		picked_usb_device = null;
		picked_device_this_session = false;
		picked_device_name = null;
		picked_device = null;
		paired_device_count = 0;
	    scan_filter = loadScanFilter();
	    if (scan_filter.length() > 0)
	    	disp_scan_filter.setText("Filter: " + scan_filter);
	    else
	    	disp_scan_filter.setText("No filter");
	    	
		// A discovery still running is cancelled first, so startDiscovery begins a fresh one.
		if (adapter.isDiscovering())
		{
			Log.d(TAG, "canceling discovery in startScan()");
			adapter.cancelDiscovery();
		}
		
		status.setText("Checking for USB...");
    	
    	// UsbUtil.findSupportedDevice returns null when no supported adapter is attached, and the
    	// method then goes on to Bluetooth.
    	UsbDevice dev = UsbUtil.findSupportedDevice(this);
    	if (dev != null)
    	{
    		status.setText("Found usb-serial adapter");
    		setVisibilities(V_USB);
    		picked_usb_device = dev;
    		return;
    	}

		Log.i(TAG, "Initiating discovery");
		status.setText("Scanning...");
    	boolean didistartdiscovery = adapter.startDiscovery();
    	Log.i(TAG, "startDiscovery() returned " + didistartdiscovery);
    }
    
    /**
     * Sends the device its exit commands, then closes the link. The commands pass state 0, so
     * comm_state keeps its value. Clearing init_cmds_sent makes the next link run the connect
     * sequence again. Without a link, nothing happens.
     */
    private void stopConnection()
    {
		if (bt != null)
		{
			sendCommand("exit", 0);
			sendCommand("scr -off", 0);
			sendCommand("gui -off", 0);
			
			bt.close(btThread);
			bt = null;
			btThread = null;

			init_cmds_sent = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }

	@Override
	public void onStart()
	{
		Log.i(TAG, "onStart() called");
		super.onStart();
	}
	
	/**
	 * With pause true, this is a full start: settings, receivers, the watchdog, stored locations,
	 * a location request, the adapter check and then a scan, a reconnect or the Bluetooth-off
	 * panel. With pause false the user is back from Review, and only scrolling restarts, if the
	 * link was connected. pause always ends true.
	 */
	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume() picked_device_this_session=" + picked_device_this_session);
		super.onResume();
		
		if (pause)
		{
			loadConfig();
			registerBroadcasts();
			// The watchdog ticks once a second while the screen is in use; a TimerTask runs once
			// only, so each resume schedules a new one.
			watch_bt_timer = new Timer();
			watch_bt_task = new WatchBTTimer();
			watch_bt_timer.schedule(watch_bt_task, 1000, 1000);
			dbhelper.loadLocations();
			if (have_all_permissions)
			{
				Log.d(TAG, "getting location");
				lg.getLocation(this, this);
			}
			else
				Log.d(TAG, "should get location but don't have perms, skipping");
			
			if (TORPTEST)
				return;
		
			checkBTAdapter();
		
			// After a pause longer than 60000 ms the session's device is forgotten and automatic
			// snapshots stop, so a scan starts instead of a reconnect.
			if (System.currentTimeMillis() - last_pause > MAX_RECONNECT_TIMEOUT)
			{
				Log.d(TAG, "resume after more than " + MAX_RECONNECT_TIMEOUT + " ms from pause, clearing picked device");
				picked_device_this_session = false;
				auto_snapshot = false;
			}
		
			// With no usable adapter, the Bluetooth-off panel is shown. Otherwise a fresh scan
			// starts, or a reconnect to the device picked in this session.
			if (adapter == null || !can_do_bt)
			{
				setVisibilities(V_BT_IS_OFF);
				picked_device_this_session = false;
            
			}
			else if (!picked_device_this_session)
				startScan();
			else /* if picked_device_this_session */
				checkStartBT();
			
			maybeCutFancyList();
		}
		else
		{
			if (restartscrollonresume)
			{
				if (stateStrIdx == R.string.bt_connected)
					sendCommand(scrollCommand(), EXPECT_DATA);
			}
			restartscrollonresume = true;
		}
		pause = true;
	}
	
	/**
	 * Teardown happens only while pause is true: discovery, location requests and the watchdog
	 * stop, the scan receiver is unregistered and the link is closed. The time is kept for
	 * onResume's reconnect window. With pause false everything keeps running while Review is
	 * shown.
	 */
	@Override
	public void onPause()
	{
		Log.i(TAG, "onPause() picked_device_this_session=" + picked_device_this_session);
		super.onPause();
		
		if (pause)
		{
			if (adapter != null && adapter.isDiscovering())
				adapter.cancelDiscovery();

			lg.cancelRequests();
			handler.removeCallbacks(runGetLocation);
			watch_bt_timer.cancel();
			unregisterBroadcasts();
			stopConnection();

			last_pause = System.currentTimeMillis();
		}
	}

	@Override
	public void onStop()
	{
		Log.i(TAG, "onStop() called");
		super.onStop();
	}
	
	/**
	 * Removes the USB permission receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		unregisterReceiver(usbpermreceiver);
		super.onDestroy();
	}

	/**
	 * Sets adapter and can_do_bt; a missing or disabled adapter leaves can_do_bt false and a
	 * message in the status line.
	 */
	public void checkBTAdapter()
	{
		can_do_bt = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        
        if (adapter == null)
        {
            status.setText("No Bluetooth adapter found");
        	return;
        }
        else if (!adapter.isEnabled())
        {
            status.setText("Bluetooth is not enabled");
            return;
        }
        
        can_do_bt = true;
        return;
	}
    
    /**
     * Switches to the data panel and, when Bluetooth is on and no link exists, starts a thread
     * with bt aimed at picked_device. History rows are cleared so that a previous device's data is
     * not shown. When a link already exists, only the panel switch and the flag reset happen.
     */
    private void checkStartBT()
    {
		setVisibilities(V_CENTER_CONTAINER);
        
    	init_cmds_sent = false;
        if (adapter != null && adapter.isEnabled())
        {
            // btThread is null only before the first link or after stopConnection, which keeps one
            // link at a time.
            if (btThread == null)
            {
                bt = new BluetoothCommunication(this, handler);
                bt.MantaDeviceAddr = picked_device;
                btThread = new Thread(bt);
                btThread.start();	
                for (int i = 0; i < 3; i++)
                	lines[i] = null;
                
                // The screen stays on while a link is open; stopConnection clears the flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Cuts every complete line out of receiveBuffer and passes them to processLine in order. A
     * newline ends a line, and CR-LF is removed. With no newline buffered, text up to a '>' is
     * taken as a prompt. For example, 'ok\r\n>' yields 'ok' and then '>'. Text with neither stays
     * for the next read.
     */
    private void tryEatReceiveBuffer()
    {
    	while(true)
    	{
    		String lineBuffer;
    		int lfpos = receiveBuffer.indexOf('\n');
    		if (lfpos >= 0)
    		{
    			lineBuffer = receiveBuffer.substring(0, lfpos + 1);
    			// Only the CR-LF pair is removed; a line ending in a bare LF keeps that character.
    			lineBuffer = lineBuffer.replace("\r\n", "");
    			if (lfpos < receiveBuffer.length() - 1)
    				receiveBuffer = receiveBuffer.substring(lfpos + 1);
    			else
    				receiveBuffer = "";
    		}
    		else if (receiveBuffer.contains(">"))
    		{
    			lfpos = receiveBuffer.indexOf('>');
    			lineBuffer = receiveBuffer.substring(0, lfpos + 1);
    			if (lfpos < receiveBuffer.length() - 1)
    				receiveBuffer = receiveBuffer.substring(lfpos + 1);
    			else
    				receiveBuffer = "";
    		}
    		else
    			return;
    			
    		processLine(lineBuffer);
    		if (lfpos < 0)
    			break;
    	}
    }

    /**
     * Handles one line. A deferred command is sent first, which can change comm_state before the
     * line is routed. Routing order matters: calibration states, then calibration-log states, then
     * any '#ERROR' line, then the other helper ranges, then '?!' replies, and last the connect and
     * data states below.
     */
    private void processLine(String line)
    {
    	int errorpos;
    	
    	Log.d(TAG, "processLine(" + line + ") state " + comm_state);
    	
    	// The deferred command goes out on the first line after it was queued, and that same line
    	// is then routed under the new state.
    	if (skip_a_prompt)
    	{
    		Log.d(TAG, "skipped a prompt, sending " + skip_prompt_cmd);
    		skip_a_prompt = false;
    		sendCommand(skip_prompt_cmd, skip_prompt_next_state);
    	}
    	
    	if (comm_state >= CAL_FIRST_STATE && comm_state <= CAL_LAST_STATE)
    	{
        	cal.handleMessage(line);
    	}
    	else if (comm_state >= CALLOG_FIRST_STATE && comm_state <= CALLOG_LAST_STATE)
    	{
    		callog.handleMessage(line);
    	}
    	else if ((errorpos = line.indexOf("#ERROR")) >= 0)
    	{
    		// 6 is the length of '#ERROR'. The text after it is shown with the state's name, so
    		// '#ERROR bad' shows ' bad'.
    		String error_str = "";
    		if (line.length() > errorpos + 6)
    			error_str = line.substring(errorpos + 6);
    		
    		new AlertDialog.Builder(MainIntf.this)
    			.setTitle(getResources().getString(R.string.err_error_from_manta))
    			.setMessage(error_str + "\n" + state_names[comm_state] + " (" + comm_state + ") " )
    			.setNeutralButton("Close", null)
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog)
    				{
    					dialog.dismiss();
    				}
    			})
    			.show();
    		// After a device error, stabilization data is reset and the scroll chain restarts. Before
    		// the header is parsed there is nothing to reset, and the init exchange goes on.
    		if (headers_left != null)
    			restartScroll();
    	}
    	// CALBP
    	else if (comm_state >= CALBP_FIRST_STATE && comm_state <= CALBP_LAST_STATE)
    	{
    		calbp.handleMessage(line);
    	}
    	// SCROLL
    	else if (comm_state >= SCROLL_FIRST_STATE && comm_state <= SCROLL_LAST_STATE)
    	{
    		scroll.handleMessage(line);
    	}
        // waiting for a file list
    	else if (comm_state >= FILES_FIRST_STATE && comm_state <= FILES_LAST_STATE)
    	{
    		files.handleMessage(line);
    	}
        // waiting for logsetup
    	else if (comm_state >= LOGSETUP_FIRST_STATE && comm_state <= LOGSETUP_LAST_STATE)
    	{
    		logsetup.handleMessage(line);
    	}
        // waiting for setupdt
    	else if (comm_state >= SETUPDT_FIRST_STATE && comm_state <= SETUPDT_LAST_STATE)
    	{
    		setupdt.handleMessage(line);
    	}    	
    	else if (comm_state >= SP_FIRST_STATE && comm_state <= SP_LAST_STATE)
    	{
    		sp.handleMessage(line);
    	}
    	// if not well formed:
    	else if (line.indexOf("?!") >= 0)
    	{
        	// resend last command one time
    		if (firstError && !last_sent_cmd.contains("gui"))
    		{
    			// firstError is true after any line handled in the final branch. A first malformed
    			// reply is then dropped, unless the last command contained 'gui', in which case it
    			// is written again at once. A second malformed reply in a row always writes
    			// last_sent_cmd again.
    			firstError = false;
    			return;
    		}
    		else
    		{
    			Log.i(TAG, "Need to Resend");
              	bt.write(last_sent_cmd.getBytes());
    		}
    	}
    	else
    	{
    		firstError = true;
    		
    		switch (comm_state)
    		{
    		// Move from connected to gui on
    		case EXPECT_GUI_ON:
    			// The GUI-on reply is matched by the substring 'e on'. The header request waits
    			// for the next prompt.
    			if (line.contains("e on"))
    			{
    				Log.i(TAG, "Gui mode on confirmed");
    				init_progress = ProgressDialog.show(this, "Initializing", "Getting parameter info", true);
    				sendCommandAfterPrompt("hdr", EXPECT_MANTA_STRING);
    			}
    			break;
    		// Move from gui on to getting header
    		case EXPECT_MANTA_STRING:
    			// The identification line needs three comma fields: a name, a version and the
    			// serial. For ' x, v6.12, 123' the version 'v6.12' gives major 6, after its first
    			// character is dropped, and minor 12. Any other field count leaves the old values,
    			// and the state moves to the header in either case.
    			if (line.indexOf("Eureka") >= 0)
    			{
                    Log.i(TAG, "Received version string");
                	String[] tmp = line.split(",");
    				if (tmp.length == 3)
                	{
    					String[] tmp2;
                    	picked_device_sn = tmp[2].trim();
                    	picked_device_version = tmp[1].trim();
                    	tmp2 = picked_device_version.split("\\.");
                    	try
                    	{
                    		picked_device_ver_major = Integer.parseInt(tmp2[0].substring(1));
                    		picked_device_ver_minor = Integer.parseInt(tmp2[1]);
                    	}
                    	catch (NumberFormatException | IndexOutOfBoundsException e)
                    	{
                    		// e.g. "v7" has no minor number
                    		picked_device_ver_major = 0;
                    		picked_device_ver_minor = 0;
                    	}
                    	updateConnectedStatus();
                	}
                	comm_state = EXPECT_HDR;
    			}
    			break;
    		// Getting header
    		case EXPECT_HDR:
    			// Any line in this state is taken as the comma-separated header. The sensor lists
    			// are cleared before 'p -l' refills them.
    			headers = line.split(",");
    			headers_left = new String[headers.length];
    			headers_right = new String[headers.length];
    			splitHeadersNicely(headers_left, headers_right, headers);
    			Log.d(TAG, "Header data: " + Arrays.toString(headers_left) + " | " + Arrays.toString(headers_right));
    			sensors_list.clear();
    			sensors_list_all.clear();
    			sendCommandAfterPrompt("p -l", EXPECT_SENSORS_1);
    			break;
    		// Get the data
    		case EXPECT_DATA:
                if (line.indexOf("#DATA:") >= 0)
                {
                    // Only the first colon splits, so values can contain colons. The third value
                    // is the circulator reading, where above 0 means on; it is then removed, so
                    // 'a,b,0.5,c' is stored as a, b, c.
                    String[] tmp = line.split(":", 2);
                    String[] vals = tmp[1].split(",");
                    
                    if (Float.valueOf(vals[2]) > 0)
                    	circulator_on = true;
                    else
                    	circulator_on = false;
                    	
                    String[] final_vals = new String[vals.length - 1];
                    int dpos = 0;
                    for(int i = 0; i < vals.length; i++)
                    {
                    	if (i != 2)
                    	{
                    		final_vals[dpos] = vals[i];
                    		dpos++;
                    	}
                    }
                    rotateData(final_vals);
                    updateFancyList(headers, lines);
                    
                    /* purge scan test */
                    if (auto_snapshot)
                    {
                    	// Countdown example: a 5 min interval and 60 s scrolling start the counter
                    	// at 300. Each data line takes off 60, so the fifth line reaches 0, writes
                    	// a snapshot and resets the counter to 300.
                    	Log.d(TAG, "purgescan test: int_counter_sec=" + purgescan_int_counter_sec + ", interval_min=" + purgescan_interval_min + ", scroll_int_sec=" + scroll_interval_sec);
                    	purgescan_int_counter_sec -= scroll_interval_sec;
                    	if (purgescan_int_counter_sec <= 0)
                    	{
                    		purgescan_int_counter_sec = purgescan_interval_min * 60;
                    		Log.d(TAG, "AUTO SNAPSHOTTING!!!");
                    		snapshot("", headers, lines[0]);
    		            	// Stabilization is checked only on snapshot lines. A step that first
    		            	// becomes stable writes a second row, marked STABLE, after the
    		            	// interval row.
    		            	if (stab_on)
    		            		addStabData(final_vals);

                    	}
                    }

                    // Once every checked sensor is stable, stabilization is switched off, the
                    // banner shows success and the user is asked whether to continue automatic
                    // snapshots.
                    if (stab_reached)
                    {
                    	long now_ts = System.currentTimeMillis();
                    	Log.d(TAG, "stab_reached, holding");
                    	Stabilization.turnStabOff(this);
                    	resetStabData();
                    	// Set after resetStabData, which hides the status line once stabilization is off.
                    	stab_status.setVisibility(View.VISIBLE);
                    	stab_status.setText("STABILIZATION ACHIEVED");
                    	stab_status.setTextColor(Color.GREEN);
                    	showContinuePurgescan();
                    }
                }
    			break;
    		// logging status
    		case EXPECT_LOG_STATUS:
                // This state is also entered from the log menu item, so its closing prompt
                // restarts the scroll chain after a log switch too.
                if (line.indexOf("logging") >= 0)
                {
                   	parseLogStatusLine(line);
                   	updateConnectedStatus();
                }
                if (line.contains(">"))
                {
                   	// Blocks the UI thread for 100 ms before the next command is sent.
                   	sleep();
                   	init_progress.dismiss();
                   	restartScroll();
                }
    			break;
    		// Circulator
    		case EXPECT_CIRC_FEEDBACK:
                // A reply with OK or ERR returns to data. For an ERR line the text after its first
                // four characters is shown, so 'ERR bad' shows 'bad'.
                if (line.contains("OK"))
                   	comm_state = EXPECT_DATA;
            	else if (line.contains("ERR"))
            	{
            		Toast.makeText(this, "Circulator error: " + line.substring(4), Toast.LENGTH_LONG).show();
            		comm_state = EXPECT_DATA;
            	}
    			break;    			
    		// Scroll start is a chain: restartScroll sends 'to 0' and waits for 'Timeout', then
    		// sends the scroll command, and after 'Scroll' sends 'read', which leads into
    		// EXPECT_DATA.
    		case EXPECT_TIMEOUT:
    			if (line.contains("Timeout"))
    			{
    				sendCommand(scrollCommand(), EXPECT_SCROLL_ON);
    			}
    			break;
    		case EXPECT_SCROLL_ON:
    			if (line.contains("Scroll"))
    			{
    	            sendCommand("read", EXPECT_DATA);
    			}
    			break;
    		// 'Scroll off' is followed by 'log -echooff' at the next line, and that reply runs the
    		// action queued by turnSpamOff.
    		case EXPECT_SCROLL_OFF:
    			if (line.contains("Scroll off"))
    			{
    				sendCommandAfterPrompt("log -echooff", EXPECT_LOGECHOOFF);
    			}
    			break;
    		case EXPECT_LOGECHOOFF:
    			if (line.contains("echo off"))
    			{
    				// The action is cleared before it runs, so a repeated 'echo off' cannot run it
    				// twice. runOnUiThread runs it immediately, because this code is already on
    				// the UI thread.
    				Runnable tmp = run_on_logechoff;
    				run_on_logechoff = null;
    				runOnUiThread(tmp);
    			}
    			break;

    		// The first line beginning with '>' moves on to reading the sensor list, and the next
    		// such line ends it.
    		case EXPECT_SENSORS_1:
    	   		if (line.indexOf(">") == 0)
    	   		{
    	   			comm_state = EXPECT_SENSORS_2;
    	   		}
    			break;

    		case EXPECT_SENSORS_2:
    	   		Log.d(TAG, "sensors line: [" + line + "]");
    			// At the end, BP_mmHg is always added and the list is sorted ignoring case; then
    			// the log status is requested.
    			if (line.indexOf(">") == 0)
    			{
    				// assume bp
    				sensors_list.add("BP_mmHg");
    				Collections.sort(sensors_list, new Comparator<String> () {
    					@Override
    					public int compare(String o1, String o2) {
    						return o1.compareToIgnoreCase(o2);
    					}
    				});
    				sendCommand("log", EXPECT_LOG_STATUS);
    			}
    			else
    			{
    				// A line with at least four fields whose fourth is 'C' or 'c' adds its trimmed
    				// first field, if SensorsBackend.qed_param_filter lists it. For example,
    				// 'pH,x,y,C' adds pH when pH is listed.
    				String[] tmps = line.split(",");
    				if (tmps.length > 3)
    				{
    					if (tmps[3].toUpperCase().equals("C"))
    					{
    						String sen = tmps[0].trim();
    						if (Arrays.asList(SensorsBackend.qed_param_filter).contains(sen))
    						{
    							sensors_list.add(sen);
    						}
    					}
    				}
    				sensors_list_all.add(line);
    			}
    			break;

    		}
    	}
    }
    
	/**
	 * After stabilization, asks whether automatic snapshots go on; No turns them off and updates
	 * the status line, and Yes changes nothing.
	 */
	public void showContinuePurgescan()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.stab_achieved)
			.setMessage(R.string.stab_continue_question)
			.setPositiveButton(R.string.stab_continue_yes, null)
			.setNegativeButton(R.string.stab_continue_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					auto_snapshot = false;
					updateConnectedStatus();
				}
			})
			.show();
	}
	
	/**
	 * Blocks the calling thread for 100 ms; an interrupt only ends the wait early.
	 */
	public void sleep()
	{
		try
		{
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{}
	}

	/**
	 * Splits each header at its first underscore into a label and a unit, and turns later
	 * underscores in the unit into '/'. A unit starting with 'Deg' becomes '°' plus the text after
	 * its next underscore. 'Temp_Deg_C' gives Temp and °C, 'cyanide_mg_l' gives cyanide and mg/l,
	 * 'PH' gives an empty unit, and 'Temp_deg_C' gives deg/C because the match is case-sensitive.
	 * Both destination arrays must be at least as long as src.
	 */
	public static void splitHeadersNicely(String[] dest_left, String[] dest_right, String[] src)
	{
    	for(int i = 0; i < src.length; i++)
    	{
    		String[] two = new String[2];
    		int pos = src[i].indexOf("_");
    		if (pos >= 0)
    		{
    			two[0] = src[i].substring(0, pos);
    			two[1] = src[i].substring(pos+1, src[i].length());
    		}
    		else
    		{
    			two[0] = src[i];
    			two[1] = "";
    		}
    		if (two[1].indexOf("Deg") == 0)
    		{
    			int upos = two[1].indexOf("_");
    			String tmp = "°";
    			if (upos >= 0)
    				tmp += two[1].substring(upos+1, two[1].length());
    			two[1] = tmp;
    		}
    		else
    			two[1] = two[1].replace('_', '/');
    		
    		dest_left[i] = two[0];
    		dest_right[i] = two[1];
    	}
	}
	
	/**
	 * Moves the history down one place and drops the oldest row: row 1 goes to 2, row 0 to 1, and
	 * the new values become row 0. The array references move; nothing is copied.
	 */
	private void rotateData(String[] new_values)
	{
		for (int i = 2; i > 0; i--)
			lines[i] = lines[i-1];
		lines[0] = new_values;
	}
	
    /**
     * Starts the connect sequence once per link: scrolling off, then echo off, then 'gui -on' at
     * the next line. processLine leads from that reply on to the header, the sensors and the log
     * status.
     */
    private void sendInitCommands()
    {
    	if (init_cmds_sent)
    		return;
    	
    	Log.i(TAG, "sendInitCommands()");
    	init_cmds_sent = true;

		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				sendCommandAfterPrompt("gui -on", EXPECT_GUI_ON);
			}
		};
		turnSpamOff(on_logechoff);
    }

	/**
	 * The activity is not recreated here, so the layout is rebuilt and all view-bound state is
	 * restored: the results adapter, the last panel, the column count, the current rows and the
	 * status.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
    	super.onConfigurationChanged(newConfig);
    	Log.i(TAG, "onConfigurationChanged() orientation=" + newConfig.orientation);
    	setupUI(false);
    	results.setAdapter(detectedDevices);
        setVisibilities(last_visible_control);
    	
    	maybeCutFancyList();
    	String[] headers = this.headers;
    	if (headers != null && lines[0] != null)
        	updateFancyList(headers, lines);
    	
    	// Brings back the status text; the init_cmds_sent guard keeps a connected link from
    	// restarting its sequence.
    	displayState();
    }
    
	/**
	 * One receiver takes the found, discovery-finished and adapter-state actions, so a single
	 * unregisterReceiver call removes all three.
	 */
	private void registerBroadcasts()
	{
		IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND); 
		Intent sticky = registerReceiver(scan_receiver, f); 
		Log.d(TAG, "registerReceiver for BT device found returned " + ((sticky == null) ? "null" : "not null"));
		f = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); 
		registerReceiver(scan_receiver, f); 
		f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(scan_receiver, f); 
	}

	private void unregisterBroadcasts()
	{
		unregisterReceiver(scan_receiver);
	}
	
	/**
	 * Row positions match candidate_devices because the list was filled from it in the same order.
	 * A paired device is connected, an unpaired one opens Bluetooth settings for pairing, and any
	 * other label does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (adapter.isDiscovering()) 
		{
			Log.d(TAG, "canceling discovery in onItemCLick(AdapterView<?>)");
			adapter.cancelDiscovery();
		}
	
		String[] fields = candidate_devices.get(position).split("\n");
		Log.i(TAG, "clicked on device: " + fields[0] + " extracted addr:" + fields[1] + " status:" + fields[2]);
		if (fields[2].equals("[Paired]"))
		{
			picked_device = fields[1];
			picked_device_name = fields[0];
			picked_device_this_session = true;
			checkStartBT();
		}
		else if (fields[2].equals("[Open settings to pair]"))
		{
			startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		}
		return;
	}

	/**
	 * Writes quoted column names separated by ', ', then four fixed columns for the note and the
	 * location. areSavedHeadersOK relies on every file header having the device columns plus these
	 * four.
	 */
	private void writeHeaders(FileWriter destwriter, String[] src) throws IOException
	{
		int commacounter = src.length - 1;
		for (String h: src)
		{
			destwriter.write("\"" + h + "\"");
			if (commacounter > 0)
			{
				destwriter.write(", ");
				commacounter--;
			}
		}
		destwriter.write(", \"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\"\n");
	}

	/**
	 * Writes the values unquoted and the note quoted, then the location if it is at most 300 s
	 * old, or three zeros otherwise. Three values give a row of seven fields, matching three plus
	 * four header names.
	 */
	private void writeCSVLine(FileWriter destwriter, String[] src, String annotation) throws IOException
	{
		int commacounter = src.length - 1;
		for (String h: src)
		{
			destwriter.write(h);
			if (commacounter > 0)
			{
				destwriter.write(", ");
				commacounter--;
			}
		}
		if (annotation != null)
			destwriter.write(", " + "\"" + annotation + "\"");
		else
			destwriter.write(", \"\"");
		
		long now = System.currentTimeMillis();
		// The location's own timestamp is compared with the wall clock.
		if (now - last_timestamp <= MAX_LOCATION_AGE * 1000)
			destwriter.write(", " + last_latitude + ", " + last_longitude + ", " + last_altitude);
		else
			destwriter.write(", 0.0, 0.0, 0.0");
		
		destwriter.write("\n");
	}
	
	/**
	 * True when no snapshot file exists yet, when its first line cannot be read, or when the file
	 * has exactly four more columns than headers and its first ones match them in order. Any other
	 * count or name gives false.
	 */
	public boolean areSavedHeadersOK()
	{
		int i;
		
		File dest = Review.getSnapshotFileName(this, picked_device_sn, false);
		if (!dest.exists())
			return true;
		
		String hdrline = Review.loadFirstLine(dest);
		
		if (hdrline == null)
			return true;
		
		String[] file_headers = Review.splitCSVLine(hdrline);
		
		Log.d(TAG, "file_headers.length=" + file_headers.length + " headers.length=" + headers.length);
		
		if (file_headers.length - 4 != headers.length)
			return false;
		
		for (i = 0; i < headers.length; i++)
		{
			if (!headers[i].equals(file_headers[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Appends one row to the file from Review.getSnapshotFileName, writing the header first when
	 * the file is new or empty. Nothing happens while external storage is not mounted. A write
	 * error shows a toast.
	 */
	public void snapshot(String annotation, String[] saved_headers, String[] saved_data)
	{
        Log.d(TAG, "snapshot(" + annotation + ")");
        try {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return;
            }
            
            // The mark is used up here, so only the next row written gets 'STABLE ' in front of
            // its note.
            if (please_mark_stable)
            {
            	annotation = "STABLE " + annotation;
            	please_mark_stable = false;
            }
            
            File dest = Review.getSnapshotFileName(this, picked_device_sn, true);
			FileWriter destwriter;
            if (dest.exists() && dest.length() != 0)
            {
            	// we already have stuff in it, just append
            	Log.d(TAG, "Append case");
                destwriter = new FileWriter(dest, true);
            }
            else
            {
            	destwriter = new FileWriter(dest);
				if (TORPTEST)
					writeHeaders(destwriter, fake_headers);
				else
					writeHeaders(destwriter, saved_headers);
            }
			if (TORPTEST)
				writeCSVLine(destwriter, fake_data[0], annotation);
			else
				writeCSVLine(destwriter, saved_data, annotation);
			destwriter.close();
        }
        catch (IOException e)
        {
        	Log.d(TAG, "Toy broke writing snapshot:", e);
        	Toast.makeText(this, "Could not save snapshot!", Toast.LENGTH_LONG).show();
        	return;
        }
	}

	/**
	 * Only user drags change the size; position 5 gives 25. The size is saved at once.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (!fromUser)
			return;
		
		font_size_val = progress + FONT_SIZE_MIN;
		if (center_list_adapter != null)
			center_list_adapter.setFontSize(font_size_val);
		saveFontSize();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	/**
	 * Font size, the last typed MAC and the scan filter are kept in this activity's own
	 * preferences, apart from the shared settings file that loadConfig reads.
	 */
	public void saveFontSize()
	{
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putInt("FontSize", font_size_val);
		sped.commit();
	}
	
	public void saveLastMac(String mac)
	{
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putString("LastManualMac", mac);
		sped.commit();
	}
	
	/**
	 * Returns an empty string when nothing is saved or reading fails.
	 */
	public String loadLastMac()
	{
		try
		{
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			return sp.getString("LastManualMac", "");
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	public void saveScanFilter(String filter)
	{
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putString("ScanFilter", filter);
		sped.commit();
	}
	
	public String loadScanFilter()
	{
		try
		{
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			return sp.getString("ScanFilter", "");
		}
		catch(Exception e)
		{
			return "";
		}
	}

	/**
	 * The snapshot button and the device commands in the menu are enabled only while the link is
	 * connected, or always when TORPTEST is set.
	 */
	public void enableSnapshots()
	{
		boolean enablethem = false;
		if (TORPTEST)
			enablethem = true;
		if (last_seen_state == BluetoothCommunication.STATE_CONNECTED)
			enablethem = true;
        snapshot_btn.setEnabled(enablethem);
        download_logs_menu_enabled = enablethem;
	}
	
	/**
	 * Builds a fresh list and adapter for the view setupUI just inflated. The saved font size, 20
	 * by default, is applied to the adapter, the bar and font_size_val together.
	 */
	public void setupFancyList()
	{
		center_list_data = new ArrayList<HashMap<String, String>>();
		center_list_adapter = new FancyListAdapter(this, center_list_data, R.layout.fancyrow, center_list_from, center_list_to);
		center_list.setAdapter(center_list_adapter);
		
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		int fs = sp.getInt("FontSize", FONT_SIZE_MIN);
		center_list_adapter.setFontSize(fs);
		font_size.setProgress(fs - FONT_SIZE_MIN);
		font_size_val = fs;
    }
	
	/**
	 * Rebuilds one row per header: label, unit, newest value, and the two older values when those
	 * rows exist and are long enough, else blanks. With one row received, data1 and data2 are
	 * empty. values[0] must have an entry for every header. While names or the newest row is null,
	 * the list is left empty.
	 */
	public void updateFancyList(String[] names, String[][] values)
	{
		center_list_data.clear();
		if (names != null && values[0] != null)
		{
			for (int i = 0; i < names.length; i++)
    		{
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("hdr1", headers_left[i]);
    			map.put("hdr2", headers_right[i]);
    			map.put("data", values[0][i]);
    			if (values[1] != null && i < values[1].length)
    				map.put("data1", values[1][i]);
    			else
    				map.put("data1", "");
    			if (values[2] != null && i < values[2].length)
    				map.put("data2", values[2][i]);
    			else
    				map.put("data2", "");
    			center_list_data.add(map);
    		}
		}
		center_list_adapter.notifyDataSetChanged();
	}

	private int screenLayout = -1;
	private int screenOrientation = -1;
	private int screenDensity = -1;
	
	/**
	 * Chooses how many data columns to show: small or normal screens get 2 in landscape and 1 in
	 * portrait, larger screens 3. The adapter is reattached only when setMaxDataCols returns true,
	 * so the list redraws with the new layout.
	 */
	public void maybeCutFancyList()
	{
		int new_max_cols = 3;
		
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL)
    		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
    			new_max_cols = 2;
    		else
    			new_max_cols = 1;
		
		Log.d(TAG, "screenLayout=" + screenLayout + ", screenOrientation=" + screenOrientation + " new_max_cols=" + new_max_cols);
		if (center_list_adapter.setMaxDataCols(new_max_cols))
			center_list.setAdapter(center_list_adapter);
    }

	/**
	 * Stores the location and shows it to two decimals through the handler, so the view is changed
	 * on the UI thread. The next request is scheduled 150 s later whether or not a location came,
	 * and repeats until onPause removes runGetLocation.
	 */
	@Override
	public void onGotLocation(Location location)
	{
		if (location != null)
		{
			last_timestamp = location.getTime();
			last_latitude = location.getLatitude();
			last_longitude = location.getLongitude();
			last_altitude = location.getAltitude();
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					coords.setText(String.format("%.2f, %.2f, %.2f", last_latitude, last_longitude, last_altitude));
				}
			});
			Log.d(TAG, "got location lat:" + last_latitude + ", lon:" + last_longitude + ", alt:" + last_altitude + ", ts:" + last_timestamp);
		}
		
		// ask again after an interval
		handler.postDelayed(runGetLocation, MAX_LOCATION_INTERVAL * 1000);
	}
		
	/**
	 * Asks for a new location only while the permission flag is set; onGotLocation schedules the
	 * run after this one.
	 */
	private Runnable runGetLocation = new Runnable() {
		@Override
		public void run()
		{
			Log.d(TAG, "*** demanding location ***");
			if (have_all_permissions)
				lg.getLocation(MainIntf.this, MainIntf.this);
			else
				Log.d(TAG, "should get location but don't have perms, skipping");
		}
	};

	/**
	 * Saves the pinched size and moves the bar to match. The listener is detached meanwhile, so
	 * setProgress does not call back into onProgressChanged.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector d)
	{
		Log.d(TAG, "onScaleEnd()");
		saveFontSize();
		font_size.setOnSeekBarChangeListener(null);
		font_size.setProgress(font_size_val - FONT_SIZE_MIN);
		font_size.setOnSeekBarChangeListener(this);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d)
	{
		return true;
	}

	/**
	 * Multiplies the current size by the gesture factor, clamps it to 20 to 40 and cuts it to an
	 * int on every event. So 30 × 1.1 gives 33, while 20 × 1.04 gives 20.8, which stays 20.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector d)
	{
		float scale = d.getScaleFactor();
		Log.d(TAG, "scale event - factor=" + scale);
		int new_font_size = (int) (font_size_val * scale);
		if (new_font_size < FONT_SIZE_MIN)
			new_font_size = FONT_SIZE_MIN;
		if (new_font_size > FONT_SIZE_MAX)
			new_font_size = FONT_SIZE_MAX;
		if (new_font_size != font_size_val)
		{
			center_list_adapter.setFontSize(new_font_size);
			font_size_val = new_font_size;
		}
		return true;
	}

	/**
	 * Returns false so the list still scrolls and takes taps after the detector has seen the
	 * event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		if (v == center_list)
			pinchDetector.onTouchEvent(ev);
		return false;
	}

    /**
     * Builds candidate_devices from the devices found and decides what to show when discovery
     * ends.
     */
    private class ScanReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
    	String action = intent.getAction();
    	Log.d(TAG, "bt receiver received intent action: " + action);
        if (action.equals(BluetoothDevice.ACTION_FOUND))
        {
          Log.i(TAG, "New device found");
          // The bond state becomes the label shown in the list and tested on click.
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          String bondState;
          switch (device.getBondState())
          {
	          case BluetoothDevice.BOND_BONDING:
	        	  bondState = "[Pairing...]";
	        	  break;
	          case BluetoothDevice.BOND_BONDED:
	        	  bondState = "[Paired]";
	        	  break;
	          case BluetoothDevice.BOND_NONE:
	        	  bondState = "[Open settings to pair]";
	        	  break;
	          default:
	        	  bondState = "[Unknown]";
	        	  break;
          }
          // Devices without a name are skipped. The filter is a substring match ignoring case, so
          // the filter 'ab' keeps 'LAB-1'.
          if (device.getName() != null)
          {
        	  boolean good_device = true;
        	  if (scan_filter.length() != 0)
        	  {
        		  if (device.getName().toLowerCase().indexOf(scan_filter.toLowerCase()) < 0)
        			  good_device = false;
        	  }
        	  if (good_device)
        	  {
	        	  String devString = device.getName() + "\n" + device.getAddress() + "\n" + bondState;
	        	  // The pairing label is part of the entry, so the same device reported with
	        	  // another bond state is added as a second entry.
	        	  if (!candidate_devices.contains(devString))
	        	  {
	        		  candidate_devices.add(devString);
	        		  if (bondState.equals("[Paired]"))
	        			  paired_device_count++;
	        		  Log.i(TAG, "new candidate: " + devString);
	        	  }
        	  }
          }
        }
        	
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        {
          Log.i(TAG, "Done discovery ");
          status.setText("");
          if (adapter.isDiscovering())
          {
        	  Log.i(TAG, "received DISCOVERY_FINISHED but adapter.isDiscovering() is true, canceling discovery anyway");
        	  adapter.cancelDiscovery();
          }
          setVisibilities(0);  // hide everything
          
          Log.i(TAG, "paired_device_count = " + paired_device_count);
          Log.i(TAG, "candidate devices count: " + candidate_devices.size());
        	  
          // If the only candidate device is a single paired device we can use it without re-prompting
          if (paired_device_count == 1 && !just_scan_mode && candidate_devices.size() == 1)
          {
        	  // One candidate that is paired, with no explicit scan requested: the loop connects
        	  // to it without showing the list.
        	  for (String s : candidate_devices)
        	  {
	        	  String ss[] = s.split("\n");
	        	  if (ss[2].equals("[Paired]"))
	        	  {
	                picked_device = ss[1];
	                picked_device_name = ss[0];
	                picked_device_this_session = true;
	                checkStartBT();
	        	  }
        	  }
          }
          else if (candidate_devices.size() == 0)
          {
        	  setVisibilities(V_NO_MANTAS);
          }
          else
          {
	  		// The list shows name and pairing label only; the address stays in candidate_devices
	  		// for onItemClick.
	  		detectedDevices.clear();
	  		for (String s : candidate_devices)
	  		{
	  			String tmp[] = s.split("\n");
	  			String tmp2 = tmp[0] + "\n" + tmp[2];
	  			detectedDevices.add(tmp2);
	  		}
	  		results.setAdapter(detectedDevices);
            setVisibilities(V_RESULTS);
          }
          // just_scan_mode applies to a single scan.
          just_scan_mode = false;
        }
      }
    }

    /**
     * An OK from the sensor screen goes to sp while the sensor states are active. A cancelled
     * result, or any return from the stabilization screen, restarts scrolling, which also reloads
     * the stabilization settings.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
		if (requestCode == SENSORS_ACTIVITY_ID)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (comm_state >= SP_FIRST_STATE && comm_state <= SP_LAST_STATE)
				{
					sp.handleActivityResult(data);
				}
			}
			else
			{
				restartScroll();
			}
		}
		else if(requestCode == STAB_ACTIVITY_ID)
		{
			restartScroll();
		}
	}

	/**
	 * The popup is inflated only once, but the item fields are looked up again on every call.
	 */
	private void maybeCreateMenu()
	{
		if (mantamenu == null)
		{
			mantamenu = new PopupMenu(this, more);
			mantamenu.getMenuInflater().inflate(R.menu.qedmenu, mantamenu.getMenu());
		}
		
		download_logs_menu = mantamenu.getMenu().findItem(R.id.download_logs_menu);
		calibrate_menu = mantamenu.getMenu().findItem(R.id.calibrate_menu);
		scroll_menu = mantamenu.getMenu().findItem(R.id.scroll_menu);
		snapshot_loc_menu = mantamenu.getMenu().findItem(R.id.snapshot_loc_menu);
		snapshot_int_menu = mantamenu.getMenu().findItem(R.id.snapshot_int_menu);
		log_on_menu = mantamenu.getMenu().findItem(R.id.log_on_menu);
		circ_menu = mantamenu.getMenu().findItem(R.id.circ_menu);
		wipe_menu = mantamenu.getMenu().findItem(R.id.wipe_menu);
		auto_snapshot_menu = mantamenu.getMenu().findItem(R.id.auto_snapshot_menu);
		log_setup_menu = mantamenu.getMenu().findItem(R.id.log_setup_menu);
		setupdt_menu = mantamenu.getMenu().findItem(R.id.setupdt_menu);
		callog_menu = mantamenu.getMenu().findItem(R.id.callog_menu);
		view_logs_menu = mantamenu.getMenu().findItem(R.id.view_logs_menu);
		manta_version_menu = mantamenu.getMenu().findItem(R.id.manta_version_menu);
		sw_ver_menu = mantamenu.getMenu().findItem(R.id.sw_ver_menu);
		scan_filter_menu = mantamenu.getMenu().findItem(R.id.scan_filter_menu);
		save_location_menu = mantamenu.getMenu().findItem(R.id.save_location_menu);
		quit_menu = mantamenu.getMenu().findItem(R.id.quit_menu);
		sensors_menu = mantamenu.getMenu().findItem(R.id.manta_sp_menu);
		stabilization_menu = mantamenu.getMenu().findItem(R.id.stabilizer_menu);
		floc_menu = mantamenu.getMenu().findItem(R.id.floc_menu);
		stab_on_menu = mantamenu.getMenu().findItem(R.id.stab_on_menu);
		
		mantamenu.setOnMenuItemClickListener(this);
	}
	
	/**
	 * Refreshes enabled states and titles before each show. Most device commands follow
	 * download_logs_menu_enabled, that is, a connected link. The log item is disabled while a log
	 * reply is awaited, and save-location needs a location at most 300 s old. stab_data is
	 * reloaded here, and the stabilization toggle in onMenuItemClick depends on that.
	 */
	private void prepareMenu()
	{
		download_logs_menu.setEnabled(download_logs_menu_enabled);
		calibrate_menu.setEnabled(download_logs_menu_enabled);
		

		log_on_menu.setEnabled(download_logs_menu_enabled);
        if (comm_state == EXPECT_LOG_STATUS)
        {
        	log_on_menu.setTitle("Reading log status...");
        	log_on_menu.setEnabled(false);
        }
        else if (logging_on)
        	log_on_menu.setTitle("Turn Backup Log OFF");
        else
        	log_on_menu.setTitle("Turn Backup Log ON");
        
        wipe_menu.setEnabled(download_logs_menu_enabled);
        
        if (auto_snapshot)
	        auto_snapshot_menu.setTitle("Turn PurgeScan Log OFF");
        else
            auto_snapshot_menu.setTitle("Turn PurgeScan Log ON");
        
        log_setup_menu.setEnabled(download_logs_menu_enabled);
        setupdt_menu.setEnabled(download_logs_menu_enabled);
        
        callog_menu.setEnabled(download_logs_menu_enabled);
        
        manta_version_menu.setEnabled(download_logs_menu_enabled);
       
        long now = System.currentTimeMillis();
        Log.d(TAG, "location age is: " + (now - last_timestamp) + " max age is: " + MAX_LOCATION_AGE * 1000);
        if (now - last_timestamp <= MAX_LOCATION_AGE * 1000)
        {
            save_location_menu.setEnabled(true);
        }
        else
        {
            save_location_menu.setEnabled(false);
        }
        
        scroll_menu.setEnabled(download_logs_menu_enabled);
        sensors_menu.setEnabled(download_logs_menu_enabled);
        stabilization_menu.setEnabled(download_logs_menu_enabled);
        circ_menu.setEnabled(download_logs_menu_enabled);
        snapshot_int_menu.setEnabled(download_logs_menu_enabled);
        auto_snapshot_menu.setEnabled(download_logs_menu_enabled);
        stab_on_menu.setEnabled(download_logs_menu_enabled);
        if (Review.useExternalStorage(this))
        	floc_menu.setTitle(R.string.floc_menu_ext);
        else
        	floc_menu.setTitle(R.string.floc_menu_local);
        
        stab_data = Stabilization.loadStabData(this);
        StabData on_data = stab_data.get("on");
        if (on_data.units == 0)
        	stab_on_menu.setTitle("Turn Stabilization ON");
        else
        	stab_on_menu.setTitle("Turn Stabilization OFF");
}
    
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
    	// Most items either send a command with the state that reads its reply, or start a helper
    	// through turnSpamOff. Only the logs download returns true.
    	int itemid = item.getItemId();
    	
    	if (itemid == R.id.download_logs_menu)
    	{
    		startFiles();
    		return true;
    	}
    	else if (itemid == R.id.calibrate_menu)
    	{
    		// Below major version 6 a warning appears whose Continue calls calDialog(false), which
    		// returns without opening the sensor chooser.
    		if (picked_device_ver_major < 6)
    		{
    			new AlertDialog.Builder(MainIntf.this)
    				.setTitle(getResources().getString(R.string.main_manta_firmware_too_old))
    				.setMessage(getResources().getString(R.string.main_manta_firmware_text))
    				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialogInterface, int i)
    					{
    						calDialog(false);
    					}
    				})
    				.setNegativeButton("Cancel", null)
    				.show();
    		}
    		else
    			calDialog(true);
    		
    	}
    	else if (itemid == R.id.scroll_menu)
    	{
    		startScroll();
    	}
    	else if (itemid == R.id.snapshot_loc_menu)
    	{
    		startSnapshotName();
    	}
    	else if (itemid == R.id.snapshot_int_menu)
    	{
    		startSnapshotInt();
    	}
    	else if (itemid == R.id.log_on_menu)
    	{
    		// The reply is read in EXPECT_LOG_STATUS, which updates logging_on and restarts
    		// scrolling at the prompt.
    		if (logging_on)
    			sendCommand("log -off", EXPECT_LOG_STATUS);
    		else
    			sendCommand("log -on", EXPECT_LOG_STATUS);
    	}
    	else if (itemid == R.id.circ_menu)
    	{
    		if (circulator_on)
    			sendCommand("circ -off", EXPECT_CIRC_FEEDBACK);
		    else
		    	sendCommand("circ -on", EXPECT_CIRC_FEEDBACK);
    	}
    	else if (itemid == R.id.wipe_menu)
    	{
    		sendCommand("wipe", EXPECT_DATA);
    	}
    	else if (itemid == R.id.auto_snapshot_menu)
    	{
    		// The preselected choice is the opposite of the current state, so pressing OK alone
    		// toggles it. Choosing ON then asks about stabilization, and choosing OFF turns
    		// stabilization off. The status line is updated before that second answer is given.
    		String[] choices = new String[] {"Turn ON", "Turn OFF"};
    		AlertDialog cf = new AlertDialog.Builder(this)
    			.setTitle("PurgeScan Log is " + (auto_snapshot ? "ON" : "OFF"))
    			.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dlg, int which)
    				{
    					ListView lw = ((AlertDialog) dlg).getListView();
    					int pos = lw.getCheckedItemPosition();
    					Log.d(TAG, "clicked auto snapshot, selected: " + pos);
    					auto_snapshot = (pos == 0);
    					if (!auto_snapshot)
    						turnStab(false);
    					else
    					{
    						AlertDialog alsostab = new AlertDialog.Builder(MainIntf.this)
								.setTitle("Stabilization")
								.setMessage("Also Turn On Stabilization?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialogInterface, int i)
									{
										turnStab(true);
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialogInterface, int i)
									{
										turnStab(false);
									}
								})
								.create();
    						alsostab.show();
    					}
    					
    					updateConnectedStatus();
    				}
    			})
    			.setNegativeButton("Cancel", null)
    			.setSingleChoiceItems(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, choices), auto_snapshot ? 1 : 0, null)
    			.create();
    		cf.show();
    	}
    	else if (itemid == R.id.log_setup_menu)
    	{
    		startLogSetup();
    	}
    	else if (itemid == R.id.setupdt_menu)
    	{
    		startSetupDateTime();
    	}
    	else if (itemid == R.id.callog_menu)
    	{
    		startCalLog();
    	}
    	else if (itemid == R.id.view_logs_menu)
    	{
    		Intent i = new Intent(this, Review.class);
    		i.putExtra("logfile", "");
    		pause = false;
    		startActivity(i);
    	}
    	else if (itemid == R.id.manta_version_menu)
    	{
    		new AlertDialog.Builder(MainIntf.this)
				.setTitle(getResources().getString(R.string.main_version_dlg_title))
				.setMessage("Firmware ver: " + picked_device_version + "\nSerial no: " + picked_device_sn + "\nMac addr: " + picked_device)
				.setPositiveButton("OK", null)
				.show();
		}
    	else if (itemid == R.id.sw_ver_menu)
    	{
    		String ver_str = new String();
    		ver_str = "unknown";
    		try
    		{
    			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
    			ver_str = pi.versionName;
    		}
    		catch(Exception e)
    		{}
    		new AlertDialog.Builder(this)
    		.setTitle("Control Software Version")
    		.setMessage("Version: " + ver_str)
    		.setPositiveButton("OK", null)
    		.show();
    	}
    	else if (itemid == R.id.manta_sp_menu)
    	{
    		startSP();
    	}
    	else if (itemid == R.id.view_snapshots_menu)
    	{
    		startReview();
    	}
    	else if (itemid == R.id.scan_filter_menu)
    	{
    		changeScanFilter(false);
    	}
    	else if (itemid == R.id.save_location_menu)
    	{
    		saveLocation();
    	}
    	else if (itemid == R.id.quit_menu)
    	{
    		Log.d(TAG, "calling finish()");
    		finish();
    	}
    	else if (itemid == R.id.stabilizer_menu)
    	{
    		startStabilizer();
    	}
    	else if (itemid == R.id.floc_menu)
    	{
    		// Flips the stored external-storage choice; on the next open, prepareMenu titles the
    		// item from Review.useExternalStorage.
    		boolean old_floc = Review.useExternalStorage(this);
    		SharedPreferences ss = getSharedPreferences("Manta", MODE_PRIVATE);
    		SharedPreferences.Editor ee = ss.edit();
    		ee.putBoolean("use_external_storage", !old_floc);
    		ee.commit();
    	}
    	else if (itemid == R.id.stab_on_menu)
    	{
    		// Toggles the stored 'on' entry in the stab_data loaded by prepareMenu, saves it and
    		// rebuilds the stabilization state.
    		StabData on_data = stab_data.get("on");
    		if (on_data.units == 0)
    			on_data.units = 1;
    		else
    			on_data.units = 0;
    		Stabilization.saveStabData(this, stab_data);
    		resetStabData();
    	}
    	
    	return false;
    }
    
    /**
     * Sets the stored 'on' entry, saves it and rebuilds the stabilization state; the
     * automatic-snapshot dialog calls it.
     */
    public void turnStab(boolean on)
    {
		StabData on_data = stab_data.get("on");
		if (on)
			on_data.units = 1;
		else
			on_data.units = 0;
		Stabilization.saveStabData(this, stab_data);
		resetStabData();
    }
    
    /**
     * Static, so other screens can show the same help. Links become tappable only after show(),
     * when the message view exists.
     */
    public static void showHelpPopup(Activity a)
    {
    	    	
    	AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle("Help");
        b.setMessage("For help contact support:\nhttp://www.support.example/apphelp");
        b.setPositiveButton("OK", null);
        AlertDialog d = b.create();
        d.show();
        TextView messageText = (TextView)d.findViewById(android.R.id.message);
        Linkify.addLinks(messageText, Linkify.ALL);
    }

    /**
     * The trimmed text is saved only when it differs from the current filter, and an empty text
     * clears it. auto_rescan is true from the scan screen's button, so the change applies at once
     * there; from the menu it waits for the next scan.
     */
    public void changeScanFilter(boolean auto_rescan)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("BT scan name filter");
        b.setMessage("Clear field to display all devices\nChange will take effect on next scan");
        final EditText input = new EditText(this);
        b.setView(input);
        input.setText(loadScanFilter());
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
		        String val = input.getText().toString();
		        val = val.trim();
		        if (!val.equals(scan_filter))
		        {
		        	scan_filter = val;
		        	saveScanFilter(scan_filter);
		        	if (auto_rescan)
		        	{
		        		startScan();
		        	}
		        }
			}
		});
        b.setNegativeButton("Cancel", null);
        b.show();
    }
    
    /**
     * Stores the current location with the typed tag. The coordinates are read when OK is pressed,
     * so a location that arrives while the dialog is open is the one saved.
     */
    public void saveLocation()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Save this location");
        String msg = String.format("LAT: %.2f, LON: %.2f", Double.valueOf(last_latitude), Double.valueOf(last_longitude));
        b.setMessage(msg);
        final EditText input = new EditText(this);
        b.setView(input);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
		        String val = input.getText().toString();
		        Log.d(TAG, "saveLocation OK pressed: " + val);
		        val = val.trim();
		        DBHelper.LocRecord rr = new DBHelper.LocRecord();
		        rr.lat = last_latitude;
		        rr.lon = last_longitude;
		        rr.alt = last_altitude;
		        rr.tag = val;
		        dbhelper.addLocation(rr);
			}
		});
        b.setNegativeButton("Cancel", null);
        b.show();
    	
    }
    
    /**
     * When backup logging is on, asks first whether to go on with calibration. new_enough false
     * ends here.
     */
    public void calDialog(boolean new_enough)
    {
		Log.i(TAG, "Calibrate menu up");
		if (!new_enough)
			return;
		if (logging_on)
		{
			AlertDialog.Builder ynbuild = new AlertDialog.Builder(MainIntf.this)
			.setTitle("Proceeding with Calibration will turn off backup logging.  Continue?")
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{}
			})
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					calDialogShowAlert();
				}
				});
			AlertDialog ynquestion = ynbuild.create();
			ynquestion.show();
		}
		else
		{
			calDialogShowAlert();
		}
    }
    
    /**
     * The 'Calibrate' action is on the negative button and 'Cancel' on the positive. A checked
     * BP_mmHg starts breakpoint calibration, and any other sensor starts normal calibration;
     * logging is then shown as off. With nothing checked, the position is -1 and nothing happens.
     */
    public void calDialogShowAlert()
    {
		AlertDialog.Builder csbuild = new AlertDialog.Builder(MainIntf.this)
		.setTitle("Select parameter to calibrate")
		.setPositiveButton("Cancel", null)
		.setNegativeButton("Calibrate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which)
			{
                ListView lw = ((AlertDialog) d).getListView();
                int pos = lw.getCheckedItemPosition();
                Log.d(TAG, "clicked Calibrate, selected: " + pos);
                if (pos >= 0)
                {
                	String sensor = sensors_list.get(pos);
                	if (sensor.equals("BP_mmHg"))
                	{
                		startCalBP();
                	}
                	else
                	{
	                	startCalibration(sensor);
                	}
                	logging_on = false;
                	updateConnectedStatus();
                }
			}
		})
		.setSingleChoiceItems(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, sensors_list), -1, null);
		AlertDialog csquestion = csbuild.create();
		csquestion.show();
    	
    }
    
	/**
	 * Each start method here except the two snapshot ones goes through turnSpamOff: the helper's
	 * start runs only after scrolling is off and the device has confirmed echo off.
	 */
	public void startCalibration(final String sensor_name)
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				cal.start(sensor_name);
			}
		};
		turnSpamOff(on_logechoff);
	}

	public void startCalBP()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				calbp.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	public void startScroll()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				scroll.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	public void startFiles()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				files.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	public void startLogSetup()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				logsetup.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	/**
	 * Snapshot name and interval setup start at once, without stopping scrolling.
	 */
	public void startSnapshotName()
	{
		snapshotname.start();
	}
	
	public void startSnapshotInt()
	{
		snapshotinterval.start();
	}
	
	public void startSetupDateTime()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				setupdt.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	public void startCalLog()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				callog.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	public void startSP()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				sp.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	public void startStabilizer()
	{
		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
				stab.start();
			}
		};
		turnSpamOff(on_logechoff);
	}
	
	/**
	 * Stops scrolling before Review opens, with pause false so the link stays open; onResume
	 * restarts scrolling on return.
	 */
	public void startReview()
	{

		final Runnable on_logechoff = new Runnable() {
			@Override
			public void run() {
	    		if (TORPTEST)
	    		{
	    			picked_device_name = "eureka666";
	    			picked_device_sn = "3141592653";
	    		}
	    		Intent i = new Intent(MainIntf.this, Review.class);
	    		if (picked_device_name != null)
	    			i.putExtra("devsn", picked_device_sn);

	    		pause = false;
	    		startActivity(i);
			}
		};
		turnSpamOff(on_logechoff);
	}


	
    /**
     * Reads the scroll interval (default 60 s, at least 1) from the shared settings and the
     * snapshot interval in minutes from the stabilization data, then restarts the countdown; 5
     * minutes gives 300 s.
     */
    public void loadConfig()
    {
    	SharedPreferences sp = getSharedPreferences("Manta", MODE_PRIVATE);
    	scroll_interval_sec = sp.getInt("scroll_interval", 60);
    	if (scroll_interval_sec < 1)
    		scroll_interval_sec = 1;
    	stab_data = Stabilization.loadStabData(this);
    	StabData interval = stab_data.get("interval");
    	purgescan_interval_min = interval.units;
    	purgescan_int_counter_sec = purgescan_interval_min * 60;
    }
    
	/**
	 * Includes its own carriage return, so for 60 s the command is 'scr -on -t 60\r'.
	 */
	public String scrollCommand()
	{
		return "scr -on -t " + scroll_interval_sec + "\r";
	}
	
	/**
	 * Queues cmd; processLine sends it before routing the next line of any kind.
	 */
	public void sendCommandAfterPrompt(String cmd, int new_comm_state)
	{
		Log.d(TAG, "Delayed command: " + cmd + " (" + new_comm_state + ")");
		skip_prompt_cmd = cmd;  // save cmd
		skip_prompt_next_state = new_comm_state;	
		skip_a_prompt = true;
	}

	
	/**
	 * Writes cmd with a trailing carriage return, adding one if it is missing, and keeps it for
	 * resends. A positive new_comm_state replaces comm_state, and 0 leaves it as it is. bt must be
	 * open.
	 */
	public void sendCommand(String cmd, int new_comm_state)
	{
		last_sent_cmd = cmd;
		if (!last_sent_cmd.endsWith("\r"))
			last_sent_cmd += "\r";
		bt.write(last_sent_cmd.getBytes());
		if (new_comm_state > 0)
			comm_state = new_comm_state;
		Log.d(TAG, "sendCommand(" + cmd + ")");
	}

    /**
     * Queues r and turns scrolling off; processLine's chain 'Scroll off', 'log -echooff', 'echo
     * off' then runs r. A second call before that point replaces the queued action.
     */
    public void turnSpamOff(Runnable r)
    {
    	run_on_logechoff = r;
    	sendCommand("scr -off", EXPECT_SCROLL_OFF);
    }

    /**
     * Resets stabilization, which needs the header already parsed, then starts the scroll chain
     * with 'to 0'.
     */
    public void restartScroll()
    {
    	resetStabData();
    	sendCommand("to 0", EXPECT_TIMEOUT);
    }
    
    /**
     * Repeats the connect sequence from the header request, with the progress dialog again; the
     * command is sent at once instead of after a prompt.
     */
    public void restartAll()
    {
		init_progress = ProgressDialog.show(this, "Initializing", "Getting parameter info", true);
		sendCommand("hdr", EXPECT_MANTA_STRING);
    }


	/**
	 * For 'logging on, file: "A.LOG", interval: 5 min' this sets logging on, file A.LOG, interval
	 * 5 in minutes. ' sec' is looked for only when ' min' is absent. A line without the file part
	 * gives an empty name.
	 */
	public void parseLogStatusLine(String line)
	{
        if (line.contains("logging on"))
        	logging_on = true;
        else
        	logging_on = false;
        // 7 is the length of 'file: "', so the name starts just after the opening quote.
        int fstartpos = line.indexOf("file: \"");
        int fendpos = -1;
        if (fstartpos >= 0)
        {
        	fendpos = line.indexOf("\"", fstartpos + 7);
        }
        if (fstartpos >= 0 && fendpos >= 0)
        {
        	logging_file_name = line.substring(fstartpos + 7, fendpos);
        }
        else
        	logging_file_name = "";
            
        int istartpos = line.indexOf("interval: ");
        int iendpos;
        logging_seconds = false;
        if ((iendpos = line.indexOf(" min")) < 0)
        {
        	iendpos = line.indexOf(" sec");
        	if (iendpos >= 0)
        		logging_seconds = true;
        }
        try
        {
        	// 10 is the length of "interval: ". A value that does not parse, or a line with no
        	// interval or unit, leaves -1.
        	logging_interval = Integer.parseInt(line.substring(istartpos + 10, iendpos));
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
        	logging_interval = -1;
        }
	}
	
	/**
	 * Builds two lines. The first shows the backup-log state, or 'Connected' before any log status
	 * has been read; the second shows the snapshot file's name without '.CSV' and whether
	 * automatic snapshots are on. An interval of -1 shows as '(-1 min)'.
	 */
	public void updateConnectedStatus()
	{
		String new_status;
		if (logging_file_name != null)
		{
			new_status = "Backup Log " + (logging_on ? "ON " : "OFF ") + " to " + logging_file_name + " (" + logging_interval + (logging_seconds ? " sec" : " min") + ")";
		}
		else
			new_status = "Connected";

		String snapshot_name = Review.getSnapshotFileName(this, picked_device_sn, false).getName().toUpperCase();
		if (snapshot_name.endsWith(".CSV"))
			snapshot_name = snapshot_name.substring(0, snapshot_name.length() - ".CSV".length());

		new_status += "\nPurgeScan Log: " + snapshot_name + " (Auto " + (auto_snapshot ? "ON" : "OFF") + ")";
		status.setText(new_status);
	}

    /* variables for stabilization code */
	private LinkedList<StabValues> stab_values = new LinkedList<StabValues>();
	/**
	 * Stabilization state, rebuilt by resetStabData from Stabilization.loadStabData.
	 */
	private HashMap<String, StabData> stab_data = new HashMap<String, StabData>();
	private boolean stab_first_run = true;
	
	/**
	 * Position of each sensor in a StabValues row, or -1 when the header has no such column;
	 * addStabData skips -1.
	 */
	private int stab_spc_index;
	private int stab_spcus_index;
	private int stab_ph_index;
	private int stab_do_index;
	private int stab_orp_index;
	private int stab_turb_index;
	private int stab_temp_index;

	private boolean stab_on;
	private boolean stab_trending_on;
	
	/**
	 * please_mark_stable marks the next snapshot row. stab_reached becomes true on the step where
	 * all checked sensors first turn stable, and it triggers the hold in processLine.
	 */
	private boolean please_mark_stable = false;
	private boolean stab_reached = false;
	private boolean stab_really_reached = false;
	private long stab_reached_ts;
	private boolean was_really_stable;
	private boolean was_stable;
	private long was_stable_ts;
	
	private StabData stab_spc_data;
	private StabData stab_spcus_data;
	private StabData stab_ph_data;
	private StabData stab_do_data;
	private StabData stab_orp_data;
	private StabData stab_turb_data;
	private StabData stab_temp_data;
	
	/**
	 * Banner showing stabilization progress; it is hidden while stabilization is off.
	 */
	private TextView stab_status;
	private LinearLayout usb_container;
	private Button usb_connect;

	/**
	 * Reloads the stabilization settings, clears stab_values and works out which sensors to watch.
	 * Stabilization counts as on only when its 'on' entry is non-zero and at least one sensor is
	 * enabled. The snapshot countdown also restarts. headers_left must be set, so this can run
	 * only after the header line.
	 */
	public void resetStabData()
	{
		int i;
		
		please_mark_stable = false;
		stab_reached = false;
		stab_really_reached = false;
		stab_values.clear();
		stab_data = Stabilization.loadStabData(this);
		was_stable = false;
		was_really_stable = false;
		was_stable_ts = 0;
		
		StabData on_data = stab_data.get("on");
		Log.d(TAG, "resetStabData: " + on_data.units);
		stab_on = (on_data.units != 0);
		
		StabData trending_data = stab_data.get("trending");
		Log.d(TAG, "resetStabData - trending: " + trending_data.units);
		stab_trending_on = (trending_data.units != 0);

    	StabData interval = stab_data.get("interval");
    	purgescan_interval_min = interval.units;
    	purgescan_int_counter_sec = purgescan_interval_min * 60;
    	
		stab_spc_data = stab_data.get("spc");
		stab_spcus_data = stab_data.get("spcus");
		stab_ph_data = stab_data.get("ph");
		stab_do_data = stab_data.get("do");
		stab_orp_data = stab_data.get("orp");
		stab_turb_data = stab_data.get("turb");
		stab_temp_data = stab_data.get("temp");
		
		boolean really_on = stab_spc_data.enabled || stab_spcus_data.enabled || stab_ph_data.enabled || stab_do_data.enabled || stab_orp_data.enabled || stab_turb_data.enabled || stab_temp_data.enabled;
		stab_on = stab_on && really_on;
		if (stab_on)
			stab_status.setVisibility(View.VISIBLE);
		else
			stab_status.setVisibility(View.GONE);
		stab_status.setText("STARTING PURGE SCAN™ STABILIZATION");
		stab_status.setTextColor(Color.WHITE);
		
		stab_spc_index = -1;
		stab_spcus_index = -1;
		stab_ph_index = -1;
		stab_do_index = -1;
		stab_orp_index = -1;
		stab_turb_index = -1;
		stab_temp_index = -1;
		// Indexes are stored two below the header position, so pH with unit 'units' at position 5
		// gets 3, which isSensorStable reads as vals[3]. Label and unit must match exactly, such
		// as 'SpCond' with 'mS/cm' or 'uS/cm'.
		for (i = 0; i < headers_left.length; i++)
		{
			if (headers_left[i].equals("SpCond") && headers_right[i].equals("mS/cm"))
				stab_spc_index = i - 2;
			if (headers_left[i].equals("SpCond") && headers_right[i].equals("uS/cm"))
				stab_spcus_index = i - 2;
			if (headers_left[i].equals("pH") && headers_right[i].equals("units"))
				stab_ph_index = i - 2;
			if (headers_left[i].equals("HDO") && headers_right[i].equals("mg/l"))
				stab_do_index = i - 2;
			if (headers_left[i].equals("ORP") && headers_right[i].equals("mV"))
				stab_orp_index = i - 2;
			if (headers_left[i].equals("Turb") && headers_right[i].equals("NTU"))
				stab_turb_index = i - 2;
			if (headers_left[i].equals("Temp") && (headers_right[i].equals("deg/C") || headers_right[i].equals("deg/F")))
				stab_temp_index = i - 2;
		}
		Log.d(TAG, String.format("stab indexes: spc=%d, spcus=%d, ph=%d, do=%d, orp=%d, turb=%d, temp=%d", stab_spc_index, stab_spcus_index, stab_ph_index, stab_do_index, stab_orp_index, stab_turb_index, stab_temp_index));
	}

	/**
	 * Runs one stabilization step on a data row. Each enabled sensor that has a column is checked
	 * with a divisor that scales its integer 'units' setting: 5 units means 0.005 for SpCond, 0.5
	 * for pH, DO and temperature, and 5 for ORP and turbidity.
	 */
	public void addStabData(String[] data_line)
	{
		StabValues tmp = new StabValues(data_line);
		
		// Sensors that are not checked stay stable, so they never hold back the combined result.
		int spc_stable = Stabilization.SSTAT_STABLE;
		int spcus_stable = Stabilization.SSTAT_STABLE;
		int ph_stable = Stabilization.SSTAT_STABLE;
		int do_stable = Stabilization.SSTAT_STABLE;
		int orp_stable = Stabilization.SSTAT_STABLE;
		int turb_stable = Stabilization.SSTAT_STABLE;
		int temp_stable = Stabilization.SSTAT_STABLE;
		if (stab_spc_index >= 0 && stab_spc_data.enabled)
			spc_stable = isSensorStable(stab_spc_data, stab_spc_index, tmp, 1000);
		if (stab_spcus_index >= 0 && stab_spcus_data.enabled)
			spcus_stable = isSensorStable(stab_spcus_data, stab_spcus_index, tmp, 1000);
		if (stab_ph_index >= 0 && stab_ph_data.enabled)
			ph_stable = isSensorStable(stab_ph_data, stab_ph_index, tmp, 10);
		if (stab_do_index >= 0 && stab_do_data.enabled)
			do_stable = isSensorStable(stab_do_data, stab_do_index, tmp, 10);
		if (stab_orp_index >= 0 && stab_orp_data.enabled)
			orp_stable = isSensorStable(stab_orp_data, stab_orp_index, tmp, 1);
		if (stab_turb_index >= 0 && stab_turb_data.enabled)
			turb_stable = isSensorStable(stab_turb_data, stab_turb_index, tmp, 1);
		if (stab_temp_index >= 0 && stab_temp_data.enabled)
			temp_stable = isSensorStable(stab_temp_data, stab_temp_index, tmp, 10);
		// The combined status is the worst one found: any gathering, else any trending bad, else
		// any trending good, else stable. With no sensor checked, it is stable at once.
		int global_status = Stabilization.SSTAT_STABLE;
		if (spc_stable == Stabilization.SSTAT_GATHERING ||
				spcus_stable == Stabilization.SSTAT_GATHERING ||
				ph_stable == Stabilization.SSTAT_GATHERING ||
				do_stable == Stabilization.SSTAT_GATHERING ||
				orp_stable == Stabilization.SSTAT_GATHERING ||
				turb_stable == Stabilization.SSTAT_GATHERING ||
				temp_stable == Stabilization.SSTAT_GATHERING)
			global_status = Stabilization.SSTAT_GATHERING;
		else if (spc_stable == Stabilization.SSTAT_TRENDING_BAD ||
				spcus_stable == Stabilization.SSTAT_TRENDING_BAD ||
				ph_stable == Stabilization.SSTAT_TRENDING_BAD ||
				do_stable == Stabilization.SSTAT_TRENDING_BAD ||
				orp_stable == Stabilization.SSTAT_TRENDING_BAD ||
				turb_stable == Stabilization.SSTAT_TRENDING_BAD ||
				temp_stable == Stabilization.SSTAT_TRENDING_BAD)
			global_status = Stabilization.SSTAT_TRENDING_BAD;
		else if (spc_stable == Stabilization.SSTAT_TRENDING_GOOD ||
				spcus_stable == Stabilization.SSTAT_TRENDING_GOOD ||
				ph_stable == Stabilization.SSTAT_TRENDING_GOOD ||
				do_stable == Stabilization.SSTAT_TRENDING_GOOD ||
				orp_stable == Stabilization.SSTAT_TRENDING_GOOD ||
				turb_stable == Stabilization.SSTAT_TRENDING_GOOD ||
				temp_stable == Stabilization.SSTAT_TRENDING_GOOD)
			global_status = Stabilization.SSTAT_TRENDING_GOOD;
		
   		// Trending good is shown in yellow only when trending is on; otherwise it is red, like
   		// trending bad.
   		if (global_status == Stabilization.SSTAT_GATHERING)
   		{
   			stab_status.setText("STARTING PURGE SCAN™ STABILIZATION");
   			stab_status.setTextColor(Color.WHITE);
   		}
   		if (global_status == Stabilization.SSTAT_TRENDING_BAD)
   		{
   			stab_status.setText("SCANNING DATA");
   			stab_status.setTextColor(Color.RED);
   		}
   		if (global_status == Stabilization.SSTAT_TRENDING_GOOD)
   		{
   			stab_status.setText("SCANNING DATA");
   			if (stab_trending_on)
   				stab_status.setTextColor(Color.YELLOW);
   			else
   				stab_status.setTextColor(Color.RED);
   		}
   		if (global_status == Stabilization.SSTAT_STABLE)
   		{
   			stab_status.setText("STABILIZATION ACHIEVED");
   			stab_status.setTextColor(Color.GREEN);
   		}

		// Only the step that first reaches stable writes a snapshot, marked through
		// please_mark_stable. Any step that is not stable clears stab_reached, so a later return
		// to stable writes another one.
		if (global_status != Stabilization.SSTAT_STABLE)
			stab_reached = false;
		else if (stab_reached == false)
		{
			please_mark_stable = true;
			stab_reached_ts = System.currentTimeMillis();
			stab_reached = true;
			snapshot("", headers, lines[0]);
		}
	}

	/**
	 * Distance of val from avg as a rounded whole percent of avg: avg 100 and val 104.6 give 5.
	 */
	private long deviationPercentage(double avg, double val)
	{
		return Math.round(Math.abs((val - avg) / avg) * 100);
	}

	/**
	 * Absolute distance in the sensor's own units.
	 */
	private double deviationMagnitude(double avg, double val)
	{
		return Math.abs(val - avg);
	}
	
	// classifies the ratio between two consecutive values
	private int ratio_kind(double val)
	{
		if (val > 1) return 3;  // upwards
		if (val < 1) return 2;  // downwards
		return 1;  // flat
	}
	
	/**
	 * Passes unless one step goes up and the other goes down. A flat step, or a missing second
	 * step (kind 0), always passes.
	 */
	private boolean compare_ratio_kinds(int kind_1, int kind_2)
	{
		
		if (kind_1 == 0 || kind_2 == 0) return true;  // no second ratio yet
		if (kind_1 == 2 && kind_2 == 2) return true;  // both downwards - pass
		if (kind_1 == 3 && kind_2 == 3) return true;  // both upwards - pass
		if (kind_1 == 1 || kind_2 == 1) return true;  // one of the lines is flat - pass
		return false;
	}

	// return values:
	// 0: not enough data
	// 1: trending
	// 2: not stable
	// 3: stable
	public int isSensorStable(StabData d, int idx, StabValues line, int divisor)
	{
		// Keeps the sensor's last three readings in d.avg_vals, oldest first; below two readings
		// the sensor is still gathering.
		double val = line.vals[idx];
		d.avg_vals.addLast(val);
		while (d.avg_vals.size() > 3)
			d.avg_vals.removeFirst();
		
		int avg_vals_count = d.avg_vals.size();
		
		if (avg_vals_count < 2)
			return Stabilization.SSTAT_GATHERING;
		
		boolean is_trending = true;
		double ratio_1;
		double ratio_2;
		int ratio_kind_1 = 0;
		int ratio_kind_2 = 0;
		
		// Percent type: each step's ratio must stay within 1 ± the threshold as a percentage,
		// where the threshold is d.percent times TRENDING_COEF cut to an int. If it works out to
		// 5, 100 to 103 passes (ratio 1.03) and 100 to 106 fails.
		if (d.type == Stabilization.STYPE_PERCENT)
		{
			int trending_thresh = (int) (d.percent * Stabilization.TRENDING_COEF);

			double trending_coef_low = 1.0 - (trending_thresh / 100.0);
			double trending_coef_hi = 1.0 + (trending_thresh / 100.0);

			ratio_1 = d.avg_vals.get(1) / d.avg_vals.get(0);
			ratio_kind_1 = ratio_kind(ratio_1);
			
			if (ratio_1 > trending_coef_hi || ratio_1 < trending_coef_low)
				is_trending = false;
			
			if (avg_vals_count > 2)
			{
				ratio_2 = d.avg_vals.get(2) / d.avg_vals.get(1);
				
				if (ratio_2 > trending_coef_hi || ratio_2 < trending_coef_low)
					is_trending = false;
				
				ratio_kind_2 = ratio_kind(ratio_2);
			}
		}
		else // fixed units
		{
			// Fixed units: each step's absolute change must stay within TRENDING_COEF times
			// units/divisor.
			double stab_units = (double) d.units / divisor;
			double trending_units = Stabilization.TRENDING_COEF * stab_units;
			
			ratio_1 = d.avg_vals.get(1) / d.avg_vals.get(0);
			ratio_kind_1 = ratio_kind(ratio_1);
			
			if (Math.abs(d.avg_vals.get(1) - d.avg_vals.get(0)) > trending_units)
				is_trending = false;
			
			if (avg_vals_count > 2)
			{
				ratio_2 = d.avg_vals.get(2) / d.avg_vals.get(1);
				ratio_kind_2 = ratio_kind(ratio_2);
				
				if (Math.abs(d.avg_vals.get(2) - d.avg_vals.get(1)) > trending_units)
					is_trending = false;
			}
		}
		
		// The trend also fails when the steps change direction, as in 100, 103, 101.
		if (is_trending && compare_ratio_kinds(ratio_kind_1, ratio_kind_2))
			is_trending = true;
		else
			is_trending = false;
		
		// With trending on, a failed trend is reported at once as trending bad.
		if (stab_trending_on && !is_trending)
			return Stabilization.SSTAT_TRENDING_BAD;
		
		// With only two readings, the result is trending good when trending is on, else gathering.
		if (avg_vals_count < 3)
		{
			if (stab_trending_on)
				return Stabilization.SSTAT_TRENDING_GOOD;
			else
				return Stabilization.SSTAT_GATHERING;
		}
		
		// All three readings are measured from the oldest one, avg_vals.get(0), so its own
		// deviation is always 0. With percent 5, readings 100, 103 and 104 deviate 0, 3 and 4 and
		// are stable, while 100, 103 and 106 are not.
		double current_avg = d.avg_vals.get(0);
		
		if (d.type == Stabilization.STYPE_PERCENT)
		{
			long one_perc = deviationPercentage(current_avg, d.avg_vals.get(0));
			long two_perc = deviationPercentage(current_avg, d.avg_vals.get(1));
			long three_perc = deviationPercentage(current_avg, d.avg_vals.get(2));
			if (one_perc > d.percent || two_perc > d.percent || three_perc > d.percent)
				// outside percents
				;
			else
				// inside percents
				return Stabilization.SSTAT_STABLE;
		}
		else // fixed units
		{
			// Each deviation must stay within units/divisor; units 5 with divisor 10 allow 0.5.
			double units_range = (double) d.units / divisor;
			double one_units = deviationMagnitude(current_avg, d.avg_vals.get(0));
			double two_units = deviationMagnitude(current_avg, d.avg_vals.get(1));
			double three_units = deviationMagnitude(current_avg, d.avg_vals.get(2));
			if (one_units > units_range || two_units > units_range || three_units > units_range)
				// not stable
				;
			else
				// stable
				return Stabilization.SSTAT_STABLE;
		}

		// A reading outside the range gives trending good when trending is on, else gathering.
		if (stab_trending_on)
			return Stabilization.SSTAT_TRENDING_GOOD;
		else
			return Stabilization.SSTAT_GATHERING;
	}
	
	
	// return values:
	// 0: not enough data
	// 1: trending
	// 2: not stable
	// 3: stable
	public int isSensorStableObsolete(StabData d, int idx, StabValues line, int divisor)
	{
		double val = line.vals[idx];
		if (d.avg_vals.size() < 3)
		{
			d.avg_vals.addLast(val);
			return Stabilization.SSTAT_GATHERING;
		}
		d.trending_vals.addLast(val);
		while (d.trending_vals.size() > 3)
			d.trending_vals.removeFirst();
		
		double current_avg = d.avg_vals.get(0);
		if (d.type == Stabilization.STYPE_PERCENT)
		{
			long one_perc = deviationPercentage(current_avg, d.trending_vals.get(0));
			long two_perc = -1;
			if (d.trending_vals.size() > 1)
				two_perc = deviationPercentage(current_avg, d.trending_vals.get(1));
			long three_perc = -1;
			if (d.trending_vals.size() > 2)
				three_perc = deviationPercentage(current_avg, d.trending_vals.get(2));
			
			if (d.trending_vals.size() < 3)
			{
				if (one_perc > d.percent)
					return Stabilization.SSTAT_TRENDING_BAD;
				if (two_perc >= 0 && two_perc > d.percent)
					return Stabilization.SSTAT_TRENDING_BAD;
				return Stabilization.SSTAT_TRENDING_GOOD;
			}
			
			// we have 3 trending_vals
			if (one_perc > d.percent || two_perc > d.percent || three_perc > d.percent)
				;
			else
				return Stabilization.SSTAT_STABLE;
		}
		else /* type is fixed units */
		{
			double units_range = (double) d.units / divisor;
			double one_units = deviationMagnitude(current_avg, d.trending_vals.get(0));
			double two_units = -1;
			if (d.trending_vals.size() > 1)
				two_units = deviationMagnitude(current_avg, d.trending_vals.get(1));
			double three_units = -1;
			if (d.trending_vals.size() > 2)
				three_units = deviationMagnitude(current_avg, d.trending_vals.get(2));
			
			if (d.trending_vals.size() < 3)
			{
				if (one_units > units_range)
					return Stabilization.SSTAT_TRENDING_BAD;
				if (two_units >= 0 && two_units > units_range)
					return Stabilization.SSTAT_TRENDING_BAD;
				return Stabilization.SSTAT_TRENDING_GOOD;
			}

			if (one_units > units_range || two_units > units_range || three_units > units_range)
				;
			else
				return Stabilization.SSTAT_STABLE;
		}
		
		// not stable: the trending values become the new reference values
		d.avg_vals.clear();
		d.avg_vals.addLast(d.trending_vals.get(0));
		d.avg_vals.addLast(d.trending_vals.get(1));
		d.avg_vals.addLast(d.trending_vals.get(2));
		d.trending_vals.clear();
		return Stabilization.SSTAT_TRENDING_BAD;
	}

	
	
	public boolean isSensorStableObsoleteObsolete(StabData d, int idx)
	{
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double range;
		double range_perc;
		
		ListIterator<StabValues> it = stab_values.listIterator();
		while (it.hasNext())
		{
			StabValues tmp = it.next();
			double our_val = tmp.vals[idx];
			if (our_val < min)
				min = our_val;
			if (our_val > max)
				max = our_val;
		}
		range = (max - min) / 2.0;
		if (Double.compare(max - range, 0.0) == 0)
			range_perc = 1.0;
		else
			range_perc = max / (max - range);
		
		Log.d(TAG, "Sensor " + d.sensor + " min=" + min + " max=" + max + " range=" + range + " range_perc=" + range_perc);
		Log.d(TAG, "Stab type: " + d.type + " units: " + d.units + " percent: " + d.percent);
		
		boolean percok = true;
		if (range_perc > 1.0 + (d.percent / 100.0))
			percok = false;
		
		boolean unitsok = true;
		if (range > d.units)
			unitsok = false;
		
		Log.d(TAG, "Perc ok: " + percok + " Units ok: " + unitsok);
				
		switch(d.type)
		{
			case Stabilization.STYPE_PERCENT:
				return percok;
			case Stabilization.STYPE_UNITS:
				return unitsok;
			case Stabilization.STYPE_GREATER:
				if (!percok && !unitsok)
					return false;
				return true;
			case Stabilization.STYPE_THRESHOLD:
				if (unitsok) return true;
				if (percok) return true;
				return false;
		}
		
		return false;
	}
	

    /**
     * Runs on the Timer's thread, so it only posts the check to the handler; the check reads
     * fields and closes the link on the UI thread.
     */
    public class WatchBTTimer extends TimerTask {
        public void run() {
        	handler.post(new WatchBTUi());
        }
    }
    
    public class WatchBTUi implements Runnable {
    	public void run() {
    		// Nothing to watch until a link exists.
    		if (bt == null)
    			return;
    		
			long now = System.currentTimeMillis();
			Log.d(TAG, "watchBT tick, delta=" + (now - last_comms));
    		// Only a link whose connected message (state 2) the handler has seen is checked, since
    		// that message restarts last_comms. More than 120000 ms without received data closes
    		// it and scans again.
    		if (last_seen_state == BluetoothCommunication.STATE_CONNECTED && now - last_comms > MAX_BT_TIMEOUT)  // 120 seconds
    		{
    			Log.d(TAG, "No communication in " + MAX_BT_TIMEOUT + " ms, closing connection");
    			stopConnection();
    			startScan();
    		}
    	}
    }
    
}
