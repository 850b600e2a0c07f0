// Download SDK stand-in (outside code): a zip entry's name and the byte range [start, end) it takes in the file.
package com.meta.android.mpg.mix.zip;

public class ZipEntryInfo {
    public final String name;
    public final long start;
    public final long end;

    public ZipEntryInfo(String name, long start, long end) {
        this.name = name;
        this.start = start;
        this.end = end;
    }
}
