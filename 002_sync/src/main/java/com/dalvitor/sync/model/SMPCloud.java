/*
 * Holds the login email and auth flag for the second cloud destination. Only the password passes
 * through EncryptedSerializer and EncryptedDeserializer, and toString leaves it out.
 */
package com.dalvitor.sync.model;

import com.dalvitor.sync.json.EncryptedDeserializer;
import com.dalvitor.sync.json.EncryptedSerializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class SMPCloud {

    @JsonProperty("isAuth")
    public boolean isAuth;

    @JsonProperty("email")
    public String email;

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("password")
    public String password;

    @Override
    public String toString() {
        return "SMPCloud{" + "isAuth=" + isAuth + ", email=" + email + '}';
    }

}
