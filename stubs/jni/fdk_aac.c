/*
 * Stand-in for the camera vendor's AAC encoder library (libfdk_aac.so), which is not to be had: the natives of
 * com.tutk.fdk.AACEnc, handed on to FFmpeg's AAC encoder. PCM in is interleaved 16-bit; AAC out is ADTS frames
 * (AAC LC). A handle is a slot number; -1 means failure.
 */
#include "audio.h"

#define JNI(name) Java_com_tutk_fdk_AACEnc_##name
#define SLOTS 16

static Audio *slots[SLOTS];

JNIEXPORT jint JNICALL JNI(nativeInitial)(JNIEnv *env, jobject self, jint rate, jint channels) {
    for (int i = 0; i < SLOTS; i++) {
        if (slots[i]) continue;
        if (aac_rate_index(rate) < 0 || !(slots[i] = audio_open(AV_CODEC_ID_AAC, 1, rate, channels, AV_SAMPLE_FMT_S16, 1)))
            return -1;
        return i;
    }
    return -1;
}

JNIEXPORT jint JNICALL JNI(nativeEncode)(JNIEnv *env, jobject self, jint handle, jbyteArray in, jint size, jbyteArray out) {
    return handle >= 0 && handle < SLOTS ? audio_call(env, slots[handle], in, size, out, 1) : -1;
}

JNIEXPORT void JNICALL JNI(nativeDeInitial)(JNIEnv *env, jobject self, jint handle) {
    if (handle < 0 || handle >= SLOTS) return;
    audio_free(slots[handle]);
    slots[handle] = NULL;
}
