// Download SDK stand-in (outside code): hook that gives a zip entry its download stage (below 0: not downloaded).
package com.meta.android.mpg.mix.callback;

public interface EntryStageResolver {
    int resolve(String name);
}
