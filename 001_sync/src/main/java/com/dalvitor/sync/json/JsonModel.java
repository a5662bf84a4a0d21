package com.dalvitor.sync.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the objects kept by JsonDao. The uuid is the key; JsonDao.save gives one when it is null.
 */
public abstract class JsonModel {

    @JsonProperty
    public String uuid;
}
