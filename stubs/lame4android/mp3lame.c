/*
 * Stand-in for lame4android's native library (libmp3lame.so loaded by
 * com.samsung.sample.lame4android.LameActivity): the three JNI methods starter calls,
 * handing the work on to Debian's LAME (libmp3lame-dev).
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define FRAMES 4096

static lame_global_flags *gf;
static int channels;

JNIEXPORT void JNICALL Java_com_samsung_sample_lame4android_LameActivity_initEncoder(
        JNIEnv *env, jobject self, jint numChannels, jint sampleRate, jint bitRate, jint mode, jint quality) {
    if (gf)
        lame_close(gf);
    channels = numChannels;
    gf = lame_init();
    if (!gf)
        return;
    lame_set_num_channels(gf, numChannels);
    lame_set_in_samplerate(gf, sampleRate);
    lame_set_out_samplerate(gf, sampleRate);
    lame_set_VBR(gf, vbr_off);
    lame_set_brate(gf, bitRate);
    lame_set_mode(gf, (MPEG_mode) mode);
    lame_set_quality(gf, quality);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        gf = NULL;
    }
}

/* Encodes the 16-bit little-endian PCM after the source WAV's 44-byte header; 0 on success. */
static int encode(FILE *in, FILE *out) {
    unsigned char raw[FRAMES * 2 * 2];
    short pcm[FRAMES * 2];
    unsigned char mp3[FRAMES * 5 / 4 + 7200];
    size_t frameBytes = 2 * (size_t) channels, got;
    int n;
    if (fseek(in, 44, SEEK_SET) != 0)
        return 3;
    while ((got = fread(raw, frameBytes, FRAMES, in)) > 0) {
        for (size_t i = 0; i < got * channels; i++)
            pcm[i] = (short) (raw[2 * i] | (raw[2 * i + 1] << 8));
        n = channels == 1 ? lame_encode_buffer(gf, pcm, pcm, (int) got, mp3, sizeof mp3)
                          : lame_encode_buffer_interleaved(gf, pcm, (int) got, mp3, sizeof mp3);
        if (n < 0 || fwrite(mp3, 1, n, out) != (size_t) n)
            return 4;
    }
    if (ferror(in))
        return 5;
    n = lame_encode_flush(gf, mp3, sizeof mp3);
    if (n < 0 || fwrite(mp3, 1, n, out) != (size_t) n)
        return 6;
    lame_mp3_tags_fid(gf, out); /* fills in the Info frame LAME reserved at the start */
    return 0;
}

JNIEXPORT jint JNICALL Java_com_samsung_sample_lame4android_LameActivity_encodeFile2(
        JNIEnv *env, jobject self, jstring source, jstring target) {
    if (!gf || channels < 1 || channels > 2)
        return 1;
    const char *src = (*env)->GetStringUTFChars(env, source, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *in = fopen(src, "rb");
    FILE *out = in ? fopen(dst, "w+b") : NULL;
    int rc = out ? encode(in, out) : 2;
    if (out && fclose(out) != 0 && rc == 0)
        rc = 7;
    if (in)
        fclose(in);
    (*env)->ReleaseStringUTFChars(env, source, src);
    (*env)->ReleaseStringUTFChars(env, target, dst);
    return rc;
}

JNIEXPORT void JNICALL Java_com_samsung_sample_lame4android_LameActivity_destroyEncoder(JNIEnv *env, jobject self) {
    if (gf)
        lame_close(gf);
    gf = NULL;
}
