/*
 * Compares Lang.get with the string bundle read directly.
 */
package com.dalvitor.sync.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class LangTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");

    @Test
    void getReadsTheFormsBundleAndFormatsOnlyWithArguments() {
        // Without arguments the text comes back exactly as stored; with them, the arguments are
        // filled in and no %s placeholder is left.
        assertEquals(bundle.getString("window.open"), Lang.get("window.open"));
        assertEquals(bundle.getString("file.processing.location"), Lang.get("file.processing.location"));

        String text = Lang.get("file.processing.location", new File("in.csv"), "Stock");
        assertTrue(text.contains("in.csv") && text.contains("Stock"), text);
        assertFalse(text.contains("%s"));
    }

    @Test
    void missingKeyReturnsTheKey() {
        // An unknown key yields the key itself, with or without arguments.
        assertEquals("no.such.key", Lang.get("no.such.key"));
        assertEquals("no.such.key", Lang.get("no.such.key", "x"));
    }
}
