/*
 * Checked error that SegmentDownloader.writeTo raises when writing the plan fails.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

// 读写文件失败
public class FileException extends Exception {
    public FileException(String message, Throwable cause) {
        super(message, cause);
    }
}
