package com.lanvobex.jabrasupreme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.JabraService;
import com.lanvobex.jabrasupreme.activities.MainActivity;
import com.lanvobex.jabrasupreme.audio.FileManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone's part, shared by the start and the tests: installed packages, the bound headset
 * service, started services, Bluetooth, the microphone and the media player.
 */
public class Host {
    public static final String HEADSET_ADDRESS = "00:11:22:33:44:55";

    public static JabraService headsetService;
    public static ActivityController<MainActivity> main;
    /**
     * Controllers are kept per service class, so a second start of the same service reaches the
     * instance that already runs, as on a phone.
     */
    static HashMap<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Start ids count up across all services and begin again at 1 after each setUp.
     */
    static int sStartId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the headset-service app at the given version code (none when 0) with its
     * stand-in bound to a connected-to-be headset that supports everything, gives the app its
     * signature, pairs the headset and feeds the microphone a tone of the given amplitude.
     */
    public static void setUp(int serviceVersionCode, int micAmplitude) {
        // Robolectric keeps classes between tests, so every static here is reset before a new
        // setup.
        sServices.clear();
        sStartId = 0;
        main = null;
        // With 0 no package is installed, which is how a test reaches the missing-service path.
        if (serviceVersionCode > 0) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.cylarex.jabraservice";
            info.versionCode = serviceVersionCode;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        // The app's own package gets a signature, so code that reads it finds a non-empty array.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};

        headsetService = new JabraService();
        Headset h = headsetService.headset;
        h.batteryStatusSupport = Headset.Supported.YES;
        h.batteryPercent = 64;
        h.versionSupport = Headset.Supported.YES;
        h.version = "1.30.0";
        h.soundModeSupport = Headset.Supported.YES;
        h.soundMode = 1;
        h.activeNoiseCancellationSupport = Headset.Supported.YES;
        h.activeNoiseCancellationMin = 2;
        h.activeNoiseCancellationGain = 5;
        h.activeNoiseCancellationMax = 8;
        // Binding to this component returns this in-process service's binder, so the app talks to
        // headsetService directly and a test can change the headset fields it reports.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.cylarex.jabraservice", JabraService.class.getName()), headsetService.onBind(null));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(HEADSET_ADDRESS);
        shadowOf(device).setName("Supreme headset");
        // The headset is both bonded and in the adapter's bonded set, so the app finds it among
        // the paired devices.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        tone(micAmplitude);
        // A new process checks its notes folder first; Robolectric keeps classes between tests.
        FileManager.checkData();
        // Every media file reports a duration of 200 ms and is prepared without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * The n-th sample of the microphone's tone: a square wave of 400 Hz at 8000 Hz.
     */
    public static short toneSample(int amplitude, long n) {
        // Samples 0 to 9 are +amplitude and 10 to 19 are -amplitude, so one period is 20 samples:
        // 8000 / 20 = 400 Hz.
        return (short) ((n / 10) % 2 == 0 ? amplitude : -amplitude);
    }

    /**
     * The microphone gives the tone in real time, so recording loops wait for it as on a phone.
     */
    public static void tone(final int amplitude) {
        // There is one source per AudioRecord, so each recording keeps its own sample position.
        // The map is concurrent because recording threads may ask for sources at the same time.
        final ConcurrentHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>();
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            long mSample = 0;

            void waitFor(int samples) {
                try {
                    // Reading 1600 samples at 8000 Hz sleeps 200 ms. Integer division makes reads
                    // of fewer than 8 samples at 8000 Hz sleep 0 ms.
                    Thread.sleep(1000L * samples / record.getSampleRate());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, so a recording thread that was told to stop
                    // still sees it.
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                waitFor(size);
                for (int i = 0; i < size; i++) data[offset + i] = toneSample(amplitude, mSample++);
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                waitFor(size / 2);
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = toneSample(amplitude, mSample++);
                    // Each 16-bit sample takes two bytes, low byte first.
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        }));
    }

    /**
     * Delivers every started service to its instance and idles the main looper until both are
     * quiet, giving background threads a moment to post.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void run() {
        // The loop ends only after three idle rounds in a row with nothing started, at least 60 ms
        // of quiet, so services that background threads start late are still delivered.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                quiet++;
                sleep(20);
                continue;
            }
            // Any newly started service begins the quiet count again.
            quiet = 0;
            // Robolectric lists bindings here too; the stand-in is bound already.
            if (intent.getComponent() == null) continue;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController controller = sServices.get(cls);
                if (controller == null) {
                    // The first start creates the service. Later starts hand the new intent to the
                    // same instance.
                    controller = Robolectric.buildService(cls, intent).create();
                    sServices.put(cls, controller);
                } else {
                    controller.withIntent(intent);
                }
                controller.startCommand(0, ++sStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // This works only for classes that run() has started. Any other class gives a
        // NullPointerException.
        return (T) sServices.get(cls).get();
    }

    /**
     * Launches the main screen as the launcher does and lets the host answer.
     */
    public static MainActivity startMain() {
        // setup() runs create, start, resume and makes the screen visible before the host answers.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        run();
        return main.get();
    }

    /**
     * Closes the main screen so that its sections stop their threads.
     */
    public static void tearDown() {
        if (main != null) {
            // The lifecycle steps run in order, then the looper is idled so callbacks posted while
            // closing run before the next test.
            main.pause().stop().destroy();
            main = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewById that also looks into the windows of embedded activities.
     */
    public static View find(View view, int id) {
        // The search is depth-first and returns the first match, or null when no view has the id.
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
