// Download SDK stand-in (outside code): hook told of each downloaded byte range [start, end) of a file.
package com.meta.android.mpg.mix.callback;

public interface ChunkWriter {
    void write(String name, long start, long end);
}
