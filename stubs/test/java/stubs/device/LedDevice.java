// Stands in for a Bluetooth LE LED controller (test scope), over Robolectric's Bluetooth shadows:
// advertises a name and MAC to LE scans, takes GATT connections (connection interceptor), serves
// FFE0/FFE4 (notify) and FFE5/FFE9 (write), plus FFF0 and FE00 for timer-type names, keeps the
// state the app's frames change and answers each query from that state.
package stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One LED controller. Create it with name, MAC, type (state reply byte 1) and version (byte 10),
 * then {@link #powerOn()} (or {@link #powerOnNearby}) so the app's scan sees it. GATT events reach
 * the app on the device's own thread, like Android's binder thread.
 */
public class LedDevice {
    /** Mode byte (state reply [3]) after a plain colour or white frame, and at power-up. */
    public static final int MODE_STATIC = 0x41;
    /** The clock a device starts from when powered on. */
    public static final LocalDateTime POWER_UP_TIME = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
    private static final String[] LED_PREFIXES = {"LEDBlue", "LEDSpeaker", "LEDBLE", "LEDShoe", "TIBURN"};
    private static final UUID CCCD = uuid(0x2902);
    private static final int LINK_LOST = 8; // GATT_CONN_TIMEOUT

    private static final Map<String, LedDevice> NEARBY = new LinkedHashMap<>();
    private static final Map<BluetoothGatt, Link> LINKS = Collections.synchronizedMap(new WeakHashMap<>());
    private static BluetoothAdapter environment;

    private final String name;
    private final String mac;
    private final int type;
    private final int version;
    private final boolean timerType;
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final List<byte[]> replies = new CopyOnWriteArrayList<>();
    private final Map<Integer, List<byte[]>> writes = Collections.synchronizedMap(new TreeMap<>());
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService radio;
    private ScanResult advertised;
    private ShadowBluetoothLeScanner advertisedOn;

    // State, guarded by this.
    private boolean on;
    private boolean lightOn = true;
    private int mode = MODE_STATIC, speed = 0x10, red = 255, green = 255, blue = 255, warm, cool;
    private byte[] customFrame, timers87, timers117, ringSetting, ports;
    private int firstWire, secondWire, ringId, volume, speakerMode, eventMask;
    private boolean speakerOn, io2Open;
    private final Map<Integer, byte[]> events = new TreeMap<>();
    private final Map<Integer, Integer> fmStations = new LinkedHashMap<>();
    private LocalDateTime clockBase = POWER_UP_TIME;
    private long clockRef = SystemClock.elapsedRealtime();

    public LedDevice(String name, String mac, int type, int version) {
        this.name = name;
        this.mac = mac;
        this.type = type;
        this.version = version;
        boolean led = false;
        for (String p : LED_PREFIXES) led |= name.startsWith(p);
        this.timerType = !led;
    }

    // ---------------------------------------------------------------- static helpers

    /** Creates a device, powers it on nearby and returns it. */
    public static LedDevice powerOnNearby(String name, String mac, int type, int version) {
        LedDevice d = new LedDevice(name, mac, type, version);
        d.powerOn();
        return d;
    }

    public static void powerOnNearby(LedDevice... devices) {
        for (LedDevice d : devices) d.powerOn();
    }

    /** Devices registered in this test's Bluetooth environment (powered on at least once). */
    public static synchronized List<LedDevice> nearby() {
        checkEnvironment();
        return new ArrayList<>(NEARBY.values());
    }

    public static synchronized LedDevice find(String mac) {
        checkEnvironment();
        return NEARBY.get(mac);
    }

    /** Sets the clock of every nearby device. */
    public static void setClocks(LocalDateTime time) {
        for (LedDevice d : nearby()) d.setClock(time);
    }

    /** A new Robolectric environment (new default adapter) forgets the devices of the last one. */
    private static void checkEnvironment() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == environment) return;
        for (LedDevice d : NEARBY.values()) if (d.radio != null) d.radio.shutdownNow();
        NEARBY.clear();
        environment = a;
    }

    static boolean onSetNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean enable) {
        Link l = LINKS.get(gatt);
        if (l == null) return false;
        if (ch != null && ch == l.chars.get(0xFFE4)) l.notifying = enable;
        return true;
    }

    // ---------------------------------------------------------------- power and advertising

    /** Supply on: clock restarts at 2000-01-01 00:00:00, light on, advertising, connectable. */
    public void powerOn() {
        synchronized (LedDevice.class) {
            checkEnvironment();
            NEARBY.put(mac, this);
        }
        synchronized (this) {
            on = true;
            lightOn = true;
            clockBase = POWER_UP_TIME;
            clockRef = SystemClock.elapsedRealtime();
        }
        ShadowBluetoothDevice sd = Shadow.extract(bluetoothDevice());
        sd.setName(name);
        sd.setGattConnectionInterceptor(this::onNewGatt);
        onMain(this::advertise);
    }

    /** Supply off: stops advertising and drops every open connection (link loss). */
    public void powerOff() {
        synchronized (this) {
            on = false;
        }
        onMain(this::stopAdvertising);
        for (Link l : links) l.lost();
    }

    public boolean isPoweredOn() {
        synchronized (this) {
            return on;
        }
    }

    public BluetoothDevice bluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Main thread: registers the scan result; retries while Bluetooth is off (no scanner). */
    private void advertise() {
        if (!isPoweredOn() || advertised != null) return;
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            radio().schedule(() -> onMain(this::advertise), 200, TimeUnit.MILLISECONDS);
            return;
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + n.length];
        adv[0] = 2;
        adv[1] = 0x01; // flags
        adv[2] = 0x06;
        adv[3] = (byte) (n.length + 1);
        adv[4] = 0x09; // complete local name
        System.arraycopy(n, 0, adv, 5, n.length);
        ScanResult r = new ScanResult(bluetoothDevice(), ScanRecord.parseFromBytes(adv), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner ss = Shadow.extract(scanner);
        ss.addScanResult(r); // handed to every later startScan
        advertised = r;
        advertisedOn = ss;
        for (ScanCallback cb : new ArrayList<>(ss.getScanCallbacks())) { // scans already running
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    private void stopAdvertising() {
        if (advertised == null) return;
        try {
            Field f = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            f.setAccessible(true);
            ((java.util.Set<?>) f.get(advertisedOn)).remove(advertised);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        advertised = null;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    private synchronized ScheduledExecutorService radio() {
        if (radio == null || radio.isShutdown()) {
            radio = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LedDevice " + mac);
                t.setDaemon(true);
                return t;
            });
        }
        return radio;
    }

    private void onNewGatt(BluetoothGatt gatt) {
        Link l = new Link(gatt);
        LINKS.put(gatt, l);
        links.add(l);
        // connectGatt starts connecting by itself (the app may also call gatt.connect()).
        radio().schedule(l::autoConnect, 30, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- clock

    public synchronized LocalDateTime getClock() {
        return clockBase.plusNanos((SystemClock.elapsedRealtime() - clockRef) * 1_000_000L);
    }

    /** Sets the device clock; it runs on with Robolectric's SystemClock. */
    public synchronized void setClock(LocalDateTime time) {
        clockBase = time;
        clockRef = SystemClock.elapsedRealtime();
    }

    // ---------------------------------------------------------------- records and state

    public String getName() { return name; }
    public String getMac() { return mac; }
    public int getType() { return type; }
    public int getVersion() { return version; }
    public boolean isTimerType() { return timerType; }
    /** Every frame written to FFE9, reassembled, in order (empty writes included). */
    public List<byte[]> getFrames() { return new ArrayList<>(frames); }
    public List<String> getFramesHex() {
        List<String> l = new ArrayList<>();
        for (byte[] f : frames) l.add(hex(f));
        return l;
    }
    /** Every write to another characteristic (0xFFF1, 0xFFF2, 0xFE01, 0xFE03, 0xFE05, 0xFE06). */
    public List<byte[]> getWrites(int uuid16) {
        List<byte[]> l = writes.get(uuid16);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }
    /** Replies sent as FFE4 notifications (whole replies, before splitting into 20-byte packets). */
    public List<byte[]> getReplies() { return new ArrayList<>(replies); }
    public void clearRecords() { frames.clear(); replies.clear(); writes.clear(); }
    public boolean isConnected() {
        for (Link l : links) if (l.connected && !l.sh.isClosed()) return true;
        return false;
    }
    public synchronized boolean isLightOn() { return lightOn; }
    /** Light on or off as the device's own button would leave it (supply stays on). */
    public synchronized void setLightOn(boolean on) { lightOn = on; }
    public synchronized int getMode() { return mode; }
    public synchronized int getSpeed() { return speed; }
    public synchronized int getRed() { return red; }
    public synchronized int getGreen() { return green; }
    public synchronized int getBlue() { return blue; }
    public synchronized int getWarmWhite() { return warm; }
    public synchronized int getCoolWhite() { return cool; }
    /** Warm and cool white levels as the device's own buttons would leave them. */
    public synchronized void setWhites(int warm, int cool) { this.warm = warm; this.cool = cool; }
    public synchronized byte[] getCustomFrame() { return customFrame; }
    /** Last 87-byte (or, for types 245/247, 117-byte) timer list written, null if none. */
    public synchronized byte[] getTimerList() { return bulb() ? timers117 : timers87; }
    /** The timer list an earlier write left on the device (a whole 0x23 ... 0x32 frame). */
    public synchronized void setTimerList(byte[] frame) {
        if (bulb()) timers117 = frame;
        else timers87 = frame;
    }
    public synchronized int getFirstWire() { return firstWire; }
    public synchronized int getSecondWire() { return secondWire; }
    public synchronized void setWiring(int first, int second) { firstWire = first; secondWire = second; }
    /** Sets the colour the device shows (as a colour frame would). */
    public synchronized void setRgb(int r, int g, int b) { red = r; green = g; blue = b; }
    public synchronized int getRingId() { return ringId; }
    /** Last 16-byte 0x73 ring / call-reminder setting, null if none. */
    public synchronized byte[] getRingSetting() { return ringSetting; }
    public synchronized int getVolume() { return volume; }
    public synchronized boolean isSpeakerOn() { return speakerOn; }
    public synchronized int getSpeakerMode() { return speakerMode; }
    public synchronized boolean isIo2Open() { return io2Open; }
    /** Speaker on/off and mode (state reply [12], [13]), as a sound frame would leave them. */
    public synchronized void setSpeaker(boolean on, int mode) { speakerOn = on; speakerMode = mode; }
    /** An FM station in reach: frequency in kHz, signal 0..255 (reported as signal/100). */
    public synchronized void addFmStation(int kHz, int signal) { fmStations.put(kHz, signal); }
    /** FE03 timer events by slot (first byte). */
    public synchronized Map<Integer, byte[]> getTimerEvents() { return new TreeMap<>(events); }
    public synchronized int getEventMask() { return eventMask; }
    public synchronized byte[] getPorts() { return ports; }

    private boolean bulb() {
        return type == 245 || type == 247;
    }

    // ---------------------------------------------------------------- protocol

    /** Device thread: bytes written to a characteristic of link l. */
    private void received(Link l, int uuid, byte[] b) {
        if (uuid == 0xFFE9) {
            l.assemble(b);
            return;
        }
        writes.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>()).add(b);
        synchronized (this) {
            if (uuid == 0xFFF1) io2Open = b.length > 0 && b[0] == 0x04;
            else if (uuid == 0xFFF2 && b.length > 0) lightOn = b[0] != 0;
            else if (uuid == 0xFE01 && b.length >= 7) setClockIfValid(u(b[6]) << 8 | u(b[5]), b[4], b[3], b[2], b[1], b[0]);
            else if (uuid == 0xFE03 && b.length > 0) events.put(u(b[0]), b);
            else if (uuid == 0xFE05 && b.length >= 2) eventMask = u(b[1]);
            else if (uuid == 0xFE06) ports = b;
        }
    }

    /** Value a read of uuid returns now. */
    private synchronized byte[] readValue(int uuid) {
        if (uuid == 0xFFF3) return new byte[]{(byte) (lightOn ? 0x3F : 0x00)};
        if (uuid == 0xFE01) {
            LocalDateTime t = getClock();
            return new byte[]{(byte) t.getSecond(), (byte) t.getMinute(), (byte) t.getHour(),
                    (byte) t.getDayOfMonth(), (byte) t.getMonthValue(), (byte) t.getYear(), (byte) (t.getYear() >> 8)};
        }
        return new byte[0];
    }

    private void setClockIfValid(int year, int month, int day, int hour, int minute, int second) {
        try {
            setClock(LocalDateTime.of(year, month, day, hour, minute, second));
        } catch (DateTimeException ignored) {
            // not a date: the device keeps its clock
        }
    }

    /** One whole FFE9 frame; returns the reply, or null. */
    private synchronized byte[] handle(byte[] f) {
        int n = f.length;
        if (n == 0) return null;
        int h = u(f[0]), t = u(f[n - 1]);
        if (is(f, 0xEF, 0x01, 0x77)) return stateReply();
        if (is(f, 0x12, 0x1A, 0x1B, 0x21)) return clockReply();
        if (is(f, 0x24, 0x2A, 0x2B, 0x42)) return timersReply();
        if (is(f, 0xE2, 0x01, 0x77)) return new byte[]{0x22, (byte) secondWire, (byte) firstWire, 0x11};
        if (h == 0x85 && n == 6 && t == 0x58) return new byte[]{(byte) 0x85, (byte) (lightOn ? 1 : 0), 0x58};
        if (h == 0xCC && n == 3 && t == 0x33) lightOn = f[1] == 0x23;
        else if (h == 0x10 && n == 11 && f[1] == 0x14) setClockIfValid(2000 + u(f[2]), f[3], f[4], f[5], f[6], f[7]);
        else if (h == 0x23 && n >= 87 && f[n - 2] == 0 && f[n - 1] == 0x32) {
            if (n == 117) timers117 = f;
            else timers87 = f;
        } else if (h == 0x22 && n == 4 && t == 0x11) {
            secondWire = u(f[1]);
            firstWire = u(f[2]);
        } else if (h == 0x56 && t == 0xAA) {
            if (n == 3) cool = u(f[1]);
            else if (n == 4 || (n == 7 && f[5] == 0)) {
                warm = u(f[1]);
                cool = u(f[2]);
            } else if (n == 6) rgb(f);
            else if (n == 7) channels(f, f[5]);
            mode = MODE_STATIC;
        } else if (h == 0x57 && n == 8 && t == 0x75) {
            channels(f, f[6]);
            if (f[6] == 0x0F) cool = u(f[5]);
            mode = MODE_STATIC;
        } else if (h == 0x78 && t == 0xEE && (n == 6 || n == 7)) {
            if (n == 6) rgb(f);
            else channels(f, f[5]);
        } else if (h == 0x79 && n == 8 && t == 0x97) rgb(f);
        else if (h == 0x31 && n == 8 && sum(f, 7) == f[7]) {
            channels(f, 0x5A);
            mode = MODE_STATIC;
        } else if (h == 0x88 && n == 8 && t == 0x55) {
            channels(f, 0x5A);
            cool = u(f[5]);
            mode = MODE_STATIC;
        } else if (h == 0xBB && n == 4 && t == 0x44) {
            mode = u(f[1]);
            speed = u(f[2]);
        } else if (h == 0x99 && n == 53 && u(f[51]) == 0xFF && f[52] == 0x66) {
            customFrame = f;
            speed = u(f[49]);
            mode = u(f[50]);
        } else if (h == 0x25 && n == 6 && t == 0x52) ringId = u(f[1]) << 24 | u(f[2]) << 16 | u(f[3]) << 8 | u(f[4]);
        else if (h == 0x73 && n == 16 && t == 0x37) ringSetting = f;
        else if (h == 0x72 && n == 3 && t == 0x27) speakerOn = f[1] == 1;
        else if (h == 0x75 && n == 3 && t == 0x57) {
            speakerOn = true;
            speakerMode = u(f[1]); // 3 = ring
        } else if (h == 0x89 && n == 3 && t == 0x98) {
            speakerOn = true;
            speakerMode = 2; // FM, the app's own number for this frame (TabSoundBulbActivity)
        } else if (h == 0x76 && n == 3 && t == 0x67) volume = u(f[1]);
        return null;
    }

    private void rgb(byte[] f) {
        red = u(f[1]);
        green = u(f[2]);
        blue = u(f[3]);
    }

    /** f[1..3] colour, f[4] warm white; which == F0 colour only, 0F white only, else both. */
    private void channels(byte[] f, int which) {
        if ((byte) which != 0x0F) rgb(f);
        if ((byte) which != (byte) 0xF0) warm = u(f[4]);
    }

    private byte[] stateReply() {
        byte[] r = new byte[bulb() ? 15 : 12];
        r[0] = 0x66;
        r[1] = (byte) type;
        r[2] = (byte) (lightOn ? 0x23 : 0x24);
        r[3] = (byte) mode;
        r[4] = 0x21;
        r[5] = (byte) speed;
        r[6] = (byte) red;
        r[7] = (byte) green;
        r[8] = (byte) blue;
        r[9] = (byte) warm;
        r[10] = (byte) version;
        if (type == 34 || type == 50 || type == 66) { // CCT bulbs: warm and cool where the colour goes
            r[6] = (byte) warm;
            r[7] = (byte) cool;
            r[8] = 0;
        }
        if (bulb()) {
            r[11] = (byte) cool;
            r[12] = (byte) (speakerOn ? 1 : 0);
            r[13] = (byte) speakerMode;
        }
        r[r.length - 1] = (byte) 0x99;
        return r;
    }

    /** FM scan: per station in reach its signal (83 s 38) and frequency (86 f3..f0 68), then 82 count 28. */
    private synchronized List<byte[]> fmScan() {
        List<byte[]> r = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : fmStations.entrySet()) {
            int f = e.getKey();
            r.add(new byte[]{(byte) 0x83, (byte) (int) e.getValue(), 0x38});
            r.add(new byte[]{(byte) 0x86, (byte) (f >> 24), (byte) (f >> 16), (byte) (f >> 8), (byte) f, 0x68});
        }
        r.add(new byte[]{(byte) 0x82, (byte) fmStations.size(), 0x28});
        return r;
    }

    private byte[] clockReply() {
        LocalDateTime c = getClock();
        return new byte[]{0x13, 0x14, (byte) (c.getYear() - 2000), (byte) c.getMonthValue(), (byte) c.getDayOfMonth(),
                (byte) c.getHour(), (byte) c.getMinute(), (byte) c.getSecond(), (byte) c.getDayOfWeek().getValue(), 0x00, 0x31};
    }

    /** 0x25, the six slots as last written (empty slots before any write), 0x00, 0x52. */
    private byte[] timersReply() {
        int len = bulb() ? 117 : 87;
        byte[] r = new byte[len];
        byte[] stored = bulb() ? timers117 : timers87;
        if (stored != null) System.arraycopy(stored, 1, r, 1, len - 3);
        else if (!bulb()) for (int i = 1; i < 85; i += 14) r[i] = 0x0F; // inactive slot, as the app writes it
        r[0] = 0x25;
        r[len - 2] = 0x00;
        r[len - 1] = 0x52;
        return r;
    }

    private static boolean is(byte[] f, int... b) {
        if (f.length != b.length) return false;
        for (int i = 0; i < b.length; i++) if (u(f[i]) != b[i]) return false;
        return true;
    }

    private static byte sum(byte[] f, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += u(f[i]);
        return (byte) s;
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    // ---------------------------------------------------------------- one GATT connection

    /**
     * One app-side BluetoothGatt. Sits between the shadow and the app's callback: sees every write,
     * read and descriptor write the app makes, and passes each event on asynchronously.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt sh;
        final BluetoothGattCallback app;
        final Map<Integer, BluetoothGattCharacteristic> chars = new HashMap<>();
        final boolean tracked;
        volatile boolean connected;
        volatile boolean notifying;
        ByteArrayOutputStream pending; // device thread only
        int pendingLength;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.sh = Shadow.extract(gatt);
            this.app = sh.getGattCallback();
            this.tracked = sh instanceof LedGattShadow;
            int w = BluetoothGattCharacteristic.PROPERTY_WRITE, r = BluetoothGattCharacteristic.PROPERTY_READ;
            add(0xFFE0, 0xFFE4, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            add(0xFFE5, 0xFFE9, w | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            if (timerType) {
                add(0xFFF0, 0xFFF1, w, 0xFFF2, w, 0xFFF3, r);
                add(0xFE00, 0xFE01, r | w, 0xFE03, w, 0xFE05, w, 0xFE06, w);
            }
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            chars.get(0xFFE4).addDescriptor(cccd);
            sh.allowCharacteristicNotification(chars.get(0xFFE4));
            sh.setGattCallback(this);
        }

        /** Service s with (characteristic, properties) pairs. */
        private void add(int s, int... cp) {
            BluetoothGattService service = new BluetoothGattService(uuid(s), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < cp.length; i += 2) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(cp[i]), cp[i + 1],
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.setValue(readValue(cp[i])); // the shadow skips reads of a null value
                service.addCharacteristic(c);
                chars.put(cp[i], c);
            }
            sh.addDiscoverableService(service);
        }

        /** Runs r on the device thread unless the app has closed this gatt by then. */
        void post(Runnable r) {
            radio().execute(() -> {
                if (sh.isClosed()) return;
                try {
                    r.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        }

        void autoConnect() {
            if (isPoweredOn() && !connected && !sh.isClosed()) sh.notifyConnection(mac);
        }

        void lost() {
            if (!connected) return;
            connected = false;
            post(() -> app.onConnectionStateChange(gatt, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED));
        }

        /** 20-byte packets to FFE9 back into frames: 0x23 timer lists and 0x99 colour frames span packets. */
        void assemble(byte[] b) {
            if (pending != null) {
                pending.write(b, 0, b.length);
                if (pending.size() < pendingLength) return;
                b = Arrays.copyOf(pending.toByteArray(), pendingLength);
                pending = null;
            } else {
                int h = b.length == 0 ? 0 : u(b[0]);
                int len = h == 0x23 ? (bulb() ? 117 : 87) : h == 0x99 ? 53 : 0;
                if (len > b.length) {
                    pending = new ByteArrayOutputStream();
                    pending.write(b, 0, b.length);
                    pendingLength = len;
                    return;
                }
            }
            frames.add(b);
            if (is(b, 0x83, 0x01, 0x38)) for (byte[] r : fmScan()) notifyApp(r);
            byte[] reply = handle(b);
            if (reply != null) notifyApp(reply);
        }

        /** Sends reply as FFE4 notifications of at most 20 bytes, if the app enabled them. */
        void notifyApp(byte[] reply) {
            if (!connected || (tracked && !notifying)) return;
            replies.add(reply);
            BluetoothGattCharacteristic ch = chars.get(0xFFE4);
            for (int i = 0; i < reply.length; i += 20) {
                byte[] part = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                post(() -> {
                    if (!connected) return;
                    ch.setValue(part);
                    app.onCharacteristicChanged(gatt, ch, part);
                });
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!isPoweredOn() || connected) return;
                connected = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected) return;
                connected = false;
            }
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            int id = shortId(c.getUuid());
            post(() -> {
                if (connected) received(this, id, value);
                app.onCharacteristicWrite(g, c, connected ? status : BluetoothGatt.GATT_FAILURE);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            int id = shortId(c.getUuid());
            post(() -> {
                byte[] value = readValue(id);
                c.setValue(value);
                app.onCharacteristicRead(g, c, value, status);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) {
            post(() -> app.onDescriptorRead(g, d, status, v));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(() -> app.onMtuChanged(g, mtu, status));
        }
    }

    private static int shortId(UUID u) {
        return (int) (u.getMostSignificantBits() >>> 32) & 0xFFFF;
    }
}
