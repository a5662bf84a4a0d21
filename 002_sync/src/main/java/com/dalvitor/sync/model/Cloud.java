/*
 * Holds an auth flag and two tokens for the cloud destination; both tokens are written and read
 * through EncryptedSerializer and EncryptedDeserializer. toString leaves secretToken out.
 */
package com.dalvitor.sync.model;

import com.dalvitor.sync.json.EncryptedDeserializer;
import com.dalvitor.sync.json.EncryptedSerializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class Cloud {

    @JsonProperty("isAuth")
    public boolean isAuth;

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("idToken")
    public String idToken;

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("secretToken")
    public String secretToken;

    @Override
    public String toString() {
        return "Cloud{" + "isAuth=" + isAuth + ", idToken=" + idToken + '}';
    }

}
