/*
 * Holds a serializable snapshot of one headset: its Bluetooth address, connection state, and a
 * group of fields for each feature (battery, call, version, IntelliTone, sound mode with seven EQ
 * bands, mute reminder, noise cancellation). Each group pairs a Supported flag with its value
 * fields, and the constructor sets every flag to UNKNOWN and every string to a non-null value.
 */
package com.cylarex.jabraservice;

import java.io.Serializable;

/**
 * The Headset class represents information of a headset
 */
public class Headset implements Serializable {
    /**
     * Static values
     */
    private static final long serialVersionUID = 2774483931971442811L;
    /**
     * Call status codes for callStatus; IDLE is zero, which is also the int default, so a new
     * Headset reads as idle.
     */
    public static final byte CALLSTATUS_IDLE = 0x00;
    public static final byte CALLSTATUS_ACTIVE = 0x01;
    public static final byte CALLSTATUS_HELD = 0x02;
    public static final byte CALLSTATUS_WAITING = 0x04;

    /**
     * A new Headset starts as NOTCONNECTED.
     */
    public enum ConnectStatus {
        NOTCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * UNKNOWN is the starting value of every feature flag, so "not yet known" stays distinct from
     * NO.
     */
    public enum Supported {
        UNKNOWN, NO, YES
    }

    /**
     * Member variables
     */
    public String bluetoothAddress;
    public ConnectStatus connected;

    public Supported batteryStatusSupport;
    /**
     * Int fields are not set in the constructor and start at 0, so a zero reading is only
     * meaningful when the matching Supported flag says YES.
     */
    public int batteryPercent;
    public boolean batteryCritical;
    public boolean charging;

    public Supported callStatusSupport;
    public int callStatus;
    public String callCallerId;

    public Supported versionSupport;
    public String version;

    public Supported intellitoneSupport;
    public int intelliTone;

    public Supported soundModeSupport;
    public int soundMode;
    public int soundModeNumberParam;

    public int soundModeEqBand1;
    public int soundModeEqBand2;
    public int soundModeEqBand3;
    public int soundModeEqBand4;
    public int soundModeEqBand5;
    public int soundModeEqBand6;
    public int soundModeEqBand7;
    public int soundModeMin;
    public int soundModeMax;
    public int soundModeCenter;

    public Supported muteReminderSupport;
    public int muteReminder;

    public Supported activeNoiseCancellationSupport;
    public int activeNoiseCancellationMin;
    public int activeNoiseCancellationMax;
    public int activeNoiseCancellationCenter;
    public int activeNoiseCancellationGain;

    /**
     * Constructor
     */
    public Headset() {
        bluetoothAddress = "00:00:00:00:00:00";
        connected = ConnectStatus.NOTCONNECTED;
        batteryStatusSupport = Supported.UNKNOWN;
        callStatusSupport = Supported.UNKNOWN;
        // Strings start empty rather than null, so readers can use them without a null check.
        callCallerId = "";
        versionSupport = Supported.UNKNOWN;
        version = "";
        intellitoneSupport = Supported.UNKNOWN;
        soundModeSupport = Supported.UNKNOWN;
        muteReminderSupport = Supported.UNKNOWN;
        activeNoiseCancellationSupport = Supported.UNKNOWN;
    }
}
