// Download SDK stand-in (outside code): hook that takes the names of the picked zip entries.
package com.meta.android.mpg.mix.callback;

import java.util.Set;

public interface EntrySetConsumer {
    void accept(Set<String> names);
}
