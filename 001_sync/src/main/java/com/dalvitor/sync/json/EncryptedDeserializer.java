/*
 * Turns a JSON string field back into plain text: Base64-decodes it, decrypts it with
 * EncryptedSerializer.cipher, and reads the bytes as UTF-8.
 */
package com.dalvitor.sync.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Reads a secret String field written by EncryptedSerializer.
 */
public class EncryptedDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        try {
            byte[] data = Base64.getDecoder().decode(p.getValueAsString());
            return new String(EncryptedSerializer.cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, wrong padding or a key error all become an IOException, so Jackson
            // reports a read error.
            throw new IOException("Error decrypting value: " + e.getMessage(), e);
        }
    }
}
