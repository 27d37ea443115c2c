package com.solrelio.weblink.core;

/**
 * Holds only constants. The static final primitive and String fields are compile-time constants,
 * so Java copies their values into every class that uses them; changing a value needs those
 * classes recompiled too.
 */
public final class WLTypes
{
    /**
     * Used for the NO encoding (frame updates are dropped in this case).
     */
    public static final int FRAME_ENCODING_NONE = 0;
    
    /**
     * Used as default encoding.
     */
    public static final int FRAME_ENCODING_DEFAULT = 1;

    /**
     * Used for the I420 UYVY encoding.
     */
    public static final int FRAME_ENCODING_I420 = 1;
    
    /**
     * Used for the H264 encoding.
     */
    public static final int FRAME_ENCODING_H264 = 2;    
    
    /**
     * The frame and its previous sent frame are used to calculated a XOR frame. The XOR frame is then encoded. 
     */
    public static final int FRAME_ENCODING_XOR = 4;
    
    /**
     * Used for ARGB32 encoding (frame updates are sent as received)
     */
    public static final int FRAME_ENCODING_RGB = 8;   
    
    /**
     * The default server broadcast port (WebLink)
     */
    public static final int SERVER_DEFAULT_BROADCAST_PORT = 51729;

    /**
     * ID of the fill rect WLCommand. Used to fill an area with the default color.
     */
    public static final int FILL_RECTANGLE_COMMAND_ID = 1;
    /**
     * ID of the mouse WLCommand. Used to send information about mouse events (click,
     * drag, mouse move).
     */
    public static final int MOUSE_COMMAND_ID = 16;
    
    /**
     * ID of the keyboard WLCommand. Used to send key events (key presses).
     */
    public static final int KEYBOARD_COMMAND_ID = 17;
    
    /**
     * ID of the browser WLCommand. Used to send WebKit notifications.
     */
    public static final int BROWSER_COMMAND_ID = 18;
    /**
     * Show and hide keyboard take 19 and 20, between the browser (18) and wait indicator (21) IDs,
     * and stay below FIRST_USER_COMMAND_ID.
     */
    public static final int SHOW_KEYBOARD_COMMAND_ID = 19;
    public static final int HIDE_KEYBOARD_COMMAND_ID = 20;
    
   /**
     * ID of the wait WLCommand. Used to show/hide the wait indicator.
     */
    public static final int WAIT_INDICATOR_COMMAND_ID = 21;
    
    /**
     * ID of the reconnect WLCommand.
     */
    public static final int RECONNECT_COMMAND_ID = 48;
    /**
     * ID of the video configuration WLCommand. Used to configure video settings on the
     * client side.
     */
    public static final int VIDEO_CONFIG_COMMAND_ID = 32;
    /**
     * ID of the video control WLCommand. Used to notify the client that the server is
     * performing a change that needs to be reflected by muting the audio, pausing
     * the video, etc.
     */
    public static final int VIDEO_CONTROL_COMMAND_ID = 33;
    /**
     * ID of the setup scroll WLCommand. Used to setup the scroll regions.
     */
    public static final int SETUP_SCROLL_COMMAND_ID = 64;
    /**
     * ID of the scroll update WLCommand. Used to perform accelerated scrolling.
     */
    public static final int SCROLL_UPDATE_COMMAND_ID = 65;
    /**
     * ID of the set application WLCommand. Used to change the active application.
     */
    public static final int SET_CURRENT_APP_COMMAND_ID = 66;
    /**
     * ID of the start audio WLCommand. Used to start an audio stream.
     */
    public static final int START_AUDIO_COMMAND_ID = 67;
    /**
     * ID of the stop audio WLCommand. Used to stop an audio stream.
     */
    public static final int STOP_AUDIO_COMMAND_ID = 68;
    /**
     * ID of the audio data WLCommand. Used to send incoming audio data.
     */
    public static final int AUDIO_DATA_COMMAND_ID = 69;
    /**
     * ID of the pause audio WLCommand. Used to temporary pause an audio stream.
     */
    public static final int PAUSE_AUDIO_COMMAND_ID = 70;
    /**
     * ID of the set FPS WLCommand. Used to set the video frame rate.
     */
    public static final int SET_FPS_COMMAND_ID = 71;

    /**
     * ID of the touch WLCommand. Used to send touch input to server.
     */
    public static final int TOUCH_COMMAND_ID = 72;
    /**
     * Uses ID 73 in the same command sequence as TOUCH_COMMAND_ID (72), even though the name has
     * no _ID suffix.
     */
    public static final int SYNC_SESSION_TIME = 73;
    /**
     * Used to send diagnostic data from the server. 
     */
    public static final int FRAME_DIAGNOSTIC_COMMAND = 74;
    /**
     * ID 75, next after FRAME_DIAGNOSTIC_COMMAND (74); any new internal command must not reuse 73
     * to 75.
     */
    public static final int CLIENT_FEATURES_COMMAND = 75;
    /**
     * ID of the close virtual connection WLCommand.
     */
    public static final int CLOSE_VIRTUAL_CONNECTION_COMMAND = 80;

    /**
     * ID of the virtual connection data WLCommand.
     */
    public static final int VIRTUAL_CONNECTION_DATA_COMMAND = 81;
    /**
     * The commands with IDs smaller than this ID are used internally by the server. The
     * users should use commands with IDs bigger than this.
     */
    public static final int FIRST_USER_COMMAND_ID = 256;
    
    /**
     * Availability codes run from 101 to 107. Only 101 means available and 102 unavailable; 103 to
     * 107 are all kinds of "not supported", which a range check can group together.
     */
    public static final int DATA_AVAILABILITY_AVAILABE = 101;
    public static final int DATA_AVAILABILITY_UNAVAILABE = 102;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED = 103;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_YET = 104;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_SECURITY_POLICY = 105;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_BUSINESS_POLICY = 106;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_OTHER = 107;

    public static final String VEHICLEDATA_ATTRIBUTE_DATA = "data";        // the enclosing element for Vehicle data
    public static final String VEHICLEDATA_ATTRIBUTE_DATE = "date";        // date of vehicle data start
    public static final String VEHICLEDATA_ATTRIBUTE_TIME = "time";        // time of vehicle data start
    public static final String VEHICLEDATA_ATTRIBUTE_LOCATION = "location";   // the enclosing element for location data
    public static final String VEHICLEDATA_ATTRIBUTE_LONGITUDE= "longitude";  // longitude in decimal degrees
    public static final String VEHICLEDATA_ATTRIBUTE_LATITUDE = "latitude";   // latitude in decimal degrees
    public static final String VEHICLEDATA_ATTRIBUTE_ALTITUDE = "altitude";   // altitude in meters
    public static final String VEHICLEDATA_ATTRIBUTE_SPEED = "speed";        // speed in meters/second
    public static final String VEHICLEDATA_ATTRIBUTE_HEADING = "heading";      // heading in degrees 0..360
    public static final String KB_CLIENT_SIDE_ID = "defaultID";


	/**
	 * Image formats are short, not int, and start at 4; values 0 to 3 are not defined here.
	 */
	public static final short IMAGE_FORMAT_RGB32 = 4;
	public static final short IMAGE_FORMAT_ARGB32 = 5;
	public static final short IMAGE_FORMAT_ARGB32_PREMUL = 6;
	public static final short IMAGE_FORMAT_RGB16 = 7;

	/**
	 * LOW, NORMAL and HIGH are 0, 1 and 2. MIN and MAX repeat LOW and HIGH, so a MIN to MAX range
	 * check admits exactly these three levels. A new level above HIGH means MAX must change with
	 * it.
	 */
	public static final int NOTIFICATION_PRIORITY_LOW = 0;    
	public static final int NOTIFICATION_PRIORITY_NORMAL = 1; 
	public static final int NOTIFICATION_PRIORITY_HIGH = 2;   
	public static final int NOTIFICATION_PRIORITY_MIN = 0;    
	public static final int NOTIFICATION_PRIORITY_MAX = 2;    
}
