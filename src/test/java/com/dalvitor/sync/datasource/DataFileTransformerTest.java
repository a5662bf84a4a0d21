/*
 * transform writes the given text as a UTF-8 input file, maps CODE and NAME to columns of the same
 * names, and runs transformFromFile. The tests check the CSV file written and the checksum
 * returned with it.
 */
package com.dalvitor.sync.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvitor.sync.model.SyncFile;
import com.dalvitor.sync.model.SyncProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileTransformerTest {

    @TempDir
    File tmp;

    private DataFileTransformer.Result transform(String csv) throws Exception {
        File input = new File(tmp, "input.csv");
        Files.writeString(input.toPath(), csv, StandardCharsets.UTF_8);
        SyncProfile p = new SyncProfile();
        p.uuid = "data-file-transformer-test";
        p.columnMappings.put("CODE", "CODE");
        p.columnMappings.put("NAME", "NAME");
        p.syncFile = new SyncFile();
        p.syncFile.charset = StandardCharsets.UTF_8;
        return DataFileTransformer.transformFromFile(p, input);
    }

    @Test
    void checksumIsTheSha1HexOfTheWrittenCsv() throws Exception {
        DataFileTransformer.Result r = transform("CODE,NAME\nA1,Uno\nB2,Dos\n");
        // The checksum is the SHA-1 hex of the written file's bytes, not of the input text.
        assertEquals(DigestUtils.sha1Hex(Files.readAllBytes(r.csvFile.toPath())), r.sha1Checksum);
    }

    @Test
    void aRowShorterThanTheHeaderGetsEmptyFields() throws Exception {
        DataFileTransformer.Result r = transform("CODE,NAME\nA1,Uno\nB2\n");
        // Lines end in CRLF, and the short row "B2" comes out as "B2," with an empty NAME field.
        assertEquals("CODE,NAME\r\nA1,Uno\r\nB2,\r\n", Files.readString(r.csvFile.toPath(), StandardCharsets.UTF_8));
    }
}
