/*
 * Encrypts a String field's UTF-8 bytes with AES under the configured key and writes them as
 * Base64 text. EncryptedDeserializer uses the same cipher method to reverse this.
 */
package com.dalvitor.sync.json;

import com.dalvitor.sync.config.AppConfigs;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a secret String field as AES (key AppConfigs.APP_AES_KEY) in Base64 text.
 */
public class EncryptedSerializer extends JsonSerializer<String> {

    static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Each call builds a new Cipher. AES needs the key's UTF-8 bytes to be 16, 24 or 32 long,
        // or init throws.
        cipher.init(mode, new SecretKeySpec(AppConfigs.APP_AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    @Override
    public void serialize(String value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
            gen.writeString(Base64.getEncoder().encodeToString(data));
        } catch (IOException e) {
            // Generator I/O errors pass through as they are, and only crypto failures get wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException("Error encrypting value: " + e.getMessage(), e);
        }
    }
}
