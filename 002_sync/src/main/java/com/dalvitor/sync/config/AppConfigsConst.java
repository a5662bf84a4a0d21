/*
 * Fixed constants that AppConfigs inherits: the debug flag, app identity values, a local port and
 * filesystem paths. Each path is joined once, when the interface loads. The sync, log, credentials
 * and web-template paths all sit under FileManager.userDataDir, while the app home directory sits
 * under the user's Documents folder.
 */
package com.dalvitor.sync.config;

import com.dalvitor.sync.utils.FileManager;

import juno.io.Paths;

/**
 * Constantes para Configuraciones de la app, almacena informacion no editable
 *
 */
interface AppConfigsConst {

    boolean APP_DEBUG = false;
    String APP_VERSION = "1.0.0";
    String APP_NAME = "Dalvitor Sync";
    int APP_ID = 100;
    final  String APP_UUID = "F5E0D0B1-5786-4606-896D-1F6B30F03C76";

    String APP_AES_KEY = "CHANGE_ME_AESKEY";
    int APP_PORT = 58400;
    String URL_HELP_CENTER = "https://ayuda.vendor.example";
    String URL_PORTAL = "https://portal.vendor.example/";

    String DOCUMENTS_DIRECTORY_PATH = Paths.join(FileManager.USER_HOME, "Documents");
    String APP_HOME_DIRECTORY_PATH = Paths.join(DOCUMENTS_DIRECTORY_PATH, "Vendor", APP_NAME);


    String PATH_SYNC = Paths.join(FileManager.userDataDir, "sync");
    String PATH_LOG_DEBUG = Paths.join(FileManager.userDataDir, "log");
    String PATH_CREDENTIALS = Paths.join(FileManager.userDataDir, "credentials");
    String PATH_TEMPLATES_WEB = Paths.join(FileManager.userDataDir, "cache", "templates web");


}
