/*
 * Checked error whose message joins the code with the cause's text.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

// 参数无效，code 标明出错的位置
public class InvalidException extends Exception {
    public InvalidException(Throwable cause, long code) {
        super("invalid (" + code + "): " + cause, cause);
    }
}
