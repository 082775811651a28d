// Stand-in for a BLE door lock, which cannot be had here. Through Robolectric's Bluetooth shadows it
// advertises under a name the app scans for, offers the characteristic 0000ffe1-…, takes what the
// app writes and answers with notifications in 20-byte chunks. It keeps its own state (mode,
// serial, model, version, activation, the phone keys it handed out, cards, phones, fingerprints,
// logs, switches, key limit) and computes every answer from the frames it is sent.
package cn.edu.galtanex.peric_lock.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cn.edu.galtanex.peric_lock.util.CipherUtil;

public class LockStandIn {
    public enum Mode { SETUP, MANAGE, NORMAL }

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final Map<String, String> PREFIX = Map.of("H200", "SEL1", "H200s", "SEL2", "H300", "SES",
            "H400", "SEZ1", "H200Z", "SEZ2", "H300Z", "SEZ3");
    private static final int[] FINGERPRINT_PACKS = {0x41, 0x42, 0x57, 0x58, 0x51, 0x52, 0x61, 0x62};
    private static final int[] CARD_PACKS = {0x41, 0x42, 0x43, 0x44, 0x51, 0x52, 0x61, 0x62};
    private static final int USERS_PER_PACK = 4;
    private static final int LOGS_PER_PACK = 4;

    /** One key the lock knows: a card, a fingerprint or a phone (whose id is its session key). */
    public static class User {
        public final byte[] name = new byte[14];
        public final byte[] id;
        public final byte[] password = new byte[5];
        public final byte[] authorization = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        byte[] k1;
        byte[] k2;
        int number;

        User(String name, byte[] id) {
            byte[] text = name.getBytes(Charset.forName("GB2312"));
            System.arraycopy(text, 0, this.name, 0, Math.min(14, text.length));
            this.id = id;
        }

        public String name() {
            int end = 0;
            while (end < 14 && name[end] != 0) {
                end++;
            }
            return new String(name, 0, end, Charset.forName("GB2312"));
        }
    }

    public final String type;
    public final String address;
    public final byte[] serial;
    public final byte[] verifyCode;
    public Mode mode = Mode.SETUP;
    public boolean activated;
    public int keyLimit = 4;
    /** bit 0 remote open, bit 1 voice. */
    public int switches = 0x03;
    /** The two-digit code the lock's display shows while a phone registers. */
    public String shownCode;
    public final Map<Integer, List<User>> packs = new LinkedHashMap<>();
    public final List<byte[]> logs = new ArrayList<>();
    public final Set<String> deletedPhones = new HashSet<>();
    public final List<String> received = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final byte protocolVersion;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int sequence;
    private byte controller = 0x15;
    private byte[] challenge;
    private final List<byte[]> transfer = new ArrayList<>();
    private byte[] awaitingAck;
    private boolean advertising;

    public LockStandIn(String type, String address, String serial) {
        this.type = type;
        this.address = address;
        this.serial = Arrays.copyOf(serial.getBytes(), 12);
        this.verifyCode = String.format("%06d", random.nextInt(1000000)).getBytes();
        this.protocolVersion = (byte) ("H200".equals(type) ? 0x20 : 0x21);
        this.activated = "H200".equals(type);
        for (int pack : packList()) {
            if (pack < 0x61) {
                packs.put(pack, new ArrayList<>());
            }
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** The code a lock service hands out for this lock: shared with the server stand-in. */
    public static String activationCode(String serial, String verifyCode) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((serial.trim() + ":" + verifyCode).getBytes());
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                code.append(String.format("%02X", digest[i]));
            }
            return code.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String serialText() {
        return new String(serial).trim();
    }

    public String name() {
        return (mode == Mode.NORMAL ? "LO" : PREFIX.get(type)) + "-" + serialText();
    }

    /** Adds a card (0x41…) or fingerprint (0x57, 0x58) key with a random id, as a user does at the lock. */
    public User addUser(int pack, String name) {
        byte[] id = new byte[8];
        random.nextBytes(id);
        User user = new User(name, id);
        packs.get(pack).add(user);
        return user;
    }

    /** Starts advertising every half second while no phone is connected. */
    public void powerOn() {
        advertising = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising) {
                    return;
                }
                if (gatt == null) {
                    shadowOf(device).setName(name());
                    for (BluetoothAdapter.LeScanCallback scan
                            : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                        scan.onLeScan(device, -50, new byte[0]);
                    }
                }
                handler.postDelayed(this, 500);
            }
        });
    }

    public void powerOff() {
        advertising = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
            gatt = null;
        }
    }

    /** The user presses the lock's confirm (true) or cancel (false) key after comparing the code. */
    public void confirmCode(boolean same) {
        send(0x53, same ? 0x23 : 0x24, new byte[]{(byte) shownCode.charAt(0), (byte) shownCode.charAt(1)});
        shownCode = null;
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(characteristic);
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == 0 && g == gatt) {
                    gatt = null;
                }
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                receive(chunk);
            }
        });
        handler.postDelayed(() -> shadowOf(newGatt).notifyConnection(address), 20);
    }

    private void receive(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] data = incoming.toByteArray();
        int length = data[0] == 0x4B ? 5 : data.length >= 4 ? ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : Integer.MAX_VALUE;
        if (data.length < length) {
            return;
        }
        incoming = new ByteArrayOutputStream();
        final byte[] frame = Arrays.copyOf(data, length);
        handler.postDelayed(() -> handle(frame), 10);
    }

    private void handle(byte[] f) {
        received.add(hex(f));
        if (f[0] == 0x4B) {
            if (awaitingAck != null && f[3] == awaitingAck[5] && f[4] == awaitingAck[6]) {
                awaitingAck = null;
                sendNextPack();
            }
            return;
        }
        if (f[0] != 0x3A || f[f.length - 1] != 0x0D || f[f.length - 2] != check(f)) {
            return;
        }
        controller = (byte) (((f[1] & 0x0F) << 4) | ((f[1] >> 4) & 0x0F));
        notify(new byte[]{0x4B, 0x05, 0x30, f[5], f[6]});
        int op = f[6];
        int param = f[7] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 8, f.length - 2);
        if (op == 0x53) {
            handleSetup(param, data);
        } else if (op == 0x54) {
            handleActivation(param, data);
        } else if (op == 'R' && mode == Mode.NORMAL) {
            handleOpen(param, data);
        }
    }

    private void handleSetup(int param, byte[] data) {
        if (param == 0x00) {
            byte[] key = data.length >= 8 ? Arrays.copyOf(data, 8) : null;
            if (mode == Mode.SETUP) {
                send(0x53, 0x01, status());
            } else if (mode == Mode.MANAGE && ("H200".equals(type) || phone(key) != null)) {
                send(0x53, 0x02, status());
            } else {
                send(0x53, 0x03, new byte[0]);
            }
        } else if (param == 0x20 && mode == Mode.SETUP) {
            byte[] key = Arrays.copyOf(data, 8);
            if (deletedPhones.remove(hex(key))) {
                send(0x53, 0x21, new byte[0]);
            } else {
                shownCode = String.format("%02d", random.nextInt(100));
                send(0x53, 0x22, new byte[]{(byte) shownCode.charAt(0), (byte) shownCode.charAt(1)});
            }
        } else if (param == 0x30 && mode == Mode.SETUP) {
            registerPhone(Arrays.copyOf(data, 8), Arrays.copyOfRange(data, 8, 11));
        } else if (param == 0x40 && mode == Mode.MANAGE) {
            transfer.clear();
            for (int pack : packList()) {
                transfer.add(frame(0x53, pack, pack >= 0x61 ? logPack(pack) : userPack(pack)));
            }
            sendNextPack();
        } else if (param >= 0x71 && param <= 0x76 && mode == Mode.MANAGE) {
            editKey(param, data);
        } else if (param == 0x77 && mode == Mode.MANAGE) {
            switches = data[0];
        }
    }

    private void registerPhone(byte[] key, byte[] password) {
        User old = phone(key);
        List<User> phones = phones();
        if (old == null && phones.size() >= keyLimit) {
            send(0x53, 0x32, new byte[0]);
            return;
        }
        User user = old != null ? old : new User("手机" + (phones.size() + 1), key);
        user.k1 = new byte[16];
        user.k2 = new byte[16];
        random.nextBytes(user.k1);
        random.nextBytes(user.k2);
        user.number = phones.indexOf(old) >= 0 ? phones.indexOf(old) + 1 : phones.size() + 1;
        System.arraycopy(password, 0, user.password, 0, 3);
        if (old == null) {
            packs.get(packs.get(0x51).size() < USERS_PER_PACK ? 0x51 : 0x52).add(user);
            log(0x24, key);
        }
        byte[] reply = new byte["H200".equals(type) ? 32 : 33];
        System.arraycopy(user.k1, 0, reply, 0, 16);
        System.arraycopy(user.k2, 0, reply, 16, 16);
        if (reply.length == 33) {
            reply[32] = (byte) user.number;
        }
        send(0x53, 0x31, reply);
    }

    private void editKey(int param, byte[] data) {
        int pack = data[0] & 0xFF;
        byte[] id = Arrays.copyOfRange(data, 15, 23);
        List<User> users = packs.get(pack);
        User user = null;
        for (User candidate : users == null ? new ArrayList<User>() : users) {
            if (Arrays.equals(candidate.id, id)) {
                user = candidate;
            }
        }
        int kind = pack >= 0x57 ? 2 : pack >= 0x51 ? 1 : 0;
        boolean delete = param == 0x72 || param == 0x74 || param == 0x76;
        // Cards take 0x71/0x72, phones 0x73/0x74 and fingerprints 0x75/0x76 (modify/delete).
        if (user == null || param != 0x71 + kind * 2 + (delete ? 1 : 0)) {
            send(0x53, 0x10, new byte[0]);
            return;
        }
        if (delete) {
            users.remove(user);
            if (kind == 1) {
                deletedPhones.add(hex(user.id));
            }
        } else {
            System.arraycopy(data, 1, user.name, 0, 14);
            System.arraycopy(data, 28, user.authorization, 0, 5);
        }
        log(0x20 + kind * 3 + (delete ? 0 : 2), user.id);
        send(0x53, 0x11, new byte[0]);
    }

    private void handleActivation(int param, byte[] data) {
        if (param == 0x01) {
            send(0x54, activated ? 0x11 : 0x13, new byte[0]);
        } else if (param == 0x00) {
            activated = new String(data).equals(activationCode(serialText(), new String(verifyCode)));
            send(0x54, activated ? 0x11 : 0x12, new byte[0]);
        }
    }

    private void handleOpen(int param, byte[] data) {
        if (param == 0x00) {
            challenge = new byte[8];
            random.nextBytes(challenge);
            send('R', 0x01, Arrays.copyOf(challenge, 24));
        } else if (param == 0x03 && challenge != null) {
            byte[] plain9 = new byte[9];
            System.arraycopy(challenge, 0, plain9, 1, 8);
            for (User phone : phones()) {
                byte[] block = Arrays.copyOfRange(CipherUtil.encrypt(data, phone.k2), 1, 25);
                byte[] answer = Arrays.copyOf(CipherUtil.encryptChallenge(plain9, phone.k1), 8);
                if (Arrays.equals(Arrays.copyOf(block, 8), answer) && Arrays.equals(Arrays.copyOfRange(block, 8, 16), phone.id)) {
                    boolean open = Arrays.equals(Arrays.copyOfRange(block, 16, 19), Arrays.copyOf(phone.password, 3));
                    log(open ? 0x13 : 0x12, phone.id);
                    challenge = null;
                    send('R', open ? 0x11 : 0x10, new byte[0]);
                    return;
                }
            }
            send('R', 0x10, new byte[0]);
        }
    }

    private List<User> phones() {
        List<User> phones = new ArrayList<>(packs.get(0x51));
        phones.addAll(packs.get(0x52));
        return phones;
    }

    private User phone(byte[] key) {
        for (User user : phones()) {
            if (key != null && Arrays.equals(user.id, key) && user.k1 != null) {
                return user;
            }
        }
        return null;
    }

    private int[] packList() {
        return type.endsWith("Z") || "H400".equals(type) ? FINGERPRINT_PACKS : CARD_PACKS;
    }

    private byte[] status() {
        byte[] data = new byte[56];
        data[0] = 0x02;
        data[1] = 0x01;
        byte[] model = String.format("%-6s", "H-" + type.substring(1)).getBytes();
        System.arraycopy(model, 0, data, 2, 6);
        System.arraycopy(serial, 0, data, 8, 12);
        data[23] = (byte) switches;
        byte[] start = {0x26, 0x01, 0x02, 0x08, 0x30, 0x00};
        System.arraycopy(start, 0, data, 24, 6);
        data[30] = (byte) (activated ? 1 : 0);
        System.arraycopy(verifyCode, 0, data, 31, 6);
        return data;
    }

    private byte[] userPack(int pack) {
        List<User> users = packs.get(pack);
        byte[] data = new byte[users.size() * 32];
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            System.arraycopy(user.name, 0, data, i * 32, 14);
            System.arraycopy(user.id, 0, data, i * 32 + 14, 8);
            System.arraycopy(user.password, 0, data, i * 32 + 22, 5);
            System.arraycopy(user.authorization, 0, data, i * 32 + 27, 5);
        }
        return data;
    }

    private byte[] logPack(int pack) {
        int from = pack == 0x61 ? 0 : Math.min(LOGS_PER_PACK, logs.size());
        int to = pack == 0x61 ? Math.min(LOGS_PER_PACK, logs.size()) : logs.size();
        byte[] data = new byte[1 + (to - from) * 16];
        data[0] = (byte) (to - from);
        for (int i = from; i < to; i++) {
            System.arraycopy(logs.get(i), 0, data, 1 + (i - from) * 16, 16);
        }
        return data;
    }

    private void log(int event, byte[] id) {
        Calendar now = Calendar.getInstance();
        byte[] record = new byte[16];
        record[0] = (byte) event;
        int[] fields = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)};
        for (int i = 0; i < 5; i++) {
            record[2 + i] = (byte) ((fields[i] / 10) << 4 | fields[i] % 10);
        }
        System.arraycopy(id, 0, record, 7, 8);
        logs.add(0, record);
    }

    private void sendNextPack() {
        if (!transfer.isEmpty()) {
            awaitingAck = transfer.remove(0);
            notify(awaitingAck);
        }
    }

    private void send(int op, int param, byte[] data) {
        notify(frame(op, param, data));
    }

    private byte[] frame(int op, int param, byte[] data) {
        byte[] f = new byte[data.length + 10];
        f[0] = 0x3A;
        f[1] = controller;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = protocolVersion;
        f[5] = (byte) (++sequence % 255);
        f[6] = (byte) op;
        f[7] = (byte) param;
        System.arraycopy(data, 0, f, 8, data.length);
        f[f.length - 2] = check(f);
        f[f.length - 1] = 0x0D;
        return f;
    }

    private static byte check(byte[] f) {
        int xor = 0xFF;
        for (int i = 4; i < f.length - 2; i++) {
            xor ^= f[i];
        }
        return (byte) xor;
    }

    /** Sends a frame to the app as notifications of at most 20 bytes each. */
    private void notify(final byte[] frame) {
        handler.postDelayed(() -> {
            for (int i = 0; i < frame.length && gatt != null; i += 20) {
                characteristic.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }, 30);
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
