package com.dalvitor.sync.json;

import com.dalvitor.sync.utils.FileManager;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;

/**
 * One JsonDao per model class, stored in userDataDir/data/&lt;name&gt;.json; the name is the
 * value of @JsonTypeName, or the simple class name when it has none.
 */
public final class JsonDB {

    private static final Map<Class<?>, JsonDao<?>> daos = new HashMap<>();

    private JsonDB() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends JsonModel> JsonDao<T> getDao(Class<T> type) {
        return (JsonDao<T>) daos.computeIfAbsent(type, k -> {
            JsonTypeName typeName = type.getAnnotation(JsonTypeName.class);
            String name = typeName == null || typeName.value().isEmpty() ? type.getSimpleName() : typeName.value();
            return new JsonDao<>(type, FileManager.file(FileManager.userDataDir, "data", name + ".json"));
        });
    }
}
