/*
 * Converts between JSON and Java objects through one Jackson ObjectMapper, reading from strings,
 * readers and UTF-8 files and writing to writers and files. The no-argument constructor sets the
 * mapper so that only members annotated for Jackson take part and unknown JSON properties are
 * ignored. getInstance creates one such default instance lazily and returns it on every later
 * call. The File overloads open a UTF-8 stream, pass it to the reader or writer path and close it
 * afterwards. Most read and write methods rethrow failures with the target type's name added to
 * the message.
 */
package com.dalvitor.sync.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class JsonMapper {

    /**
     * Shared default instance, created on the first getInstance call and reused after that.
     */
    private static JsonMapper instance;
    /**
     * Public, so callers can use the configured mapper directly; every conversion method in this
     * class goes through it.
     */
    public final ObjectMapper mapper;

    /**
     * Uses the given mapper as it is, without the visibility and unknown-property settings that
     * the no-argument constructor applies.
     */
    public JsonMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public JsonMapper() {
        
        this.mapper = new ObjectMapper();

        // JSON may carry properties the target class does not declare; they are skipped instead of
        // failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
        // With every auto-detection level set to NONE, Jackson stops picking up fields, setters,
        // getters, is-getters and constructors by naming convention, so only explicitly annotated
        // members are read or written.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.NONE);

    }

    public static JsonMapper getInstance() {
        if (instance == null) {
            instance = new JsonMapper();
        }
        return instance;
    }

    /**
     * Reads the next value from a parser the caller has already positioned, so it can be used
     * inside streaming or custom deserialization code.
     */
    public <V> V deserialize(JsonParser jsonParser, TypeReference<V> targetType) throws IOException {
        return mapper.readValue(jsonParser, targetType);
    }

    /**
     * Decodes the file as UTF-8 whatever the platform default is; the caller owns the returned
     * reader and must close it.
     */
    public Reader openReader(File file) throws IOException {
        return new InputStreamReader(
            new FileInputStream(file),
            StandardCharsets.UTF_8
        );
    }

    public Writer openWriter(File file) throws IOException {
        return new OutputStreamWriter(
            new FileOutputStream(file),
            StandardCharsets.UTF_8
        );
    }

    /**
     * Parse errors are rethrown as a plain Exception whose message names the target class, for
     * example "Error reading object of type: Foo message: ...", with the original kept as cause.
     */
    public <V> V readObject(
        String jsonString,
        Class<V> targetClass
    ) throws Exception {
        try {
            return mapper.readValue(jsonString, targetClass);
        } catch (JsonProcessingException e) {
            throw new Exception(
                "Error reading object of type: " +
                targetClass.getSimpleName() + " message: " +
                e.getMessage(),
                e
            );
        }
    }

    public <V> V readObject(
        Reader reader,
        Class<V> targetClass
    ) throws Exception {
        try {
            return mapper.readValue(reader, targetClass);
        } catch (JsonProcessingException e) {
            throw new Exception(
                "Error reading object of type: " +
                targetClass.getSimpleName() +
                " message: " +
                e.getMessage(),
                e
            );
        } 
    }

    /**
     * The try-with-resources closes the file reader whether parsing succeeds or throws.
     */
    public <V> V readObject(
        File file,
        Class<V> targetClass
    ) throws Exception {
        try (Reader reader = openReader(file)) {
            return readObject(reader, targetClass);
        } 
    }

    /**
     * Handles generic targets, such as a list of some type, that a Class argument cannot express;
     * the message shows the TypeReference's own toString rather than a simple class name.
     */
    public <V> V readObject(
        Reader reader,
        TypeReference<V> targetType
    ) throws Exception {
        try {
            return mapper.readValue(reader, targetType);
        } catch (JsonProcessingException e) {
            throw new Exception(
                "Error reading object of type: " +
                targetType + " message: " +
                e.getMessage(),
                e
            );
        } 
    }

    public <V> List<V> readList(
        Reader reader,
        Class<V> targetClass
    ) throws IOException {
        try {
            // Builds the List-of-targetClass type at runtime, so each element is bound to
            // targetClass rather than to a generic map.
            TypeFactory typeFactory = mapper.getTypeFactory();

            CollectionType collectionType = typeFactory.constructCollectionType(
                List.class,
                targetClass
            );

            return mapper.readValue(reader, collectionType);
                    
        } catch (IOException e) {
            throw new IOException(
                "Error reading list of type: " +
                targetClass.getSimpleName() +
                " message: " +
                e.getMessage(),
                e
            );
        }
    }

    public <V> List<V> readList(
        File file,
        Class<V> targetClass
    ) throws Exception {
        try (Reader reader = openReader(file)) {
            return readList(reader, targetClass);
        } 
    }
    
    public void writeObject(
       Writer dest,
       Object obj 
    ) throws IOException {
        try {
            mapper.writeValue(dest, obj);
        } catch (IOException e) {
            throw new IOException(
                "Error writing object of type: " +
                obj.getClass().getSimpleName() +
                " message: " +
                e.getMessage(),
                e
            );
        }
    }
    
    
    /**
     * Unlike the Writer overload, this catches any Exception, so a failure to open or close the
     * file is also reported as an IOException naming the object's type.
     */
    public void writeObject(
       File dest,
       Object obj 
    ) throws IOException {
        
        try (Writer writer = openWriter(dest)) {
            mapper.writeValue(writer, obj);
        } catch (Exception e) {
            throw new IOException(
                "Error writing object of type: " +
                obj.getClass().getSimpleName() +
                " message: " +
                e.getMessage(),
                e
            );
        }
    }
    
    /**
     * Produces compact single-line JSON; stringify gives the same content indented.
     */
    public String toString(Object fromObject) throws IOException {
        return mapper.writeValueAsString(fromObject);
    }
    
    public JsonNode parseJson(String json) throws Exception {
        return mapper.readTree(json);
    }
    
    public String stringify(Object fromObject) throws IOException {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(fromObject);
    }
    
    
    /**
     * Goes through the mapper's own serialization, so the visibility settings above decide which
     * keys appear in the map.
     */
    public Map<String, Object> objectToMap(Object fromObject) {
        return mapper.convertValue(
            fromObject,
            new TypeReference<Map<String, Object>>() {}
        );
    }
    
    /**
     * Expects a JSON object at the top level; nested objects come back as maps and arrays as
     * lists.
     */
    public Map<String, Object> jsonToMap(String json) throws IOException {
        return mapper.readValue(
            json,
            new TypeReference<Map<String, Object>>() {}
        );
    }
}
