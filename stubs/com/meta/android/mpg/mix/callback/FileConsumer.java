// Download SDK stand-in (outside code): hook that takes a downloaded file.
package com.meta.android.mpg.mix.callback;

import java.io.File;

public interface FileConsumer {
    void accept(File file);
}
