package com.brabevia.kmlib.kmcommon.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T20FrameTest {

    /** The printer's name reply (1E 06 len text) gives back the whole text. */
    @Test
    public void nameReplyCarriesTheWholeName() {
        byte[] reply = {0x1E, 0x06, 8, 'T', '2', '0', '-', '0', '0', '0', '1'};
        T20Package.T20DataPackage p = T20Package.T20DataPackage.unpack(reply, reply.length);
        assertEquals("T20-0001", new String(p.mData, StandardCharsets.US_ASCII));
    }
}
