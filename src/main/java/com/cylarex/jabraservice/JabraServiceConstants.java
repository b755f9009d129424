/*
 * Shared constants for talking to the headset service: result codes, the service class name,
 * intent extra keys, broadcast actions, remote message codes and button event codes. Message codes
 * fall into groups by hundreds in decimal: gets start at 100, sets at 200, registrations at 300,
 * call control at 400, headset selection at 500, unsolicited events at 601 and OTA at 700. Each
 * _REPLY code is its request plus one.
 */
package com.cylarex.jabraservice;

public final class JabraServiceConstants {
	// -1 means no connection, 0 means success, others means unique error codes
	public static final int ST_NO_CONNECTION    = -1;
	/**
	 * Only zero is success; both failure codes defined here are negative.
	 */
	public static final int ST_SUCCESS          =  0;
	public static final int ST_UNSUPPORTED      = -2;

	/**
	 * Fully qualified class name in the same package as Headset.
	 */
	public static final String HS_SERVICE = "com.cylarex.jabraservice.JabraService";
	/**
	 * Keys share the package prefix, so these extras do not collide with other apps' keys.
	 */
	public static final String KEY_HEADSET_ADDRESS = "com.cylarex.jabraservice.headsetaddress";
	public static final String KEY_HEADSET = "com.cylarex.jabraservice.headset";
	/**
	 * Broadcast action strings also share the package prefix.
	 */
	public static final String BROADCAST_HS_UPDATE = "com.cylarex.jabraservice.broadcast_hs_update";
	public static final String KEY_OTA_DATA = "com.cylarex.jabraservice.otadata";
	public static final String BROADCAST_CONNECT_HEADSET = "com.cylarex.jabraservice.broadcast_connect_headset";
	public static final String BROADCAST_DISCONNECT_HEADSET = "com.cylarex.jabraservice.broadcast_disconnect_headset";

    // Remote calls:
    public static final int MSG_REGISTER_UNSOLICITED =
            0x0012C;
    /**
     * Deregister is register plus two (0x12C is 300, 0x12E is 302), leaving the odd value between
     * them free.
     */
    public static final int MSG_DEREGISTER_UNSOLICITED =
            0x0012E;

    /**
     * 0x130 is 304; only the register call here has a reply code.
     */
    public static final int MSG_REGISTER_MMIFOCUS =
            0x00130;
    public static final int MSG_REGISTER_MMIFOCUS_REPLY =
            0x00131;
    public static final int MSG_DEREGISTER_MMIFOCUS =
            0x00132;

    /**
     * Selection codes start at 500 (0x1F4) and step by two; none has a reply.
     */
    public static final int MSG_SELECT_HEADSET =
            0x001F4;
    public static final int MSG_CONNECT_HEADSET =
            0x001F6;
    public static final int MSG_POWEROFF_HEADSET =
            0x001F8;
    public static final int MSG_STARTPAIR_HEADSET =
            0x001FA;

    /**
     * Gets start at 100 (0x64) and alternate request and reply, for example battery status 0x70
     * (112) and its reply 0x71 (113).
     */
    public static final int MSG_GET_IDENT_VERSION =
            0x00064;
    public static final int MSG_GET_IDENT_VERSION_REPLY =
            0x00065;
    public static final int MSG_GET_CONFIG_SOUNDMODE =
            0x00066;
    public static final int MSG_GET_CONFIG_SOUNDMODE_REPLY =
            0x00067;
    public static final int MSG_GET_CONFIG_INTELLITONE =
            0x00068;
    public static final int MSG_GET_CONFIG_INTELLITONE_REPLY =
            0x00069;
    public static final int MSG_GET_CONFIG_MUTE_REMINDER =
            0x0006A;
    public static final int MSG_GET_CONFIG_MUTE_REMINDER_REPLY =
            0x0006B;
    public static final int MSG_GET_CONFIG_PANIC =
            0x0006C;
    public static final int MSG_GET_CONFIG_PANIC_REPLY =
            0x0006D;
    public static final int MSG_GET_CONFIG =
            0x0006E;
    public static final int MSG_GET_CONFIG_REPLY =
            0x0006F;
    public static final int MSG_GET_BATTERY_STATUS =
            0x00070;
    public static final int MSG_GET_BATTERY_STATUS_REPLY =
            0x00071;
    public static final int MSG_GET_CONFIG_ANC_GAIN =
            0x00072;
    public static final int MSG_GET_CONFIG_ANC_GAIN_REPLY =
            0x00073;

    /**
     * Sets start at 200 (0xC8) with the same request and reply pattern as the gets.
     */
    public static final int MSG_SET_CONFIG_SOUNDMODE =
            0x000C8;
    public static final int MSG_SET_CONFIG_SOUNDMODE_REPLY =
            0x000C9;
    public static final int MSG_SET_CONFIG_INTELLITONE =
            0x000CA;
    public static final int MSG_SET_CONFIG_INTELLITONE_REPLY =
            0x000CB;
    public static final int MSG_SET_CONFIG_MUTE_REMINDER =
            0x000CC;
    public static final int MSG_SET_CONFIG_MUTE_REMINDER_REPLY =
            0x000CD;
    public static final int MSG_SET_CONFIG_PANIC =
            0x000CE;
    public static final int MSG_SET_CONFIG_PANIC_REPLY =
            0x000CF;
    public static final int MSG_SET_CONFIG_ANC_GAIN =
            0x000D0;
    public static final int MSG_SET_CONFIG_ANC_GAIN_REPLY = 0x000D1;

    /**
     * Call control starts at 400 (0x190), steps by two and has no replies.
     */
    public static final int MSG_ANSWERCALL =
            0x00190;
    public static final int MSG_REJECTCALL =
            0x00192;
    public static final int MSG_ENDACTIVE =
            0x00194;

    /**
     * Unsolicited status is 601 (0x259) and button event is 603 (0x25B); both are odd and have no
     * paired request.
     */
    public static final int MSG_UNSOLICITED_STATUS =
            0x00259;
    public static final int MSG_BUTTON_EVENT =
            0x0025B;

    /**
     * OTA codes start at 700 (0x2BC); start and write each have a reply.
     */
    public static final int MSG_START_OTA =
            0x002BC;

    public static final int MSG_START_OTA_REPLY =
            0x002BD;
    public static final int MSG_WRITE_OTA =
            0x002BE;

    public static final int MSG_WRITE_OTA_REPLY =
            0x002BF;
    /**
     * Button events follow button times three plus gesture, with buttons MFB 0, volume up 1 and
     * volume down 2, and gestures tap 0, press 1 and double 2; for example VOLUME_DOWN_DOUBLE is
     * 2*3+2 = 8.
     */
    public static final int MMI_EVENT_MFB_TAP = 0x0;
    public static final int MMI_EVENT_MFB_PRESS =
            0x1;
    public static final int MMI_EVENT_MFB_DOUBLE =
            0x2;
    public static final int MMI_EVENT_VOLUME_UP_TAP = 0x3;
    public static final int MMI_EVENT_VOLUME_UP_PRESS =
            0x4;
    public static final int MMI_EVENT_VOLUME_UP_DOUBLE =
            0x5;
    public static final int MMI_EVENT_VOLUME_DOWN_TAP = 0x6;
    public static final int MMI_EVENT_VOLUME_DOWN_PRESS =
            0x7;
    public static final int MMI_EVENT_VOLUME_DOWN_DOUBLE =
            0x8;

    // Constants should not be instanciated
    private JabraServiceConstants() { }

}
