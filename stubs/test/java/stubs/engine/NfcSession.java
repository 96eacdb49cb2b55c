// Stands in for the native engine (libidcheckiosdk.so): its eMRTD conversation with the SDK's NFC
// module. It reads the chip's EF.COM and EF.DG1 itself with plain SELECT / READ BINARY APDUs
// (no access control, no server relay) and keeps what it read.
package stubs.engine;

import com.google.protobuf.ByteString;
import com.welnolin.android.sdkapi.ComponentType;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.NFCMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Request;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.eDocumentType.DocumentType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts on the Configuration{EMRTD}: asks the SDK to START_NFC, waits for the NFCInitMessage (a
 * chip was found), then per file one batch "SELECT file + READ BINARY header" and one batch
 * reading the rest; then FINALIZE. A chip status other than 9000 ends the session with a MISC
 * NFCMessage (no APDUs) and FINALIZE_FAILED; an NFCMessage carrying an error from the SDK ends it
 * with FINALIZE_FAILED. Called with the engine's lock held.
 */
final class NfcSession {

    enum State { IDLE, WAITING_CHIP, READING, FINISHED, FAILED }

    static final byte[] EMRTD_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final int[] FILES = {0x011E, 0x0101}; // EF.COM, EF.DG1
    private static final int HEADER = 4;
    private static final int CHUNK = 0xDF;

    private final StandInEngine engine;
    private State state = State.IDLE;
    private int file;          // index in FILES
    private int fileLength;    // whole TLV length of the current file, once its header is read
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> read = new LinkedHashMap<>();

    NfcSession(StandInEngine engine) {
        this.engine = engine;
    }

    String stateName() {
        return state.name();
    }

    Map<Integer, byte[]> files() {
        return read;
    }

    void onMessage(ZMQMsg msg) {
        switch (msg.getMsgCase()) {
            case CONFIGURATION:
                if (msg.getConfiguration().getDocumentType() == DocumentType.EMRTD && state == State.IDLE) {
                    state = State.WAITING_CHIP;
                    engine.send(ComponentType.NFC, ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.START_NFC)));
                }
                break;
            case NFCINITMESSAGE:
                if (state == State.WAITING_CHIP) {
                    state = State.READING;
                    file = 0;
                    selectAndReadHeader();
                }
                break;
            case NFCMESSAGE:
                if (state == State.READING) {
                    onAnswers(msg.getNfcMessage());
                }
                break;
            default:
                break;
        }
    }

    private void selectAndReadHeader() {
        int fid = FILES[file];
        List<byte[]> apdus = new ArrayList<>();
        if (file == 0) {
            apdus.add(apdu(0xA4, 0x04, 0x0C, EMRTD_AID, -1));
        }
        apdus.add(apdu(0xA4, 0x02, 0x0C, new byte[]{(byte) (fid >> 8), (byte) fid}, -1));
        apdus.add(apdu(0xB0, 0, 0, null, HEADER));
        fileLength = -1;
        content.reset();
        toNfc(apdus);
    }

    private void onAnswers(NFCMessage answers) {
        if (answers.getError() != NFCMessage.Error.NONE) {
            fail(null);
            return;
        }
        for (ByteString answer : answers.getApduList()) {
            byte[] bytes = answer.toByteArray();
            int sw = bytes.length < 2 ? -1 : ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
            if (sw != 0x9000) {
                fail(String.format("File %04X: chip answered %04X", FILES[file], sw));
                return;
            }
            content.write(bytes, 0, bytes.length - 2);
        }
        if (fileLength < 0) {
            fileLength = tlvLength(content.toByteArray());
            List<byte[]> apdus = new ArrayList<>();
            for (int offset = content.size(); offset < fileLength; offset += CHUNK) {
                apdus.add(apdu(0xB0, offset >> 8, offset & 0xFF, null, Math.min(CHUNK, fileLength - offset)));
            }
            if (!apdus.isEmpty()) {
                toNfc(apdus);
                return;
            }
        }
        read.put(FILES[file], content.toByteArray());
        if (++file < FILES.length) {
            selectAndReadHeader();
        } else {
            state = State.FINISHED;
            engine.send(ComponentType.NFC, ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.FINALIZE)));
        }
    }

    /** A MISC error message first when the engine itself found the fault. */
    private void fail(String miscError) {
        state = State.FAILED;
        if (miscError != null) {
            engine.send(ComponentType.NFC, ZMQMsg.newBuilder().setNfcMessage(NFCMessage.newBuilder()
                    .setError(NFCMessage.Error.MISC).setMiscError(miscError)));
        }
        engine.send(ComponentType.NFC, ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.FINALIZE_FAILED)));
    }

    /** Tag byte, then BER length: the whole TLV's size. */
    private static int tlvLength(byte[] header) {
        int first = header[1] & 0xFF;
        if (first < 0x80) {
            return 2 + first;
        }
        int size = first & 0x7F;
        int length = 0;
        for (int i = 0; i < size; i++) {
            length = (length << 8) | (header[2 + i] & 0xFF);
        }
        return 2 + size + length;
    }

    private static byte[] apdu(int ins, int p1, int p2, byte[] data, int le) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le >= 0) {
            out.write(le);
        }
        return out.toByteArray();
    }

    private void toNfc(List<byte[]> apdus) {
        NFCMessage.Builder msg = NFCMessage.newBuilder();
        for (byte[] apdu : apdus) {
            msg.addApdu(ByteString.copyFrom(apdu));
        }
        engine.send(ComponentType.NFC, ZMQMsg.newBuilder().setNfcMessage(msg));
    }
}
