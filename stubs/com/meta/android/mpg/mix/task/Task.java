// Download SDK stand-in (outside code): a task that a TaskBuilder builds; start() runs it.
package com.meta.android.mpg.mix.task;

public interface Task {
    void start();
}
