package com.dalvitor.sync;

import com.dalvitor.sync.config.AppConfigs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import standin.CloudStandIn;

/**
 * The cloud stand-in shared by every test of the JVM, on 127.0.0.1:18480 (the port the surefire properties name),
 * started once with the accounts below and an emptied data folder.
 */
public final class StandInServer {

    public static final String ID_TOKEN = "test-id-token";
    public static final String SECRET_TOKEN = "test-secret-token";
    public static final String SMP_EMAIL = "user@smp.test";
    public static final String SMP_PASSWORD = "smp-pass";
    public static final String GOOGLE_EMAIL = "user@gmail.test";
    public static final String GOOGLE_REFRESH = "test-refresh-token";

    /** Where the stand-in keeps what it receives: cloud/, smp/ and drive/ below it. */
    public static final File DATA = new File(System.getProperty("user.home"), "standin/data");

    private static CloudStandIn server;

    private StandInServer() {
    }

    public static synchronized CloudStandIn get() throws IOException {
        if (server == null) {
            File accounts = new File(DATA.getParentFile(), "accounts.txt");
            FileUtils.deleteDirectory(DATA);
            DATA.mkdirs();
            Files.writeString(accounts.toPath(), "cloud " + ID_TOKEN + " " + SECRET_TOKEN + "\nsmp " + SMP_EMAIL + " " + SMP_PASSWORD
                    + "\ngoogle " + GOOGLE_EMAIL + " " + GOOGLE_REFRESH + "\nclient " + AppConfigs.GOOGLE_CLIENT_ID + " " + AppConfigs.GOOGLE_CLIENT_SECRET + "\n");
            server = CloudStandIn.start(18480, accounts, DATA);
        }
        return server;
    }

    /** Stores a Google credential for the profile, as a finished sign-in would, so no browser is needed. */
    public static void seedGoogleCredential(String profileUuid) throws IOException {
        File file = new File(AppConfigs.PATH_CREDENTIALS, profileUuid + ".json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new JSONObject().put("email", GOOGLE_EMAIL).put("refresh_token", GOOGLE_REFRESH).toString());
    }
}
