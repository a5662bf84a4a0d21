package com.dalvitor.sync.lib.printer;

import com.dalvitor.sync.utils.Sys;

/**
 * Print defaults shared by the settings screens.
 */
public final class LabelPrintExecutor {

    /**
     * The code page printing uses unless the user picks another (the same as AppData.webCodePage).
     */
    public static final String DEFAULT_CODE_PAGE = Sys.getCharsetByOS();

    private LabelPrintExecutor() {
    }
}
