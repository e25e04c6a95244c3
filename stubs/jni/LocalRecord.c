/*
 * Stand-in for the camera vendor's MP4 recording library (libLocalRecord.so), which is not to be had: the natives
 * of com.tutk.mp4v2.MP4V2, handed on to FFmpeg's MP4 muxer (libavformat). Video samples are H.264 access units in
 * Annex-B form, the first a key frame with its SPS and PPS; audio samples are AAC frames, ADTS or raw. Each sample
 * is stamped with the milliseconds since the file's first sample. A handle is a slot number; -1 means failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libavformat/avformat.h>

#define JNI(name) Java_com_tutk_mp4v2_MP4V2_##name
#define SLOTS 16

typedef struct {
    AVFormatContext *fmt;
    AVStream *video, *audio;
    int started;          /* header written: no more tracks */
    int64_t origin;       /* clock at the first sample, ms */
    int64_t video_ts, audio_ts;
} Record;

static Record *slots[SLOTS];

static Record *record(jint handle) {
    return handle >= 0 && handle < SLOTS ? slots[handle] : NULL;
}

static int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL JNI(nativeOpen)(JNIEnv *env, jobject self, jstring path) {
    int i = 0;
    while (i < SLOTS && slots[i]) i++;
    if (i == SLOTS || !path) return -1;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    AVFormatContext *fmt = NULL;
    if (avformat_alloc_output_context2(&fmt, NULL, "mp4", file) >= 0 && avio_open(&fmt->pb, file, AVIO_FLAG_WRITE) >= 0) {
        slots[i] = calloc(1, sizeof(Record));
        slots[i]->fmt = fmt;
        slots[i]->video_ts = slots[i]->audio_ts = -1;
    } else {
        avformat_free_context(fmt);
        i = -1;
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    return i;
}

static AVStream *add_track(Record *r, enum AVMediaType type, enum AVCodecID id) {
    if (!r || r->started) return NULL;
    AVStream *st = avformat_new_stream(r->fmt, NULL);
    if (!st) return NULL;
    st->codecpar->codec_type = type;
    st->codecpar->codec_id = id;
    st->time_base = (AVRational){1, 1000};
    return st;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetVideoTrack)(JNIEnv *env, jobject self, jint handle, jint w, jint h) {
    Record *r = record(handle);
    if (!r || r->video || !(r->video = add_track(r, AVMEDIA_TYPE_VIDEO, AV_CODEC_ID_H264))) return JNI_FALSE;
    r->video->codecpar->width = w;
    r->video->codecpar->height = h;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetAudioTrack)(JNIEnv *env, jobject self, jint handle, jint rate, jint channels) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    Record *r = record(handle);
    int idx = 0;
    while (idx < 13 && rates[idx] != rate) idx++;
    if (!r || r->audio || idx == 13 || channels < 1 || channels > 7
        || !(r->audio = add_track(r, AVMEDIA_TYPE_AUDIO, AV_CODEC_ID_AAC))) return JNI_FALSE;
    AVCodecParameters *par = r->audio->codecpar;
    par->sample_rate = rate;
    av_channel_layout_default(&par->ch_layout, channels);
    par->frame_size = 1024;
    /* AudioSpecificConfig of AAC LC */
    par->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
    par->extradata[0] = (uint8_t)(2 << 3 | idx >> 1);
    par->extradata[1] = (uint8_t)((idx & 1) << 7 | channels << 3);
    par->extradata_size = 2;
    return JNI_TRUE;
}

static void write_sample(JNIEnv *env, Record *r, AVStream *st, int64_t *last, jbyteArray data, jint start, jint len) {
    if (!r || !st || !data || start < 0 || len <= 0 || start + len > (*env)->GetArrayLength(env, data)) return;
    if (!r->started) {
        if (avformat_write_header(r->fmt, NULL) < 0) return;
        r->started = 1;
        r->origin = now_ms();
    }
    AVPacket *pkt = av_packet_alloc();
    av_new_packet(pkt, len);
    (*env)->GetByteArrayRegion(env, data, start, len, (jbyte *)pkt->data);
    if (st == r->audio && len > 7 && pkt->data[0] == 0xFF && (pkt->data[1] & 0xF0) == 0xF0) {
        int head = pkt->data[1] & 1 ? 7 : 9; /* ADTS header, without or with CRC */
        memmove(pkt->data, pkt->data + head, len - head);
        av_shrink_packet(pkt, len - head);
    }
    int64_t ts = now_ms() - r->origin;
    if (*last >= 0 && ts <= *last) ts = *last + 1;
    *last = ts;
    pkt->pts = pkt->dts = ts;
    pkt->stream_index = st->index;
    if (st == r->video && len > 4) {
        /* a key frame starts with SPS (7), PPS (8) or IDR (5) NAL units */
        int nal = pkt->data[pkt->data[2] == 1 ? 3 : 4] & 0x1F;
        if (nal == 5 || nal == 7 || nal == 8) pkt->flags |= AV_PKT_FLAG_KEY;
    }
    av_packet_rescale_ts(pkt, (AVRational){1, 1000}, st->time_base);
    av_write_frame(r->fmt, pkt);
    av_packet_free(&pkt);
}

JNIEXPORT void JNICALL JNI(nativeWriteH264Video)(JNIEnv *env, jobject self, jint handle, jbyteArray data, jint start, jint len) {
    Record *r = record(handle);
    if (r) write_sample(env, r, r->video, &r->video_ts, data, start, len);
}

JNIEXPORT void JNICALL JNI(nativeWriteH264Audio)(JNIEnv *env, jobject self, jint handle, jbyteArray data, jint start, jint len) {
    Record *r = record(handle);
    if (r) write_sample(env, r, r->audio, &r->audio_ts, data, start, len);
}

/* The stamp of the last video sample written, ms since the file's first sample; -1 before any. */
JNIEXPORT jlong JNICALL JNI(nativeGetVideoTimeStamp)(JNIEnv *env, jobject self, jint handle) {
    Record *r = record(handle);
    return r ? r->video_ts : -1;
}

JNIEXPORT jlong JNICALL JNI(nativeGetAudioTimeStamp)(JNIEnv *env, jobject self, jint handle) {
    Record *r = record(handle);
    return r ? r->audio_ts : -1;
}

JNIEXPORT void JNICALL JNI(nativeClose)(JNIEnv *env, jobject self, jint handle) {
    Record *r = record(handle);
    if (!r) return;
    if (r->started) av_write_trailer(r->fmt);
    avio_closep(&r->fmt->pb);
    avformat_free_context(r->fmt);
    free(r);
    slots[handle] = NULL;
}
