// Stand-in for the ribetec printer SDK: builds a ZPL label (^XA ... ^XZ) with ^GFA graphic fields.
package com.ribetec.sdk.zpl;

import com.ribetec.sdk.image.PixelImage;
import java.io.UnsupportedEncodingException;
import java.util.HexFormat;

public class ZplLabel {

    private final StringBuilder fields = new StringBuilder();

    /** ^FOx,y^GFA,total,total,bytesPerRow,hex^FS: pixels with a luminance below threshold print. */
    public ZplLabel addImage(int x, int y, PixelImage image, int threshold) {
        byte[] data = image.toMonochrome(threshold);
        fields.append("^FO").append(x).append(',').append(y)
                .append("^GFA,").append(data.length).append(',').append(data.length).append(',')
                .append(image.getBytesPerRow()).append(',')
                .append(HexFormat.of().withUpperCase().formatHex(data)).append("^FS\n");
        return this;
    }

    public byte[] toBytes(String charset) throws UnsupportedEncodingException {
        return ("^XA\n" + fields + "^XZ\n").getBytes(charset);
    }
}
