/*
 * Stand-in code shared by the native stand-ins libmediaconvert.so and libfdk_aac.so (the camera vendor's
 * audio codecs are not to be had): PCM in, coded audio out, and back, handed on to Debian's FFmpeg
 * (libavcodec, libswresample). Included by mediaconvert.c and fdk_aac.c.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

typedef struct {
    AVCodecContext *ctx;
    AVCodecParserContext *parser; /* decoder: splits a byte stream into packets */
    SwrContext *swr;              /* PCM side <-> codec side */
    AVAudioFifo *fifo;            /* encoder: samples waiting for a whole frame */
    AVFrame *frame;
    AVPacket *pkt;
    enum AVSampleFormat pcm_fmt;  /* the caller's PCM: interleaved u8 or s16 */
    int channels, adts;
    int64_t pts;
} Audio;

static const int aac_rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static int aac_rate_index(int rate) {
    for (int i = 0; i < 13; i++)
        if (aac_rates[i] == rate) return i;
    return -1;
}

static void audio_free(Audio *a) {
    if (!a) return;
    avcodec_free_context(&a->ctx);
    if (a->parser) av_parser_close(a->parser);
    swr_free(&a->swr);
    if (a->fifo) av_audio_fifo_free(a->fifo);
    av_frame_free(&a->frame);
    av_packet_free(&a->pkt);
    free(a);
}

/* Opens an encoder (encode != 0) or a decoder for id; PCM is pcm_fmt with channels interleaved. NULL on failure. */
static Audio *audio_open(enum AVCodecID id, int encode, int rate, int channels, enum AVSampleFormat pcm_fmt, int adts) {
    const AVCodec *codec = encode ? avcodec_find_encoder(id) : avcodec_find_decoder(id);
    if (!codec || rate <= 0 || channels < 1 || channels > 8) return NULL;
    Audio *a = calloc(1, sizeof(Audio));
    a->ctx = avcodec_alloc_context3(codec);
    a->frame = av_frame_alloc();
    a->pkt = av_packet_alloc();
    a->pcm_fmt = pcm_fmt;
    a->channels = channels;
    a->adts = adts;
    a->ctx->sample_rate = rate;
    av_channel_layout_default(&a->ctx->ch_layout, channels);
    if (id == AV_CODEC_ID_ADPCM_G726) {
        a->ctx->bit_rate = rate * 2;          /* 2 bits a sample: 16 kbit/s at 8 kHz */
        a->ctx->bits_per_coded_sample = 2;
    } else if (id == AV_CODEC_ID_AAC || id == AV_CODEC_ID_MP3) {
        a->ctx->bit_rate = 32000 * channels;
    }
    if (encode) {
        a->ctx->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : pcm_fmt;
        a->ctx->time_base = (AVRational){1, rate};
    } else if (id == AV_CODEC_ID_AAC && !adts) {
        /* raw AAC carries no header: the AudioSpecificConfig of AAC LC at this rate and channel count */
        int idx = aac_rate_index(rate);
        a->ctx->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
        a->ctx->extradata[0] = (uint8_t)(2 << 3 | (idx & 0xF) >> 1);
        a->ctx->extradata[1] = (uint8_t)((idx & 1) << 7 | channels << 3);
        a->ctx->extradata_size = 2;
    }
    if (avcodec_open2(a->ctx, codec, NULL) < 0) {
        audio_free(a);
        return NULL;
    }
    if (encode) {
        a->fifo = av_audio_fifo_alloc(a->ctx->sample_fmt, channels, 1024);
        if (swr_alloc_set_opts2(&a->swr, &a->ctx->ch_layout, a->ctx->sample_fmt, rate,
                                &a->ctx->ch_layout, pcm_fmt, rate, 0, NULL) < 0 || swr_init(a->swr) < 0) {
            audio_free(a);
            return NULL;
        }
    } else if (id != AV_CODEC_ID_AAC || adts) {
        a->parser = av_parser_init(id); /* raw AAC has no framing: one frame a call */
    }
    return a;
}

/* The 7-byte ADTS header of one AAC LC frame of len payload bytes. */
static void adts_header(uint8_t *h, int rate, int channels, int len) {
    int idx = aac_rate_index(rate), total = len + 7;
    h[0] = 0xFF;
    h[1] = 0xF1;
    h[2] = (uint8_t)(1 << 6 | idx << 2 | channels >> 2);
    h[3] = (uint8_t)((channels & 3) << 6 | total >> 11);
    h[4] = (uint8_t)(total >> 3);
    h[5] = (uint8_t)((total & 7) << 5 | 0x1F);
    h[6] = 0xFC;
}

/* Encodes the PCM in[0..size) and writes every packet that comes out to out; the bytes written, -1 on error. */
static int audio_encode(Audio *a, const uint8_t *in, int size, uint8_t *out, int cap) {
    int n = size / (av_get_bytes_per_sample(a->pcm_fmt) * a->channels), total = 0;
    uint8_t **conv = NULL;
    if (n > 0) {
        if (av_samples_alloc_array_and_samples(&conv, NULL, a->channels, n, a->ctx->sample_fmt, 0) < 0) return -1;
        int got = swr_convert(a->swr, conv, n, &in, n);
        if (got > 0) av_audio_fifo_write(a->fifo, (void **)conv, got);
        av_freep(&conv[0]);
        av_freep(&conv);
    }
    int fs = a->ctx->frame_size > 0 ? a->ctx->frame_size : av_audio_fifo_size(a->fifo);
    while (fs > 0 && av_audio_fifo_size(a->fifo) >= fs) {
        av_frame_unref(a->frame);
        a->frame->nb_samples = fs;
        a->frame->format = a->ctx->sample_fmt;
        av_channel_layout_copy(&a->frame->ch_layout, &a->ctx->ch_layout);
        a->frame->sample_rate = a->ctx->sample_rate;
        if (av_frame_get_buffer(a->frame, 0) < 0) return -1;
        av_audio_fifo_read(a->fifo, (void **)a->frame->data, fs);
        a->frame->pts = a->pts;
        a->pts += fs;
        if (avcodec_send_frame(a->ctx, a->frame) < 0) return -1;
        while (avcodec_receive_packet(a->ctx, a->pkt) == 0) {
            int head = a->adts ? 7 : 0;
            if (total + head + a->pkt->size > cap) {
                av_packet_unref(a->pkt);
                return -1;
            }
            if (head) adts_header(out + total, a->ctx->sample_rate, a->channels, a->pkt->size);
            memcpy(out + total + head, a->pkt->data, a->pkt->size);
            total += head + a->pkt->size;
            av_packet_unref(a->pkt);
        }
    }
    return total;
}

/* Decodes the packets in pkt and appends their PCM to out at *total; -1 on error. */
static int audio_receive(Audio *a, uint8_t *out, int cap, int *total) {
    if (avcodec_send_packet(a->ctx, a->pkt) < 0) return -1;
    while (avcodec_receive_frame(a->ctx, a->frame) == 0) {
        if (!a->swr) {
            AVChannelLayout pcm;
            av_channel_layout_default(&pcm, a->channels);
            if (swr_alloc_set_opts2(&a->swr, &pcm, a->pcm_fmt, a->ctx->sample_rate, &a->frame->ch_layout,
                                    a->frame->format, a->frame->sample_rate, 0, NULL) < 0 || swr_init(a->swr) < 0)
                return -1;
        }
        int room = (cap - *total) / (av_get_bytes_per_sample(a->pcm_fmt) * a->channels);
        uint8_t *dst = out + *total;
        int got = swr_convert(a->swr, &dst, room, (const uint8_t **)a->frame->extended_data, a->frame->nb_samples);
        if (got < 0) return -1;
        *total += got * av_get_bytes_per_sample(a->pcm_fmt) * a->channels;
        av_frame_unref(a->frame);
    }
    return 0;
}

/* Decodes the coded audio in[0..size) into PCM in out; the bytes written, -1 on error. */
static int audio_decode(Audio *a, const uint8_t *in, int size, uint8_t *out, int cap) {
    int total = 0;
    if (!a->parser) {
        a->pkt->data = (uint8_t *)in;
        a->pkt->size = size;
        return audio_receive(a, out, cap, &total) < 0 ? -1 : total;
    }
    while (size > 0) {
        int used = av_parser_parse2(a->parser, a->ctx, &a->pkt->data, &a->pkt->size, in, size,
                                    AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
        if (used < 0) return -1;
        in += used;
        size -= used;
        if (a->pkt->size > 0 && audio_receive(a, out, cap, &total) < 0) return -1;
    }
    return total;
}

/* encode or decode the first size bytes of the Java array in into out; the bytes written, -1 on error. */
static int audio_call(JNIEnv *env, Audio *a, jbyteArray in, jint size, jbyteArray out, int encode) {
    if (!a || !in || !out || size < 0 || size > (*env)->GetArrayLength(env, in)) return -1;
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    int cap = (*env)->GetArrayLength(env, out);
    int r = encode ? audio_encode(a, (uint8_t *)i, size, (uint8_t *)o, cap) : audio_decode(a, (uint8_t *)i, size, (uint8_t *)o, cap);
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return r;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}
