package com.dalvitor.sync.storage;

import com.dalvitor.sync.utils.FileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import juno.concurrent.AsyncTask;
import juno.io.Files;
import juno.util.Convert;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple local storage utility class backed by JSON files. <p> The idea is for always working in
 * memory and somehow commit the data when needed.
 *
 */
public class LocalStorage {

    /**
     * Instancia global. Es util para tener abierto vairios archivos sin necesidad de duplicarlos
     */
    private static final Map<File, LocalStorage> INSTANCES = new HashMap<>();
    /**
     * This is the key of INSTANCES. commit() with no argument always writes back here.
     */
    public final File file;
    /**
     * This is the live in-memory copy. put() changes only memory, and nothing reaches disk until
     * commit() or apply().
     */
    public final JSONObject data;

    /**
     * constructor de clase
     *
     * @param file
     * @param data
     */
    protected LocalStorage(final File file, final JSONObject data) {
        this.file = file;
        this.data = data;
    }

    /**
     * Devulve instancia de almacenar local para archivo que quesimos
     *
     * @param file
     * @return
     */
    public static LocalStorage get(final File file) {
        // instance
        LocalStorage prefs = INSTANCES.get(file);

        // There is one instance per File key. File equality compares path strings, so two
        // spellings of the same path give separate instances, and each commit overwrites the
        // other's data.
        if (prefs == null) {
            // A missing or unreadable file yields an empty object, so first use starts empty
            // instead of failing.
            JSONObject data = readJSONObject(file);
            prefs = new LocalStorage(file, data);
            INSTANCES.put(file, prefs);
        }

        return prefs;
    }

    /**
     * get LocaStorage not user: app.json
     *
     * @return
     */
    public static LocalStorage root() {
        return get(FileManager.file(FileManager.appDataDir, "prefs", "app.json"));
    }

    /**
     * get LocalStorage for user: user.json
     *
     * @return
     */
    public static LocalStorage user() {
        return get(FileManager.file(FileManager.userDataDir, "prefs", "user.json"));
    }

    /**
     * get LocalStorage for user: name.json
     *
     * @return
     */
    public static LocalStorage get(String name) {
        // The name is used as the file base name as it stands. For example, get(Foo.class) in
        // package a.b writes to prefs/a.b.Foo.json.
        return get(FileManager.file(FileManager.userDataDir, "prefs", name + ".json"));
    }

    /**
     * Return LocalStorage for user named after the canonical class name
     *
     * @return
     */
    public static LocalStorage get(Class classOf) {
        // getCanonicalName() is null for local and anonymous classes, which gives the file name
        // "null.json".
        return get(classOf.getCanonicalName());
    }

    // ================================================================================= //
    // métodos para devolver variables segun tipo
    // ================================================================================= //
    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public String getString(final String name, final String defVal) {
        return data.optString(name, defVal);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @return
     */
    public String getString(final String name) {
        // A missing key gives "" rather than null.
        return data.optString(name);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public long getLong(final String name, final long defVal) {
        return data.optLong(name, defVal);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public int getInt(final String name, final int defVal) {
        return data.optInt(name, defVal);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public float getFloat(final String name, final float defVal) {
        // The value is read as text and then parsed, so both a stored number 1.5 and a stored
        // string "1.5" return 1.5f.
        String value = data.optString(name, null);

        if (value == null) {
            return defVal;
        }

        return Convert.toFloat(value, defVal);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public double getDouble(final String name, final double defVal) {
        return data.optDouble(name, defVal);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public boolean getBool(final String name, final boolean defVal) {
        return data.optBoolean(name, defVal);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @return
     */
    public boolean getBool(final String name) {
        // Returns false when the key is missing or not convertible to a boolean.
        return data.optBoolean(name);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public JSONObject getJSONObject(final String name, final JSONObject defVal) {
        // Returns the stored object itself, not a copy. Changes to it alter data directly and are
        // saved on the next commit.
        JSONObject val = data.optJSONObject(name);

        if (val == null) {
            return defVal;
        }

        return val;
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @return
     */
    public JSONObject getJSONObject(final String name) {
        return getJSONObject(name, null);
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @param defVal
     * @return
     */
    public JSONArray getJSONArray(final String name, final JSONArray defVal) {
        JSONArray val = data.optJSONArray(name);

        if (val == null) {
            return defVal;
        }

        return val;
    }

    /**
     * Return a property value of the preferences data.
     *
     * @param name
     * @return
     */
    public JSONArray getJSONArray(final String name) {
        return getJSONArray(name, null);
    }

    // ================================================================================= //
    // metodos para guardar cada tipo de variable
    // ================================================================================= //
    /**
     * Put a value of the preferences data.
     *
     * @param name
     * @param val
     */
    public void put(final String name, final Object val) {
        // With org.json, putting a null value removes the key instead of storing null.
        data.put(name, val);
    }

    /**
     * Put a value of the preferences data.
     *
     * @param name
     * @param val
     */
    public void put(final String name, final JSONObject val) {
        data.put(name, val);
    }

    /**
     * Put a value of the preferences data.
     *
     * @param name
     * @param val
     */
    public void put(final String name, final JSONArray val) {
        data.put(name, val);
    }

    // ================================================================================= //
    // metodos para leer y guardar en el disco
    // ================================================================================= //
    /**
     * Read a JSONObject from a file.
     *
     * @param file
     * @return
     */
    public static JSONObject readJSONObject(final File file) {
        try {
            if (file.exists()) {
                String json = Files.readString(file);
                return new JSONObject(json);
            }

            // A missing file gives an empty object.
            return new JSONObject();
        } catch (Exception e) {
            // Unparseable content is treated as empty. A later commit replaces the file with only
            // what is in memory.
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Commit the data of the preferences to a file.
     *
     * @param file
     * @return
     */
    public boolean commit(final File file) {
        if (file == null) {
            // A null file throws instead of returning false.
            throw new RuntimeException("the file is null");
        }

        // guardar archivo
        try {
            // An indent factor of 1 writes one space per nesting level.
            final String json = data.toString(1);

            // write the data
            Files.write(file, json);

            return true;
        } catch (Exception e) {
            // Any serialization or write failure returns false, and the cause is printed.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * commit the preferences data on writeFile
     *
     * @return success operation
     */
    public boolean commit() {
        return commit(this.file);
    }

    /**
     * Commit the preferences data on other thread
     */
    public void apply() {
        // Runs commit() on a background task. Its boolean result is ignored; a failed write is
        // printed by commit() and thrown errors here.
        new AsyncTask(() -> {
                    // Método que se ejecutará en segundo plano

                    return this.commit();
                })
                // Respuesta asíncrona
                .async(
                        result -> {
                        },
                        error -> {
                            error.printStackTrace();
                        });
    }

    /**
     * return all data of LocalStorage
     *
     * @return
     */
    @Override
    public String toString() {
        // Uses the same one-space indentation as the file written by commit().
        return data.toString(1);
    }
}
