// Stands in for android.nfc.tech.IsoDep's link to the NFC service (Robolectric's own ShadowIsoDep
// only replays set responses): connecting, exchanges and closing go to the StandInChip the tag came
// from.
package stubs.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Finds the tag's chip once, at construction; without one, connect and transceive throw
 * TagLostException. Unlike Android's IsoDep, setTimeout only stores the value and never limits an
 * exchange.
 */
@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowBasicTagTechnology {

    private StandInChip chip;
    private int timeout = 618;

    @Implementation
    protected void __constructor__(Tag tag) {
        chip = StandInChip.forTag(tag);
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return chip != null ? chip.historicalBytes() : null;
    }

    @Implementation
    protected byte[] getHiLayerResponse() {
        return null; // type A
    }

    @Implementation
    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }

    @Implementation
    protected void connect() throws IOException {
        if (chip == null) {
            throw new TagLostException("Tag was lost.");
        }
        chip.connect();
        super.connect();
    }

    @Implementation
    protected void close() {
        if (chip != null) {
            chip.close();
        }
        super.close();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (chip == null) {
            throw new TagLostException("Tag was lost.");
        }
        return chip.transceive(data);
    }
}
