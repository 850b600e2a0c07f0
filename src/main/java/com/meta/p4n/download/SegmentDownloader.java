/*
 * Holds a download plan: the file's key and size, the tail bytes written last, and each segment's
 * range and written bytes. writeTo stores it after the data and ends it with its own offset, which
 * readFrom finds in the last 8 bytes after a restart. nextChunk hands workers each unfinished
 * segment once.
 */
package com.meta.p4n.download;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// 分段计划：文件的各段及其已下载的字节数，可保存到文件中以便续传
abstract class SegmentDownloader {
    final List<Chunk> segments = new ArrayList<>();
    String fileKey;
    long fileSize;
    // 不在分段中下载的文件尾部，完成时写入
    byte[] headerBytes;
    private int next;

    // 读出 writeTo 保存的计划（文件最后 8 字节为计划的位置）；没有或已损坏时返回 null
    static <T extends SegmentDownloader> T readFrom(T downloader, File file, RandomAccessFile raf) {
        // Any IOException or RuntimeException, such as an offset past the end or a negative
        // length, returns null; the downloader passed in may by then hold part of the data.
        try {
            if (file.length() < 8L) {
                return null;
            }
            raf.seek(file.length() - 8L);
            raf.seek(raf.readLong());
            downloader.fileKey = raf.readUTF();
            downloader.fileSize = raf.readLong();
            downloader.headerBytes = new byte[raf.readInt()];
            raf.readFully(downloader.headerBytes);
            for (int count = raf.readInt(); count > 0; count--) {
                downloader.segments.add(new Chunk(raf.readLong(), raf.readLong(), raf.readLong()));
            }
            return downloader;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // 在 offset 处写入计划，之后的内容截去
    synchronized SegmentDownloader writeTo(RandomAccessFile file, long offset, boolean flush) throws BytesException, FileException {
        // Layout: UTF key, size, header length and bytes, segment count, then start, end and
        // downloaded for each segment, ending with offset for readFrom. A key over 65535 UTF bytes
        // fails here as BytesException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(fileKey);
            out.writeLong(fileSize);
            out.writeInt(headerBytes.length);
            out.write(headerBytes);
            out.writeInt(segments.size());
            for (Chunk chunk : segments) {
                out.writeLong(chunk.start);
                out.writeLong(chunk.end);
                out.writeLong(chunk.downloaded);
            }
            out.writeLong(offset);
        } catch (IOException e) {
            throw new BytesException(e);
        }

        try {
            file.seek(offset);
            file.write(bytes.toByteArray());
            // setLength cuts off a longer earlier plan, and flush syncs the file to the device.
            file.setLength(offset + bytes.size());
            if (flush) {
                file.getFD().sync();
            }
        } catch (IOException e) {
            throw new FileException("write plan at " + offset, e);
        }
        return this;
    }

    // 依次交出尚未下载完的段，每段只交出一次
    synchronized Chunk nextChunk() {
        // next only moves forward, so once the list is passed, every call returns null.
        while (next < segments.size()) {
            Chunk chunk = segments.get(next++);
            if (!chunk.isDone()) {
                return chunk;
            }
        }
        return null;
    }

    /**
     * Not synchronized; it reads the volatile counts and returns true for an empty list.
     */
    boolean isReady() {
        for (Chunk chunk : segments) {
            if (!chunk.isDone()) {
                return false;
            }
        }
        return true;
    }

    // 文件中 [start, end) 的一段，downloaded 为已写入的字节数
    static class Chunk {
        /**
         * Volatile because workers raise downloaded while report and writeTo read it.
         */
        volatile long start;
        volatile long end;
        volatile long downloaded;

        Chunk(long start, long end, long downloaded) {
            this.start = start;
            this.end = end;
            this.downloaded = downloaded;
        }

        boolean isDone() {
            // Example: [0, 524288) with 524288 downloaded is done.
            return start + downloaded >= end;
        }

        @Override
        public String toString() {
            return "[" + start + ", " + end + ") downloaded:" + downloaded;
        }
    }
}
