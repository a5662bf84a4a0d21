// Stand-in for the ribetec printer SDK: how EscPos prints a raster image (threshold and justification).
package com.ribetec.sdk.escpos.image;

import com.ribetec.sdk.escpos.EscPos;

public class BitImageConfig {

    private final int threshold;
    private EscPos.Justification justification = EscPos.Justification.Left;

    /** Pixels with a luminance below threshold print black. */
    public BitImageConfig(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public EscPos.Justification getJustification() {
        return justification;
    }

    public BitImageConfig setJustification(EscPos.Justification justification) {
        this.justification = justification;
        return this;
    }
}
