/*
 * Adds audio terms to MediaConvert: an enum pairing each audio codec with the integer code that
 * the native calls take, a reverse lookup from that code, and int constants for sample rate,
 * sample format and channel layout.
 */
package com.tutk.module.libmediaconvert;

public class AudioConvert extends MediaConvert {
    /** 音频编码 **/
    public enum AudioCodec
    {
        AUDIO_CODEC_NONE(0),
        AUDIO_CODEC_AAC_RAW(0x86),
        AUDIO_CODEC_AAC_ADTS(0x87),
        AUDIO_CODEC_AAC_LATM(0x88),
        AUDIO_CODEC_G711U(0x89),
        AUDIO_CODEC_G711A(0x8A),
        AUDIO_CODEC_ADPCM(0x8B),
        AUDIO_CODEC_PCM(0x8C),
        AUDIO_CODEC_SPEEX(0x8D),
        AUDIO_CODEC_MP3(0x8E),
        AUDIO_CODEC_G726(0x8F);

        private int mValue = 0;
        private AudioCodec(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }

        /**
         * Checks each known code in turn, so 0x87 gives AUDIO_CODEC_AAC_ADTS, while 0 or any
         * unlisted code such as 0x90 or a negative value gives AUDIO_CODEC_NONE.
         */
        public static AudioCodec getAudioCodec(int value)
        {
            if(value == AUDIO_CODEC_AAC_ADTS.getValue())
                return AUDIO_CODEC_AAC_ADTS;
            if(value == AUDIO_CODEC_AAC_LATM.getValue())
                return AUDIO_CODEC_AAC_LATM;
            if(value == AUDIO_CODEC_AAC_RAW.getValue())
                return AUDIO_CODEC_AAC_RAW;
            if(value == AUDIO_CODEC_G711U.getValue())
                return AUDIO_CODEC_G711U;
            if(value == AUDIO_CODEC_G711A.getValue())
                return AUDIO_CODEC_G711A;
            if(value == AUDIO_CODEC_ADPCM.getValue())
                return AUDIO_CODEC_ADPCM;
            if(value == AUDIO_CODEC_PCM.getValue())
                return AUDIO_CODEC_PCM;
            if(value == AUDIO_CODEC_SPEEX.getValue())
                return AUDIO_CODEC_SPEEX;
            if(value == AUDIO_CODEC_MP3.getValue())
                return AUDIO_CODEC_MP3;
            if(value == AUDIO_CODEC_G726.getValue())
                return AUDIO_CODEC_G726;
            return AUDIO_CODEC_NONE;
        }
    }


    /** 音频采样率 **/
    public final static int SAMPLE_RATE_8K = 8*1000;
    /**
     * Rates are in hertz, so 16*1000 is 16000 samples per second.
     */
    public final static int SAMPLE_RATE_16K= 16*1000;
    /** 音频采样格式 **/
    public final static int SAMPLE_FMT_8 = 0;
    /**
     * Format values are selector codes 0 and 1, not bit depths.
     */
    public final static int SAMPLE_FMT_16 = 1;
    /** 音频声道 **/
    public final static int CHANNEL_FMT_MONO = 0;
    /**
     * Channel values are selector codes too, so stereo is 1, not a channel count of 2.
     */
    public final static int CHANNEL_FMT_STERO = 1;
}
