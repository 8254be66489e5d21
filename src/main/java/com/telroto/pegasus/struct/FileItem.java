package com.telroto.pegasus.struct;

/**
 * One row of the file lists: the file's path and name without extension, its datum and its count.
 * The native GetLoadDataInfo sets datum and count by field name and type.
 */
public class FileItem {
    private String path;
    private String fileName;
    private String datum;
    private int count;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public int getCount() {
        return count;
    }
}
