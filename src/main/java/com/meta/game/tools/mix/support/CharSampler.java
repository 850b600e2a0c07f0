/*
 * Builds fixed-length strings by taking every other character of the input and padding with '0'.
 */
package com.meta.game.tools.mix.support;

/**
 * 字符抽样工具
 */
public class CharSampler {

    /**
     * 奇数位抽样，结果倒序，不足长度补 '0'
     *
     * @param input 输入字符串
     * @param sampleSize 期望输出的长度
     * @return 结果
     */
    public static String oddChars(String input, int sampleSize) {
        final StringBuilder builder = new StringBuilder();

        // Indices 1, 3, 5 and so on are taken until sampleSize characters are collected; a
        // sampleSize of zero or less yields an empty string.
        for (int i = 1; i < input.length(); i += 2) {
            if (builder.length() >= sampleSize) {
                break;
            }

            builder.append(input.charAt(i));
        }

        // Reversal happens before padding, so the zeros always trail: "abcdefg" with size 4 gives
        // "bdf", then "fdb", then "fdb0".
        builder.reverse();

        while (builder.length() < sampleSize) {
            builder.append('0');
        }

        return builder.toString();
    }

    /**
     * 偶数位抽样，不足长度补 '0'
     *
     * @param input 输入字符串
     * @param sampleSize 期望输出的长度
     * @return 结果
     */
    public static String evenChars(String input, int sampleSize) {
        final StringBuilder builder = new StringBuilder();

        // Works like oddChars but starts at index 0 and does not reverse: "abcdefg" with size 3
        // gives "ace".
        for (int i = 0; i < input.length(); i += 2) {
            if (builder.length() >= sampleSize) {
                break;
            }

            builder.append(input.charAt(i));
        }

        while (builder.length() < sampleSize) {
            builder.append('0');
        }

        return builder.toString();
    }
}
