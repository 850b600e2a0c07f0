/*
 * Mutable static settings: app key and game id strings, int ad slot ids read by MySdk, and a play
 * flag.
 */
package com.ralrirex;

public class Id {
    public static String appKey = "YOUR_APP_KEY";//app_key
    public static String gameId = "YOUR_GAME_ID";

    public static int reward =999113300;
    public static int insert = 999113301;
    public static int fullscreen = 999113301;
    public static int banner = 0;
    public static  boolean isPlay = false;
}
