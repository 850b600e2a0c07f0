/*
 * Tracks download progress on a fixed scale of 100000 units split among four stages. Each stage
 * has a Counter holding a capacity and a used amount clamped to that capacity. Callers set the
 * used amount directly or as a ratio of capacity, and totalUsed sums all stages.
 */
package com.meta.p4n.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class ProgressTracker {
    Map<Stage, Counter> counters = new ConcurrentHashMap<>();

    ProgressTracker() {
        long fakeCap = 1000L;
        long initCap = 2000L;
        long extCap = 3000L;
        this.setCapacity(Stage.FAKE, fakeCap);
        this.setCapacity(Stage.INIT, initCap);
        this.setCapacity(Stage.EXT, extCap);
        // REAL gets what remains, 100000 - 1000 - 2000 - 3000 = 94000, so the four capacities add
        // up to exactly 100000.
        this.setCapacity(Stage.REAL, 100000L - fakeCap - initCap - extCap);
    }

    private Counter getCounter(Stage stage) {
        Counter counter = this.counters.get(stage);
        if (counter == null) {
            // Only a stage without a registered counter reaches this; the constructor registers
            // all four.
            throw new RuntimeException("type not exists: " + stage);
        } else {
            return counter;
        }
    }

    synchronized long totalUsed() {
        long total = 0L;

        for (Counter counter : this.counters.values()) {
            total += counter.used.get();
        }

        // The cap applies if setCapacity has replaced capacities with larger ones.
        return total > 100000L ? 100000L : total;
    }

    synchronized void setRatio(Stage stage, double ratio) {
        this.getCounter(stage).setRatio(ratio);
    }

    synchronized void setCapacity(Stage stage, long capacity) {
        // Replacing a counter resets its used amount to 0.
        this.counters.put(stage, new Counter(stage, capacity, 0L));
    }

    synchronized void recordBytes(Stage stage, long used) {
        this.getCounter(stage).setUsed(used);
    }

    enum Stage {
        REAL,
        FAKE,
        INIT,
        EXT
    }

    static class Counter {
        final AtomicLong capacity;
        final AtomicLong used;

        Counter(Stage stage, long capacity, long used) {
            this.capacity = new AtomicLong(capacity);
            this.used = new AtomicLong(used);
        }

        void setRatio(double ratio) {
            // Rounds to the nearest unit, so a ratio of 0.5 on REAL gives 47000; ratios outside 0
            // to 1 are clamped by setUsed.
            this.setUsed((long)Math.rint(ratio * this.capacity.get()));
        }

        // 将已用量限制在 [0, capacity] 内
        void setUsed(long value) {
            if (value < 0L) {
                value = 0L;
            }

            long limit = this.capacity.get();
            long clamped = value;
            if (value > limit) {
                clamped = limit;
            }

            this.used.set(clamped);
        }
    }
}
