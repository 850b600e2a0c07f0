package com.meta.game.tools.mix.support;

import android.util.Base64;

/**
 * 字符串解码工具类
 */
public class StringDecoder {

    /**
     * 字符串解码
     *
     * @param encodedString 编码字符串
     * @return 解码结果
     */
    public static String decode(String encodedString) {
        return new String(Base64.decode(encodedString, Base64.DEFAULT));
    }
}
