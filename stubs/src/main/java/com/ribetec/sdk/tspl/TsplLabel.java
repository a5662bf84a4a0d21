// Stand-in for the ribetec printer SDK: builds a TSPL job (CRLF-ended commands, BITMAP images, PRINT).
package com.ribetec.sdk.tspl;

import com.ribetec.sdk.image.PixelImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class TsplLabel {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TsplLabel addCommand(String command) {
        out.writeBytes((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return this;
    }

    /**
     * BITMAP x,y,widthBytes,height,0,data (mode 0 = overwrite). In TSPL bitmap data a 0 bit prints a
     * dot, so the raster (1 = dark) is inverted; the row padding then stays blank.
     */
    public TsplLabel addImage(int x, int y, PixelImage image, int threshold) {
        byte[] data = image.toMonochrome(threshold);
        for (int i = 0; i < data.length; i++) data[i] = (byte) ~data[i];
        out.writeBytes(("BITMAP " + x + "," + y + "," + image.getBytesPerRow() + "," + image.getHeight() + ",0,")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(data);
        out.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return this;
    }

    /** Prints what was added so far, copies times: appends PRINT 1,copies here. */
    public TsplLabel setCopies(int copies) {
        return addCommand("PRINT 1," + copies);
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }
}
