/*
 * Stand-in for the camera vendor's media conversion library (libmediaconvert.so), which is not to be had:
 * the natives of com.tutk.module.libmediaconvert.MediaConvert, handed on to Debian's FFmpeg.
 * Video: H.264, HEVC, MPEG-4, H.263 and MJPEG access units (Annex-B for H.264 and HEVC) to RGB565.
 * Audio: the AudioConvert.AudioCodec codecs that FFmpeg offers, to and from interleaved 8- or 16-bit PCM.
 * A handle is a pointer; 0 means failure.
 */
#include "audio.h"
#include <libswscale/swscale.h>

#define JNI(name) Java_com_tutk_module_libmediaconvert_MediaConvert_##name

typedef struct {
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
} Video;

static enum AVCodecID video_id(int codec) {
    switch (codec) {
    case 0x4C: return AV_CODEC_ID_MPEG4;
    case 0x4D: return AV_CODEC_ID_H263;
    case 0x4E: return AV_CODEC_ID_H264;
    case 0x4F: return AV_CODEC_ID_MJPEG;
    case 0x50: return AV_CODEC_ID_HEVC;
    }
    return AV_CODEC_ID_NONE;
}

static void video_free(Video *v) {
    avcodec_free_context(&v->ctx);
    av_packet_free(&v->pkt);
    av_frame_free(&v->frame);
    sws_freeContext(v->sws);
    free(v);
}

JNIEXPORT jlong JNICALL JNI(nativeCreateVideoDecoder)(JNIEnv *env, jclass cls, jint codec) {
    const AVCodec *c = avcodec_find_decoder(video_id(codec));
    if (!c) return 0;
    Video *v = calloc(1, sizeof(Video));
    v->ctx = avcodec_alloc_context3(c);
    v->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY; /* a picture for each access unit, as it comes */
    v->pkt = av_packet_alloc();
    v->frame = av_frame_alloc();
    if (avcodec_open2(v->ctx, c, NULL) < 0) {
        video_free(v);
        return 0;
    }
    return (jlong)(intptr_t)v;
}

JNIEXPORT void JNICALL JNI(nativeReleaseVideoDecoder)(JNIEnv *env, jclass cls, jlong handle) {
    if (handle) video_free((Video *)(intptr_t)handle);
}

/* Decodes one access unit; on a picture writes it as RGB565 to out and {width, height} to info and returns its
 * byte count, 0 when no picture came out, -1 on error. */
JNIEXPORT jint JNICALL JNI(nativeDecodeVideo)(JNIEnv *env, jclass cls, jlong handle, jbyteArray in, jint size,
                                              jbyteArray out, jintArray info) {
    Video *v = (Video *)(intptr_t)handle;
    if (!v || !in || !out || !info || size <= 0 || size > (*env)->GetArrayLength(env, in)) return -1;
    if (av_new_packet(v->pkt, size) < 0) return -1;
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *)v->pkt->data);
    int ret = avcodec_send_packet(v->ctx, v->pkt);
    av_packet_unref(v->pkt);
    if (ret < 0 && ret != AVERROR(EAGAIN)) return -1;
    if (avcodec_receive_frame(v->ctx, v->frame) < 0) return 0;
    int w = v->frame->width, h = v->frame->height, bytes = w * h * 2;
    if (bytes > (*env)->GetArrayLength(env, out) || (*env)->GetArrayLength(env, info) < 2) {
        av_frame_unref(v->frame);
        return -1;
    }
    v->sws = sws_getCachedContext(v->sws, w, h, v->frame->format, w, h, AV_PIX_FMT_RGB565LE, SWS_BILINEAR,
                                  NULL, NULL, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    uint8_t *planes[4] = {(uint8_t *)dst};
    int strides[4] = {w * 2};
    sws_scale(v->sws, (const uint8_t *const *)v->frame->data, v->frame->linesize, 0, h, planes, strides);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    av_frame_unref(v->frame);
    jint dims[2] = {w, h};
    (*env)->SetIntArrayRegion(env, info, 0, 2, dims);
    return bytes;
}

static enum AVCodecID audio_id(int codec, int sampleFmt) {
    switch (codec) {
    case 0x86: case 0x87: return AV_CODEC_ID_AAC;
    case 0x88: return AV_CODEC_ID_AAC_LATM;
    case 0x89: return AV_CODEC_ID_PCM_MULAW;
    case 0x8A: return AV_CODEC_ID_PCM_ALAW;
    case 0x8B: return AV_CODEC_ID_ADPCM_IMA_SSI;
    case 0x8C: return sampleFmt == 0 ? AV_CODEC_ID_PCM_U8 : AV_CODEC_ID_PCM_S16LE;
    case 0x8D: return AV_CODEC_ID_SPEEX;
    case 0x8E: return AV_CODEC_ID_MP3;
    case 0x8F: return AV_CODEC_ID_ADPCM_G726;
    }
    return AV_CODEC_ID_NONE;
}

/* channelFmt and sampleFmt are AudioConvert's CHANNEL_FMT_* and SAMPLE_FMT_* (0 or 1). */
static jlong audio_create(int encode, jint codec, jint rate, jint channelFmt, jint sampleFmt) {
    return (jlong)(intptr_t)audio_open(audio_id(codec, sampleFmt), encode, rate, channelFmt == 1 ? 2 : 1,
                                       sampleFmt == 0 ? AV_SAMPLE_FMT_U8 : AV_SAMPLE_FMT_S16, codec == 0x87);
}

JNIEXPORT jlong JNICALL JNI(nativeCreateAudioDecoder)(JNIEnv *env, jclass cls, jint codec, jint rate, jint ch, jint fmt) {
    return audio_create(0, codec, rate, ch, fmt);
}

JNIEXPORT jlong JNICALL JNI(nativeCreateAudioEncoder)(JNIEnv *env, jclass cls, jint codec, jint rate, jint ch, jint fmt) {
    return audio_create(1, codec, rate, ch, fmt);
}

JNIEXPORT void JNICALL JNI(nativeReleaseAudioDecoder)(JNIEnv *env, jclass cls, jlong handle) {
    audio_free((Audio *)(intptr_t)handle);
}

JNIEXPORT void JNICALL JNI(nativeReleaseAudioEncoder)(JNIEnv *env, jclass cls, jlong handle) {
    audio_free((Audio *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL JNI(nativeDecodeAudio)(JNIEnv *env, jclass cls, jlong handle, jbyteArray in, jint size, jbyteArray out) {
    return audio_call(env, (Audio *)(intptr_t)handle, in, size, out, 0);
}

JNIEXPORT jint JNICALL JNI(nativeEncodeAudio)(JNIEnv *env, jclass cls, jlong handle, jbyteArray in, jint size, jbyteArray out) {
    return audio_call(env, (Audio *)(intptr_t)handle, in, size, out, 1);
}
