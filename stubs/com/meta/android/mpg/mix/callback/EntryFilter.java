// Download SDK stand-in (outside code): hook that picks zip entries by name.
package com.meta.android.mpg.mix.callback;

public interface EntryFilter {
    boolean accept(String name);
}
