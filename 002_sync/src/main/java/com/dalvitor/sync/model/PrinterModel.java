/*
 * Stores a named printer and its address for JSON. The constructor sets type to NETWORK, the only
 * Type value, so objects read without a type keep it.
 */
package com.dalvitor.sync.model;

import com.dalvitor.sync.json.JsonModel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class PrinterModel extends JsonModel {

    @JsonProperty
    public String name;

    @JsonProperty
    public Type type;

    @JsonProperty
    public String address;

    public enum Type {
        NETWORK;
    }

    public PrinterModel() {
        type = Type.NETWORK;
    }

    @Override
    public String toString() {
        return name + " => " + address;
    }

}
