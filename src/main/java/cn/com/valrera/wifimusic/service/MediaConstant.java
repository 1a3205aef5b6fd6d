/*
 * Byte codes for player states, used as MediaControl's playStatus and as the state it sends to
 * screens.
 */
package cn.com.valrera.wifimusic.service;

public class MediaConstant {

    /**
     * 播放状态
     * 
     */
    public static class playstatus {
        public static final byte playing = 1;
        public static final byte pause   = 2;
        public static final byte stop    = 4;
        public static final byte prepare    = 5;
    }
}
