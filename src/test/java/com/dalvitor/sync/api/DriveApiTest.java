/*
 * Signs a profile in through OAuthApi, with browse playing the browser, uploads a CSV twice
 * through DriveApi into the app's folder, then signs out. Every DriveApi gets a new OAuthApi for
 * the same uuid, so the sign-in must be found by profile uuid rather than held in one object. A
 * random uuid keeps this profile apart from others.
 */
package com.dalvitor.sync.api;

import static com.dalvitor.sync.StandInServer.GOOGLE_EMAIL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvitor.sync.StandInServer;
import com.dalvitor.sync.model.SyncProfile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriveApiTest {

    /** Plays the browser: opens the consent page and follows its redirect to the loopback receiver. */
    private static void browse(String url) {
        // HttpURLConnection follows same-protocol redirects by default, so reaching the loopback
        // receiver ends in the 200 checked here.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, conn.getResponseCode());
            conn.disconnect();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void signInUploadIntoAppFolderAndSignOut(@TempDir File dir) throws Exception {
        StandInServer.get();
        String uuid = UUID.randomUUID().toString();
        File csv = new File(dir, "p.csv");
        Files.writeString(csv.toPath(), "CODE,NAME\n1,one\n");

        OAuthApi auth = new OAuthApi(uuid);
        auth.authorize(DriveApiTest::browse);
        assertTrue(auth.isAuthorized());
        assertEquals(GOOGLE_EMAIL, auth.getAccountEmail());

        String folder = SyncProfile.AppType.DALVITOR.folderName;
        // The returned name is the given base name plus ".csv".
        assertEquals("ApiDrive.csv", new DriveApi(new OAuthApi(uuid)).uploadCsvFile(folder, "ApiDrive", csv).getName());
        Files.writeString(csv.toPath(), "CODE,NAME\n2,two\n");
        // A second upload under the same name replaces the first, so the stored file holds only
        // the second content.
        new DriveApi(new OAuthApi(uuid)).uploadCsvFile(folder, "ApiDrive", csv);
        File stored = new File(StandInServer.DATA, "drive/" + GOOGLE_EMAIL + "/" + folder + "/ApiDrive.csv");
        assertEquals("CODE,NAME\n2,two\n", Files.readString(stored.toPath()));

        auth.signOut();
        // After signOut, a new OAuthApi for the uuid is no longer authorized, and an upload
        // through it throws IOException.
        assertFalse(new OAuthApi(uuid).isAuthorized());
        assertThrows(IOException.class, () -> new DriveApi(new OAuthApi(uuid)).uploadCsvFile(folder, "ApiDrive", csv));
    }
}
