// Stand-in for the ribetec printer SDK: writes ESC/POS commands (reset, justification, GS v 0 raster images) to a stream.
package com.ribetec.sdk.escpos;

import com.ribetec.sdk.escpos.image.BitImageConfig;
import com.ribetec.sdk.image.PixelImage;
import java.io.IOException;
import java.io.OutputStream;

public class EscPos {

    public static final int ESC = 0x1B, GS = 0x1D;

    /** ESC a n values 0, 1, 2. */
    public enum Justification {
        Left, Center, Right
    }

    private final OutputStream out;

    public EscPos(OutputStream out) {
        this.out = out;
    }

    /** ESC @: resets the printer. */
    public EscPos init() throws IOException {
        out.write(new byte[]{ESC, '@'});
        return this;
    }

    /** ESC a n. */
    public EscPos setJustification(Justification justification) throws IOException {
        out.write(new byte[]{ESC, 'a', (byte) justification.ordinal()});
        return this;
    }

    /** The image as a GS v 0 raster bit image (normal size) with the config's justification. */
    public EscPos write(PixelImage image, BitImageConfig config) throws IOException {
        setJustification(config.getJustification());
        int bpr = image.getBytesPerRow(), h = image.getHeight();
        out.write(new byte[]{GS, 'v', '0', 0, (byte) bpr, (byte) (bpr >> 8), (byte) h, (byte) (h >> 8)});
        out.write(image.toMonochrome(config.getThreshold()));
        return this;
    }
}
