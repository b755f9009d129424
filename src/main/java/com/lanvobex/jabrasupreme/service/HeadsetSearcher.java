package com.lanvobex.jabrasupreme.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.lanvobex.jabrasupreme.App;
import com.lanvobex.lib.log.AppLog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Set;

/**
 * Search for headset
 * <p/>
 * Searching is done on background threads
 */
public class HeadsetSearcher implements Runnable {
    public static final String CLASS_NAME = "HeadsetSearcher";
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Receiver for ACL connection status changes, which allows to know when a headset really gets connected
     */
    private BroadcastReceiver mStatusReceiver = null;

    /**
     * The list of found devices which will be queued for processing.
     */
    private final ArrayList<String> mFoundDevices = new ArrayList<String>();

    /**
     * Set when a device address was passed to the listener and is still being processed
     */
    private boolean mDeviceInfoSent = false;

    /**
     * If headset is found, this listener is notified
     */
    private SoftReference<IHeadsetFoundListener> mHeadsetFoundListener;

    /**
     * Soft reference to context, not to leak the activity via it
     */
    private SoftReference<Context> mContext;

    /**
     * The adapter may be null on devices without bluetooth; with assertions off, nothing is then
     * searched, and dismiss still unregisters the receiver.
     */
    @SuppressWarnings("ConstantConditions")
    public HeadsetSearcher(Context context, IHeadsetFoundListener headsetFoundListener) {
        mHeadsetFoundListener = new SoftReference<IHeadsetFoundListener>(headsetFoundListener);
        mContext = new SoftReference<Context>(context);

        // Get the BluetoothAdapter. Simple call will return null or just obtain reference
        // to default bluetooth adapter (NOT TURN ON BT !!)
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If null here - error in algorithm.
        assert mBluetoothAdapter != null : "Device does not support bluetooth";
        // Registered before any search starts so that an ACL connection during the bonded-list
        // scan is not missed.
        registerBroadcastReceiver();
        if (mBluetoothAdapter == null) return;

        SharedPreferences pref = App.getContext().getSharedPreferences("BT_ENABLING", Context.MODE_PRIVATE);
        // Check for bluetooth state
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is off
            pref.getBoolean("bt_checked", false);
        } else {
            pref.edit().putBoolean("bt_checked", false).commit();
            AppLog.msg(CLASS_NAME, "Starting discovery");


            // The bonded-device scan runs off the caller's thread; run() only calls
            // processKnownList.
            new Thread(this).start();
        }
    }

    /**
     * Called for a newly ACL-connected device. If the device has an appropriate name and is bonded,
     * it is processed as a priority device on a background thread
     *
     * @param device
     */
    private void handleFoundDevice(final BluetoothDevice device) {
        // A new thread per ACL event keeps name and bond lookups off the receiver's main-thread
        // callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Check whether the device name matches a supported headset
                if (null != device.getName() &&
                        (device.getName().toLowerCase().contains("supreme") ||
                                device.getName().toLowerCase().contains("go") ||
                                device.getName().toLowerCase().contains("sport"))
                        ) {
                    AppLog.msg(CLASS_NAME, "Found", device.getAddress());
                    // Device is found actually, we can pass it to the listener
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        AppLog.msg(CLASS_NAME, "Bounded: ", device.getAddress());
                        // Passed as a priority device, so a live connection is offered ahead of
                        // devices queued from the bonded list.
                        processDevice(device.getAddress(), true);
                    }
                }
            }
        }).start();

    }


    /**
     * Creates and registers the receiver for ACL connected, disconnect requested and disconnected events
     */
    private void registerBroadcastReceiver() {
        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The device extra is not checked for null before use in handleFoundDevice.
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    handleFoundDevice(device);

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                }
            }
        };
        Context context = mContext.get();
        // If the context was already collected, no receiver is registered and dismiss will not
        // unregister one either.
        if (context != null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // The same receiver is registered three times, once per filter; dismiss unregisters it
            // once.
            context.registerReceiver(mStatusReceiver, filter);
            context.registerReceiver(mStatusReceiver, filter2);
            context.registerReceiver(mStatusReceiver, filter3);
        }
    }

    private void processKnownList() {
        // Go through all bonded devices and process the matching headsets

        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();


            for (BluetoothDevice device : pairedDevices) {
                if (null != device.getName()) {
                    AppLog.msg(CLASS_NAME, "Queuing: " + device.getName());
                    // Try to find proper device in paired list
                    if (device.getName().toLowerCase().contains("supreme")) {
                        AppLog.msg(CLASS_NAME, "Found", device.getAddress());
                        // Device is found actually, we can pass it to the listener
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            AppLog.msg(CLASS_NAME, "Bounded: ", device.getAddress());
                            processDevice(device.getAddress());
                        }
                    }
                }

            }
        }

    }

    /**
     * Process next device. Sometimes we have a queue of devices.
     * This method takes next device from queue if present
     */
    public void processNextDevice() {
        AppLog.msg(CLASS_NAME, "Request to process next device");
        // Shares the lock with processDevice so that clearing the flag and taking the next address
        // happen as one step.
        synchronized (mFoundDevices) {
            // Cleared before the queue check, so when the queue is empty the next found device
            // goes straight to the listener.
            mDeviceInfoSent = false;
            if (mFoundDevices.size() != 0) {
                String addr = mFoundDevices.remove(0);
                // The flag was just cleared, so this address is passed to the listener at once
                // rather than re-queued.
                processDevice(addr);
            } else {
                AppLog.msg(CLASS_NAME, "Going to passive listening mode");
            }
        }

    }


    /**
     * Unregisters the status receiver
     */
    public void dismiss() {
        Context context = mContext.get();
        if (context != null) {
            // Must be called at most once: unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            context.unregisterReceiver(mStatusReceiver);
        }
    }

    /**
     * Process the device with normal priority
     *
     * @param deviceAddress
     */
    private void processDevice(String deviceAddress) {
        processDevice(deviceAddress, false);

    }

    /**
     * Passes the device to the listener, or queues it if another device is being processed
     *
     * @param deviceAddress   - the address of the device
     * @param deviceTopListed - if the device should be queued at position 0
     */
    private void processDevice(String deviceAddress, boolean deviceTopListed) {
        AppLog.msg(CLASS_NAME, "Analyzing ", deviceAddress);
        // get soft ref listener
        IHeadsetFoundListener headsetFoundListenerToNotify = mHeadsetFoundListener.get();
        synchronized (mFoundDevices) {
            if (headsetFoundListenerToNotify != null) {
                // Only one device is handed to the listener at a time; others wait until
                // processNextDevice is called.
                if (!mDeviceInfoSent) {
                    AppLog.msg(CLASS_NAME, "Processing", deviceAddress);
                    mDeviceInfoSent = true;
                    // Called while holding the lock, so a listener that calls back into this class
                    // on another thread blocks until it returns.
                    headsetFoundListenerToNotify.onHeadsetFound(deviceAddress);
                } else {
                    if (deviceTopListed) {
                        AppLog.msg(CLASS_NAME, "Queued as priority device", deviceAddress);
                        mFoundDevices.add(0, deviceAddress);
                    } else {
                        AppLog.msg(CLASS_NAME, "Queued", deviceAddress);
                        // Duplicates are not filtered, so the same address can be queued more than
                        // once.
                        mFoundDevices.add(deviceAddress);
                    }
                }
            }
        }
    }


    @Override
    public void run() {
        processKnownList();
    }
}
