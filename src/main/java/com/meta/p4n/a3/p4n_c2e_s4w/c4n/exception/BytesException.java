/*
 * Checked error that SegmentDownloader.writeTo raises when serializing its plan fails.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

// 数据无法编码为字节
public class BytesException extends Exception {
    public BytesException(Throwable cause) {
        super(cause);
    }
}
