/*
 * Logs in to SmpFileApi against the StandInServer accounts, confirms the file is absent, creates
 * it, then replaces it by search, delete and create, and checks the content the server stored. A
 * failed login at the end must throw, and the next search must throw as well.
 */
package com.dalvitor.sync.api;

import static com.dalvitor.sync.StandInServer.SMP_EMAIL;
import static com.dalvitor.sync.StandInServer.SMP_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvitor.sync.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import juno.http.RequestBody;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmpFileApiTest {

    @Test
    void deleteThenCreateReplacesFileAndWrongPasswordThrows(@TempDir File dir) throws Exception {
        StandInServer.get();
        SmpFileApi api = SmpFileApi.INSTANCE;
        api.login(SMP_EMAIL, SMP_PASSWORD).sync();
        // search returns null when no file has that name.
        assertNull(api.search("ApiSmp.csv").sync());

        File csv = new File(dir, "a.csv");
        Files.writeString(csv.toPath(), "CODIGO;NOMBRE\n1;old\n");
        api.create("ApiSmp.csv", RequestBody.create("text/comma-separated-values", csv)).sync();

        // the same replace sequence Sync.uploadToSmpCloud runs
        Files.writeString(csv.toPath(), "CODIGO;NOMBRE\n1;new\n");
        SmpFile found = api.search("ApiSmp.csv").sync();
        assertNotNull(found);
        // The file is removed by the id that search returned, and created again under the same
        // name with the new content.
        api.delete(found.id).sync();
        api.create("ApiSmp.csv", RequestBody.create("text/comma-separated-values", csv)).sync();
        assertEquals("CODIGO;NOMBRE\n1;new\n", Files.readString(new File(StandInServer.DATA, "smp/" + SMP_EMAIL + "/ApiSmp.csv").toPath()));

        // After the failed login, search also throws, so the earlier successful login does not
        // carry it through.
        assertThrows(IOException.class, () -> api.login(SMP_EMAIL, "wrong").sync());
        assertThrows(IOException.class, () -> api.search("ApiSmp.csv").sync());
    }
}
