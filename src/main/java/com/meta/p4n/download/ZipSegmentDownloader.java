/*
 * Plans a partial download of a zip file as a list of byte ranges. createFromSegments first
 * reports the names the entry filter accepts, then turns each entry with a non-negative stage into
 * a range and adds the bytes before the first entry. It joins touching ranges of equal stage, cuts
 * everything at segEnd and into pieces of about segSize, and orders the pieces by descending
 * stage. The finished list, file key, size and header bytes go into the inherited fields of a new
 * downloader.
 */
package com.meta.p4n.download;

import com.meta.android.mpg.mix.callback.EntryFilter;
import com.meta.android.mpg.mix.callback.EntrySetConsumer;
import com.meta.android.mpg.mix.callback.EntryStageResolver;
import com.meta.android.mpg.mix.logging.SdkLog;
import com.meta.android.mpg.mix.zip.ZipEntryInfo;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ZipSegmentDownloader extends SegmentDownloader {
    private static int compareByStart(Segment first, Segment second) {
        return Long.compare(first.start, second.start);
    }

    // 按阶段值从大到小排序
    private static int compareByStage(Segment first, Segment second) {
        // The subtraction order gives descending stage; Collections.sort is stable, so pieces of
        // one stage keep their start order.
        return second.stage - first.stage;
    }

    static ZipSegmentDownloader create(File file, RandomAccessFile raf) {
        return SegmentDownloader.readFrom(new ZipSegmentDownloader(), file, raf);
    }

    static ZipSegmentDownloader createFromSegments(List<ZipEntryInfo> entries, EntryFilter entryFilter, EntrySetConsumer setConsumer, EntryStageResolver stageResolver, String fileKey, byte[] headerBytes, long segEnd, long fileSize, long segSize) {
        ZipSegmentDownloader downloader = new ZipSegmentDownloader();
        List<Segment> merged = new ArrayList<>();
        Set<String> selected = new HashSet<>();

        for (ZipEntryInfo entry : entries) {
            // Selection by the filter is separate from the staging below: a rejected name can
            // still become a range and an accepted one can be left out.
            if (entryFilter.accept(entry.name)) {
                selected.add(entry.name);
            }
        }

        setConsumer.accept(selected);
        // Entries with a negative stage still count here, so the leading range ends at the
        // earliest entry of all. With no entries the value stays Long.MAX_VALUE, and the leading
        // range then covers everything up to segEnd.
        long firstStart = Long.MAX_VALUE;

        for (ZipEntryInfo entry : entries) {
            int stage = stageResolver.resolve(entry.name);
            long start = entry.start;
            if (start < firstStart) {
                firstStart = start;
            }

            if (stage >= 0) {
                merged.add(new Segment(entry.start, entry.end, stage));
            }
        }

        // 第一个条目之前的数据单独作为一段
        if (firstStart > 0L) {
            // The leading range always gets stage 0.
            merged.add(new Segment(0L, firstStart, 0));
        }

        Collections.sort(merged, (left, right) -> compareByStart(left, right));

        // 合并首尾相接且阶段相同的段
        Iterator<Segment> iterator = merged.iterator();
        Segment previous = null;
        while (iterator.hasNext()) {
            Segment current = iterator.next();
            boolean joined = false;
            // Only exactly touching ranges join; overlapping ones stay separate. For example,
            // [0,100) stage 0, [100,300) stage 1 and [300,500) stage 1 become [0,100) and
            // [100,500).
            if (previous != null && previous.end == current.start && previous.stage == current.stage) {
                previous.end = current.end;
                // The list can only be changed during the loop through the iterator; previous
                // keeps pointing at the widened range.
                iterator.remove();
                joined = true;
            }

            if (!joined) {
                previous = current;
            }
        }

        // 按 segSize 切分，剩余不足半段时并入最后一段
        List<Segment> pieces = new ArrayList<>();
        for (Segment segment : merged) {
            // Ranges starting at or past segEnd are dropped, and longer ones are trimmed to end
            // there.
            if (segment.start >= segEnd) {
                continue;
            }

            if (segment.end > segEnd) {
                segment.end = segEnd;
            }

            long position = segment.start;

            while (position < segment.end) {
                long length = Math.min(segSize, segment.end - position);
                long pieceEnd = position + length;
                Segment piece = new Segment(position, pieceEnd, segment.stage);
                pieces.add(piece);
                position = pieceEnd;
                // When less than half a segSize remains, it is folded into the current piece. With
                // segSize 100, [100,240) yields one piece [100,240), since only 40 remain after
                // the first 100. [0,260) yields [0,100), [100,200) and [200,260), because 60 is
                // not less than 50.
                if (segment.end - position < segSize / 2L) {
                    piece.end = segment.end;
                    break;
                }
            }
        }

        Collections.sort(pieces, (left, right) -> compareByStage(left, right));
        long totalSize = 0L;

        for (Segment piece : pieces) {
            totalSize += piece.end - piece.start;
            SdkLog.debug("<h4xd6d> %s", piece);
        }

        // Logs the planned total; the last value is the number of pieces.
        SdkLog.debug("<h4xd6d> initZipFrom fileSize:%s, totalDownloadSize:%s, segEnd:%s, segSize:%s, sigInfoSize:%s", fileSize, totalSize, segEnd, segSize, pieces.size());
        downloader.segments.addAll(pieces);
        downloader.fileKey = fileKey;
        downloader.fileSize = fileSize;
        downloader.headerBytes = headerBytes;
        return downloader;
    }

    @Override
    ZipSegmentDownloader writeTo(RandomAccessFile file, long offset, boolean flush) throws BytesException, FileException {
        super.writeTo(file, offset, flush);
        return this;
    }

    @Override
    SegmentDownloader.Chunk nextChunk() {
        return super.nextChunk();
    }

    @Override
    boolean isReady() {
        return super.isReady();
    }

    private static class Segment extends SegmentDownloader.Chunk {
        private volatile int stage;

        private Segment(long start, long end, int stage) {
            super(start, end, 0L);
            this.stage = stage;
        }
    }
}
