/*
 * Stand-in for a BLE door lock (a device is not rebuilt). It sits on the far side of
 * Robolectric's Bluetooth shadows, so the plugin's BLE code runs unchanged against it: it
 * advertises its name and firmware to every running scan, accepts GATT connections, offers one
 * write+notify characteristic and answers each write with notifications computed from its state.
 * Set up from JSON: name (lock id in hex), address, firmware "a.b.c", key (32 hex digits),
 * battery1, battery2, health1, health2, secondary [{id, open, battery}], closesAfter seconds
 * (default 5), reachable (default true).
 */
package com.pribetec.konnect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pribetec.konnect.lock.locks.Consts;
import com.pribetec.konnect.utils.LockUtils;
import com.pribetec.konnect.utils.Semver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInLock {
    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ADVERTISING_INTERVAL = 500;
    private static final int REPLY_DELAY = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String address;
    private final String name;
    private final byte[] firmware;
    private final boolean pi;
    private final boolean peacock;
    private final JSONObject config;
    private final boolean reachable;
    private final List<int[]> logs = new ArrayList<>();
    private byte[] key;
    private boolean advertising = true;
    private boolean doorOpen;
    private int clock = (int) (System.currentTimeMillis() / 1000L);

    // The link: the current GATT client and what it has done on it.
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    private boolean notifying;
    private byte[] randomNumber;
    private Integer signedInUser;

    public StandInLock(JSONObject config) throws Exception {
        this.config = config;
        name = config.getString("name");
        address = config.getString("address");
        key = LockUtils.toByteArray(config.getString("key"));
        reachable = config.optBoolean("reachable", true);
        Semver semver = new Semver(config.getString("firmware"));
        firmware = new byte[] {semver.major.byteValue(), semver.minor.byteValue(), semver.patch.byteValue()};
        pi = semver.eq(new Semver(0, 0, 0));
        peacock = !pi && semver.lt(new Semver(0, 14, 5));

        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                    dropLink();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        handler.post(this::advertise);
    }

    /** Reports itself to every running scan, again each interval, as a real advertiser repeats. */
    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (advertising && scanner != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(nameBytes.length + 1);
            record.write(0x09);
            record.write(nameBytes, 0, nameBytes.length);
            record.write(firmware.length + 1);
            record.write(0xFF);
            record.write(firmware, 0, firmware.length);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                    SystemClock.elapsedRealtimeNanos());
            // The stub passes the record to every registered scan callback as
            // CALLBACK_TYPE_ALL_MATCHES and ignores the filters and settings each scan was started
            // with, unlike Android, which delivers only results that match a scan's filters.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    /** The app called connectGatt: offer the service and answer the connection a moment later. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        if (!reachable || adapter.getState() != BluetoothAdapter.STATE_ON) {
            handler.postDelayed(() -> callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 100);
            return;
        }

        BluetoothGattService service = new BluetoothGattService(
                pi ? Consts.PiServiceUuid : Consts.DefaultServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic newCharacteristic = new BluetoothGattCharacteristic(
                pi ? Consts.PiCharacteristicWriteUuid : Consts.DefaultCharacteristicWriteUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        newCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(newCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(newCharacteristic);
        shadowGatt.setGattCallback(new LinkCallback(newGatt, newCharacteristic, callback));
        handler.postDelayed(() -> shadowGatt.notifyConnection(address), 100);
    }

    /** Bluetooth off, or a Peacock that opened, drops the link. */
    private void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Sees the app's side of the link; passes each event on to the app's callback later, as a radio would. */
    private class LinkCallback extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final BluetoothGattCharacteristic linkCharacteristic;
        private final BluetoothGattCallback callback;

        LinkCallback(BluetoothGatt linkGatt, BluetoothGattCharacteristic linkCharacteristic, BluetoothGattCallback callback) {
            this.linkGatt = linkGatt;
            this.linkCharacteristic = linkCharacteristic;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = linkGatt;
                characteristic = linkCharacteristic;
                appCallback = callback;
                notifying = false;
                randomNumber = null;
                signedInUser = null;
            } else if (gatt == linkGatt) {
                gatt = null;
                appCallback = null;
            }
            handler.postDelayed(() -> callback.onConnectionStateChange(g, status, newState), REPLY_DELAY);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.postDelayed(() -> callback.onServicesDiscovered(g, status), REPLY_DELAY);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            callback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            byte[] request = written.getValue().clone();
            callback.onCharacteristicWrite(g, written, status);
            if (gatt == linkGatt) {
                for (byte[] reply : answer(request)) {
                    notifyApp(reply);
                }
            }
        }
    }

    /** Each reply is a notification on the characteristic, in order. */
    private void notifyApp(byte[] reply) {
        final BluetoothGatt replyGatt = gatt;
        final BluetoothGattCallback callback = appCallback;
        handler.postDelayed(() -> {
            if (notifying && gatt == replyGatt) {
                characteristic.setValue(reply);
                callback.onCharacteristicChanged(replyGatt, characteristic, reply);
            }
        }, REPLY_DELAY);
    }

    /** The lock's protocol: the replies for one write. */
    private List<byte[]> answer(byte[] request) {
        List<byte[]> out = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(request);
        if (randomNumber != null) {
            out.add(signIn(request));
            return out;
        }
        int command = request[0] & 0xFF;
        if (command == Consts.LOCK_COMMAND_GETRANDOMNUMBER) {
            randomNumber = new byte[10];
            new SecureRandom().nextBytes(randomNumber);
            out.add(LockUtils.concatByteArrays(new byte[] {(byte) Consts.LOCK_RESULT_GETRANDOMNUMBER, 0}, randomNumber));
        } else if (command == Consts.LOCK_COMMAND_CHANGEKEY) {
            out.add(reply(request.length == 17 && changeKey(Arrays.copyOfRange(request, 1, 17))
                    ? Consts.LOCK_RESULT_CHANGEKEY : Consts.LOCK_RESULT_CHANGEKEY_FAILED));
        } else if (command == Consts.LOCK_COMMAND_SET_TIME && request.length >= 5) {
            clock = in.getInt(1);
            out.add(reply(Consts.LOCK_RESULT_SET_TIME));
        } else if (command == Consts.LOCK_COMMAND_OPEN) {
            out.add(signedInUser == null ? reply(Consts.LOCK_RESULT_SIGNIN_FAIL) : unlock());
        } else if (command == Consts.LOCK_COMMAND_GETSECONDARY_LOCKSTATUS) {
            JSONArray secondary = config.optJSONArray("secondary");
            int count = secondary == null ? 0 : secondary.length();
            ByteBuffer reply = ByteBuffer.allocate(2 + count * 6).put((byte) Consts.LOCK_RESULT_GETSECONDARY_LOCKSTATUS).put((byte) count);
            for (int i = 0; i < count; i++) {
                JSONObject lock = secondary.optJSONObject(i);
                reply.putInt(lock.optInt("id")).put((byte) (lock.optBoolean("open") ? 1 : 0)).put((byte) lock.optInt("battery"));
            }
            out.add(reply.array());
        } else if ((command == Consts.LOCK_COMMAND_GET_LOGS_TIMED || command == Consts.LOCK_COMMAND_GET_LOGS) && request.length >= 7) {
            int start = in.getInt(1);
            int count = (request[5] & 0xFF) | ((request[6] & 0xFF) << 8);
            for (int[] log : logs) {
                if (log[1] > start && count-- > 0) {
                    ByteBuffer entry = ByteBuffer.allocate(command == Consts.LOCK_COMMAND_GET_LOGS ? 10 : 14);
                    entry.put((byte) command).put((byte) log[0]).putInt(log[1]).putInt(log[2]);
                    if (command == Consts.LOCK_COMMAND_GET_LOGS_TIMED) {
                        entry.putInt(log[3]);
                    }
                    out.add(entry.array());
                }
            }
            out.add(reply(Consts.LOCK_RESULT_GET_LOGS_COMPLETE));
        } else if (command == Consts.LOCK_COMMAND_GETSTATUS) {
            out.add(reply(doorOpen ? Consts.LOCK_RESULT_STATUS_OPEN : Consts.LOCK_RESULT_LOCKED));
        }
        return out;
    }

    /** A reply that is only its result code. */
    private static byte[] reply(int resultCode) {
        return new byte[] {(byte) resultCode};
    }

    /** User id (4 bytes) then the first 16 bytes of HMAC-SHA256 of the random number under the key. */
    private byte[] signIn(byte[] request) {
        byte[] expected = Arrays.copyOf(LockUtils.createHmac(randomNumber, key), 16);
        randomNumber = null;
        if (request.length == 20 && Arrays.equals(expected, Arrays.copyOfRange(request, 4, 20))) {
            signedInUser = ByteBuffer.wrap(request).getInt(0);
            return reply(Consts.LOCK_RESULT_SIGNIN_OK);
        }
        return reply(Consts.LOCK_RESULT_SIGNIN_FAIL);
    }

    /** The payload is the new key encrypted under the current key. */
    private boolean changeKey(byte[] payload) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            key = cipher.doFinal(payload);
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    /** Unlocks, logs it, and closes again closesAfter seconds later. */
    private byte[] unlock() {
        int logId = logs.size() + 1;
        logs.add(new int[] {1, logId, signedInUser, clock});
        doorOpen = true;
        if (peacock) {
            advertising = false;
            handler.postDelayed(this::dropLink, 200);
        }
        handler.postDelayed(() -> {
            doorOpen = false;
            advertising = true;
        }, (long) (config.optDouble("closesAfter", 5) * 1000));
        return ByteBuffer.allocate(9).put((byte) Consts.LOCK_RESULT_UNLOCKED)
                .put((byte) config.optInt("battery1")).put((byte) config.optInt("battery2"))
                .putInt(logId)
                .put((byte) config.optInt("health1")).put((byte) config.optInt("health2")).array();
    }
}
