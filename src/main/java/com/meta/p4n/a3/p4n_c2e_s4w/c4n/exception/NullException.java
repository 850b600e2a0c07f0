/*
 * Checked error that DownloadTask.Builder raises when the file or url is missing.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

// 必需的参数为空
public class NullException extends Exception {
    public NullException(String name) {
        super(name + " is null");
    }
}
