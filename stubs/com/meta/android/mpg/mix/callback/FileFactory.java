// Download SDK stand-in (outside code): hook that gives the file for a name.
package com.meta.android.mpg.mix.callback;

import java.io.File;

public interface FileFactory {
    File create(String name);
}
