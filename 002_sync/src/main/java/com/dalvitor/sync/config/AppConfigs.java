package com.dalvitor.sync.config;

/**
 * App's custom configs, extending from " AppConfigsConst "
 *
 */
public interface AppConfigs extends AppConfigsConst {

    /**
     * Base URLs of the cloud APIs. Each one takes its system property when it is set (for example to
     * point the program at the local stand-in), read once when this interface loads.
     */
    String URL_API_CLOUD = System.getProperty("dalvitor.api.cloud", "https://api.vendor.example");
    String URL_API_SMP = System.getProperty("dalvitor.api.smp", "https://smp.vendor.example");
    String URL_API_SIGNIN = System.getProperty("dalvitor.api.signin", "https://accounts.google.com");
    String URL_API_TOKEN = System.getProperty("dalvitor.api.token", "https://oauth2.googleapis.com");
    String URL_API_DRIVE = System.getProperty("dalvitor.api.drive", "https://www.googleapis.com");

    /** Google OAuth client of the app; not in the code, so it comes from these properties. */
    String GOOGLE_CLIENT_ID = System.getProperty("dalvitor.google.client.id", "");
    String GOOGLE_CLIENT_SECRET = System.getProperty("dalvitor.google.client.secret", "");

}
