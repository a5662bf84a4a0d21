package com.dalvitor.sync.json;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The objects of one model class, kept as a JSON array in one file and cached in memory until
 * invalidateCache(). A missing file is an empty list.
 */
public class JsonDao<T extends JsonModel> {

    private final Class<T> type;
    private final File file;
    private List<T> cache;

    public JsonDao(Class<T> type, File file) {
        this.type = type;
        this.file = file;
    }

    private List<T> items() throws Exception {
        if (cache == null)
            cache = file.exists() ? JsonMapper.getInstance().readList(file, type) : new ArrayList<>();
        return cache;
    }

    /**
     * A new list on every call, so callers may reorder it; after invalidateCache() its objects are
     * read again from the file.
     */
    public synchronized List<T> all() throws Exception {
        return new ArrayList<>(items());
    }

    /**
     * The first object the predicate accepts, or null.
     */
    public synchronized T find(Predicate<T> p) throws Exception {
        for (T it : items())
            if (p.test(it))
                return it;
        return null;
    }

    /**
     * Replaces the object with the same uuid or appends it, assigning a new uuid when it has none.
     */
    public synchronized T save(T obj) throws Exception {
        if (obj.uuid == null)
            obj.uuid = UUID.randomUUID().toString();
        List<T> list = new ArrayList<>(items());
        int i = indexOf(list, obj.uuid);
        if (i < 0)
            list.add(obj);
        else
            list.set(i, obj);
        write(list);
        return obj;
    }

    public synchronized void delete(T obj) throws Exception {
        List<T> list = new ArrayList<>(items());
        int i = indexOf(list, obj.uuid);
        if (i >= 0) {
            list.remove(i);
            write(list);
        }
    }

    public synchronized void invalidateCache() {
        cache = null;
    }

    private int indexOf(List<T> list, String uuid) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).uuid != null && list.get(i).uuid.equals(uuid))
                return i;
        return -1;
    }

    private void write(List<T> list) throws Exception {
        JsonMapper.getInstance().writeObject(file, list);
        cache = list;
    }
}
