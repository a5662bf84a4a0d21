/*
 * Calls DalvitorApi against the server that StandInServer.get starts with fixed accounts: a token
 * check for a good and a bad pair, then an upload followed by checksum reads. sync() turns each
 * call into its JSON reply, and the uploaded bytes are compared with the copy the server stored
 * under its data folder.
 */
package com.dalvitor.sync.api;

import static com.dalvitor.sync.StandInServer.ID_TOKEN;
import static com.dalvitor.sync.StandInServer.SECRET_TOKEN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvitor.sync.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DalvitorApiTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        // get starts the server only on its first call in the JVM, so calling it here just makes
        // sure it is running.
        StandInServer.get();
    }

    @Test
    void tokenCheckTellsGoodFromBadPair() throws Exception {
        JSONObject good = DalvitorApi.getInstance().isValidTokens(ID_TOKEN, SECRET_TOKEN).sync();
        // The defaults passed to optBoolean are the opposite of the expected value, so a reply
        // missing the key fails too.
        assertTrue(good.optBoolean("message", false));

        JSONObject bad = DalvitorApi.getInstance().isValidTokens(ID_TOKEN, "wrong").sync();
        assertFalse(bad.optBoolean("message", true));
        assertEquals("Token inválido", bad.optString("result"));
    }

    @Test
    void uploadIsStoredAndItsChecksumReturned(@TempDir File dir) throws Exception {
        DalvitorApi api = DalvitorApi.getInstance();
        // Before any upload the hash is empty; this relies on StandInServer.get emptying its data
        // folder when it first starts.
        assertEquals("", api.getHash("ApiUpload", ID_TOKEN, SECRET_TOKEN).sync().optString("hash"));

        File xlsx = new File(dir, "ApiUpload.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            book.createSheet().createRow(0).createCell(0).setCellValue("CODE");
            book.write(out);
        }
        // The checksum "abc123" is supplied by the caller rather than computed, and getHash must
        // later return it unchanged.
        JSONObject upload = api.upload(xlsx, "ApiUpload", new String[] { "CODE", "NAME" }, "abc123", ID_TOKEN, SECRET_TOKEN).sync();
        assertEquals("success", upload.optString("status"));
        // The server keeps an upload as cloud/<id token>/<name>.xlsx below its data folder.
        assertArrayEquals(Files.readAllBytes(xlsx.toPath()), Files.readAllBytes(new File(StandInServer.DATA, "cloud/" + ID_TOKEN + "/ApiUpload.xlsx").toPath()));

        JSONObject hash = api.getHash("ApiUpload", ID_TOKEN, SECRET_TOKEN).sync();
        assertEquals("abc123", hash.optString("hash"));
        assertFalse(hash.optBoolean("isProcessing", true));

        // With a wrong id token, getHash answers response "Error" and upload answers status
        // "error", rather than throwing.
        assertEquals("Error", api.getHash("ApiUpload", "wrong", SECRET_TOKEN).sync().optString("response"));
        assertEquals("error", api.upload(xlsx, "ApiUpload", new String[] { "CODE" }, "x", "wrong", SECRET_TOKEN).sync().optString("status"));
    }
}
