package com.dalvitor.sync.api;

/**
 * A file stored in the SMP cloud.
 */
public class SmpFile {

    public String id;
    public String name;

    public SmpFile(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
