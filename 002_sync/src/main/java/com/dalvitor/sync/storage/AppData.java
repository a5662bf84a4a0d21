/*
 * Holds the application's settings as one shared object, with a default value for each field, and
 * stores it as JSON at a fixed path under the app data directory. get() returns the current shared
 * object without touching the disk. load() replaces that object from the file, or with a fresh
 * default object when the file is absent, so stored values show up through get() only after load()
 * has run. guardarOrFail() writes the receiving object back to the same path, and both methods log
 * failures before throwing them on.
 */
package com.dalvitor.sync.storage;

import com.dalvitor.sync.json.JsonMapper;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.Sys;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import juno.io.Paths;

/**
 * AppData
 *
 */
public final class AppData {

    /**
     * Fixed location shared by load() and guardarOrFail(), resolved once when the class is loaded.
     */
    @JsonIgnore
    private static final String PATH = Paths.join(FileManager.appDataDir, "data", "appData.json");

    // ================================================================================= //
    //  Atributos estáticos
    // ================================================================================= //

    @JsonIgnore
    private static AppData instance = new AppData();

    // ================================================================================= //
    //  Atributos
    // ================================================================================= //

    // Iniciar al arrancar el sistema
    @JsonProperty
    public boolean runOnStartup = true;

    // Iniciar automaticamente el servicio web
    @JsonProperty
    public boolean webAutoRun = true;

    // Puertos del servicio web (HTTP y HTTPS)
    @JsonProperty
    public int webPrintPort = 9100;

    @JsonProperty
    public int webPrintSafetyPort = 9101;

    // Si hardware acceleration
    @JsonProperty
    public boolean webIsHardwareAcceleration = true;

    // Filtro de impresoras para web
    @JsonProperty
    public String webFilterPrinter = "";

    /**
     * Codigo de la pagina para web
     */
    @JsonProperty
    public String webCodePage = Sys.getCharsetByOS();

    // ================================================================================= //
    //  Constructor y métodos de inicialización
    // ================================================================================= //

    /**
     * constructor principal
     */
    private AppData() {

    }

    // ================================================================================= //
    //  metodos para el archivo appData.json
    // ================================================================================= //

    /**
     * Get a singleton instance
     *
     * @return
     */
    public static AppData get() {
        // Before load() runs this is the built-in default object; load() swaps in a new object, so
        // references taken earlier keep pointing to the old one.
        return instance;
    }

    /**
     * Load a instance singleton from appData Json File
     *
     * @return
     */
    public static synchronized AppData load() throws Exception {
        // path
        File file = FileManager.file(PATH);

        if (file.exists()) {
            try {
                // The shared instance is replaced only when reading succeeds; if it throws, the
                // previous instance stays in place.
                instance = JsonMapper.getInstance().readObject(file, AppData.class);
                Log.d("AppData: Loaded from file successfully.");

            } catch (Exception e) {
                Log.e("AppData: Failed to load AppData: " + e.getMessage());
                // The original exception is rethrown unchanged, so callers see the read or parse
                // error itself.
                throw e;
            }
        } else {
            // A missing file is not an error: defaults are used, and nothing is written until
            // guardarOrFail() is called.
            System.out.println("AppData: No existing AppData file found, initializing new instance.");
            instance = new AppData();
        }

        return instance;
    }

    /**
     * save on disk
     */
    public synchronized void guardarOrFail() throws Exception {
        File file = FileManager.file(PATH);
        try {
            // Writes this object, which need not be the current shared instance.
            JsonMapper.getInstance().writeObject(file, this);
            Log.d("AppData: saved to file successfully.");
        } catch (Exception e) {
            Log.e("AppData: Failed to save AppData: " + e.getMessage());
            // The cause stays chained, and its message is repeated after the prefix.
            throw new Exception("Failed to save AppData:" + e.getMessage(), e);
        }
    }
}
