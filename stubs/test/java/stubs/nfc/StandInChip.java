// Stands in for the chip of an electronic passport or ID card (eMRTD, ISO 14443 type A, ISO 7816-4
// commands): an applet with a small in-memory file system (EF.COM, EF.DG1) answering SELECT and
// READ BINARY. It reaches the SDK as a real tag would: through the NFC foreground dispatch the
// SDK enabled (Robolectric's ShadowNfcAdapter) and IsoDep (ShadowChipIsoDep).
package stubs.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInChip {

    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final Map<String, StandInChip> IN_FIELD = new HashMap<>();

    private final byte[] uid = {0x08, 0x12, 0x34, 0x56};
    private final byte[] historicalBytes = {(byte) 0x80, 0x31, (byte) 0x80, 0x65};
    private final Map<Integer, byte[]> files = new LinkedHashMap<>();
    private boolean appletSelected;
    private byte[] current;
    private boolean inField;
    private int answered;
    private int interruptAfter = -1;
    private Runnable interruption;
    private boolean leavesWhileConnecting;
    private boolean leftWhileConnecting;
    private int connections;
    private boolean connected;

    /** A passport chip holding EF.COM (lists DG1) and EF.DG1 (the given 88-character MRZ). */
    public StandInChip(String mrz) {
        files.put(0x011E, tlv(0x60, concat(tlv(0x5F01, ascii("0107")), tlv(0x5F36, ascii("040000")), tlv(0x5C, new byte[]{0x61}))));
        files.put(0x0101, tlv(0x61, tlv(0x5F1F, ascii(mrz))));
    }

    /** Removes a file, as on a chip that lacks it. */
    public StandInChip without(int fileId) {
        files.remove(fileId);
        return this;
    }

    /** Runs what happens to the reading (chip taken away, NFC switched off) after n answers. */
    public StandInChip interruptAfter(int apdus, Runnable what) {
        interruptAfter = apdus;
        interruption = what;
        return this;
    }

    /** The phone is taken away while it connects to the chip: that connection fails. */
    public StandInChip leavesWhileConnecting() {
        leavesWhileConnecting = true;
        return this;
    }

    /** True once the phone was taken away while it connected. */
    public synchronized boolean leftWhileConnecting() {
        return leftWhileConnecting;
    }

    /** The connections made to the chip so far, the failed one included. */
    public synchronized int connections() {
        return connections;
    }

    /** True while a connection is open (IsoDep connected and not closed). */
    public synchronized boolean connected() {
        return connected;
    }

    /** The phone leaves the chip: further exchanges fail with TagLostException. */
    public synchronized void leaveField() {
        inField = false;
    }

    /**
     * The phone is held on the chip: the tag is dispatched to the activity that enabled foreground
     * dispatch, through its PendingIntent, as the NFC service does. Returns false when nothing can
     * receive it (no adapter, NFC off, no dispatch enabled).
     */
    public boolean present() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        Activity activity = shadowOf(adapter).getEnabledActivity();
        PendingIntent pendingIntent = shadowOf(adapter).getIntent();
        if (activity == null || pendingIntent == null || activity.isFinishing()) {
            return false;
        }
        synchronized (this) {
            inField = true;
            IN_FIELD.put(Arrays.toString(uid), this);
        }
        Bundle isoDepExtras = new Bundle();
        isoDepExtras.putByteArray("histbytes", historicalBytes);
        Tag tag = Tag.createMockTag(uid, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{isoDepExtras}, 1L);
        Intent fillIn = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, uid);
        pendingIntent.send(app, 0, fillIn);
        Intent delivered = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).getNextStartedActivityForResult(); // Robolectric logs the start in both lists
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnNewIntent(activity, delivered);
        return true;
    }

    static synchronized StandInChip forTag(Tag tag) {
        return tag == null ? null : IN_FIELD.get(Arrays.toString(tag.getId()));
    }

    synchronized void connect() throws IOException {
        connections++;
        if (leavesWhileConnecting) {
            leavesWhileConnecting = false;
            leftWhileConnecting = true;
            inField = false;
        }
        if (!inField) {
            throw new TagLostException("Tag was lost.");
        }
        connected = true;
    }

    synchronized void close() {
        connected = false;
    }

    byte[] historicalBytes() {
        return historicalBytes.clone();
    }

    /** One command APDU in, one response APDU (data + status word) out. */
    byte[] transceive(byte[] apdu) throws IOException {
        Runnable now = null;
        synchronized (this) {
            if (answered == interruptAfter) {
                now = interruption;
                interruptAfter = -1;
            }
        }
        if (now != null) {
            now.run();
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("NFC is off");
        }
        synchronized (this) {
            if (!inField) {
                throw new TagLostException("Tag was lost.");
            }
            answered++;
            return answer(apdu);
        }
    }

    private byte[] answer(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        if (apdu[0] != 0x00) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        if (ins == 0xA4) {
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            if (p1 == 0x04) {
                appletSelected = Arrays.equals(data, AID);
                current = null;
                return sw(appletSelected ? 0x9000 : 0x6A82);
            }
            if (p1 == 0x02 && appletSelected && data.length == 2) {
                current = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                return sw(current != null ? 0x9000 : 0x6A82);
            }
            return sw(0x6A82);
        }
        if (ins == 0xB0) {
            if ((p1 & 0x80) != 0) {
                return sw(0x6A81); // short file identifiers are not supported here
            }
            if (current == null) {
                return sw(0x6986);
            }
            int offset = (p1 << 8) | p2;
            if (offset > current.length) {
                return sw(0x6B00);
            }
            int le = apdu.length > 4 ? apdu[apdu.length - 1] & 0xFF : 0;
            int length = Math.min(le == 0 ? 256 : le, current.length - offset);
            return concat(Arrays.copyOfRange(current, offset, offset + length), sw(0x9000));
        }
        return sw(0x6D00);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length <= 0xFF) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
