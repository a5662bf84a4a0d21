/*
 * Settings for scanning a folder for input files and reading them as delimited text. By default
 * files are read as ISO-8859-1 with a comma delimiter and a header row. The after-processing
 * action defaults to CHANGE_EXT with "success" as the extension. allowedFileExtensions is one
 * comma-separated string, and its two methods read it differently.
 */
package com.dalvitor.sync.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class SyncFile {

    public enum ActionAfter {
        DELETE,
        CHANGE_EXT
        ;
    }

    @JsonProperty
    public String scanFolder;

    @JsonProperty
    public String scanFileNamePattern;

    @JsonProperty
    public boolean scanByFileName;

    @JsonProperty
    public String allowedFileExtensions = "";

    @JsonProperty
    public ActionAfter actionAfterProcessing = ActionAfter.CHANGE_EXT;

    @JsonProperty
    public String extensionAfterProcessing = "success";

    @JsonProperty
    public String fileMapping;

    @JsonProperty
    public Charset charset = StandardCharsets.ISO_8859_1;

    @JsonProperty
    public boolean firstRecordAsHeader = true;

    @JsonProperty
    public String fieldDelimiter = ",";

    /**
     * Splits on commas, trims, then drops empty pieces: " csv , ,txt" gives [csv, txt]. An empty
     * setting gives an empty array.
     */
    public String[] parseAllowedExtensions() {
        return Pattern.compile(",").splitAsStream(this.allowedFileExtensions)
                .map(String::trim)
                .filter(it -> !it.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * Substring test on the lower-cased setting, so "XLSX, CSV" gives true, as would "csvx"; an
     * empty setting gives false.
     */
    public boolean supportsCsvOrTxt() {
        String ext = allowedFileExtensions.toLowerCase();
        return ext.contains("csv") || ext.contains("txt");
    }

    @Override
    public String toString() {
        return "SyncFile{" + "scanFolder=" + scanFolder + ", scanFileNamePattern=" + scanFileNamePattern + ", scanByFileName=" + scanByFileName + ", allowedFileExtensions=" + allowedFileExtensions + ", actionAfterProcessing=" + actionAfterProcessing + ", extensionAfterProcessing=" + extensionAfterProcessing + ", fileMapping=" + fileMapping + ", charset=" + charset + ", firstRecordAsHeader=" + firstRecordAsHeader + ", fieldDelimiter=" + fieldDelimiter + '}';
    }

}
