/*
 * Stand-in for the fingerprint sensor JNI libraries libjnisgfdu06 (ValdaTor.Driver.Fdu06ISensor)
 * and libjnisgfdu07 (Fdu07ISensor, Fdu07aISensor); SENSOR_CLASSES names the classes to export.
 * Plain image work: the frame-to-image "modify" scales the frame window to the image size given
 * at init (nearest pixel), the brightness table is linear with brightness 50 at the firmware
 * exposure, quality is the image's contrast (standard deviation, 0..100), unsharp mask is a 3x3
 * sharpening, black-level compensation clears pixels at or above the threshold to white, and the
 * Bayer conversion keeps the green samples of each 2x2 cell.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

static int frameW, frameH, imageW, imageH;

static jlong create(void) { return 0; }

static jlong init(jint fw, jint fh, jint iw, jint ih)
{
	if (fw <= 0 || fh <= 0 || iw <= 0 || ih <= 0)
		return 3;
	frameW = fw; frameH = fh; imageW = iw; imageH = ih;
	return 0;
}

static jlong modify(JNIEnv *env, jbyteArray src, jbyteArray dst)
{
	if (!frameW || (*env)->GetArrayLength(env, src) < frameW * frameH || (*env)->GetArrayLength(env, dst) < imageW * imageH)
		return 3;
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL), *d = (*env)->GetByteArrayElements(env, dst, NULL);
	for (int y = 0; y < imageH; y++)
		for (int x = 0; x < imageW; x++)
			d[y * imageW + x] = s[(y * frameH / imageH) * frameW + x * frameW / imageW];
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	return 0;
}

static jboolean range(JNIEnv *env, jint exposure, jintArray table)
{
	jsize n = (*env)->GetArrayLength(env, table);
	if (exposure <= 0 || n < 101)
		return JNI_FALSE;
	jint *t = (*env)->GetIntArrayElements(env, table, NULL);
	for (int i = 0; i <= 100; i++)
		t[i] = exposure * i / 50;
	(*env)->ReleaseIntArrayElements(env, table, t, 0);
	return JNI_TRUE;
}

static jint quality(JNIEnv *env, jint w, jint h, jbyteArray img)
{
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, img) < w * h)
		return 0;
	jbyte *p = (*env)->GetByteArrayElements(env, img, NULL);
	double sum = 0, sq = 0;
	for (int i = 0; i < w * h; i++) {
		double v = (unsigned char) p[i];
		sum += v; sq += v * v;
	}
	(*env)->ReleaseByteArrayElements(env, img, p, JNI_ABORT);
	double mean = sum / (w * h), sd = sqrt(sq / (w * h) - mean * mean);
	return sd >= 64 ? 100 : (jint) (sd * 100 / 64);
}

static void unsharp(JNIEnv *env, jint w, jint h, jbyteArray img)
{
	if (w < 3 || h < 3 || (*env)->GetArrayLength(env, img) < w * h)
		return;
	jbyte *p = (*env)->GetByteArrayElements(env, img, NULL);
	unsigned char *c = malloc(w * h);
	memcpy(c, p, w * h);
	for (int y = 1; y < h - 1; y++)
		for (int x = 1; x < w - 1; x++) {
			int i = y * w + x;
			int v = 5 * c[i] - c[i - 1] - c[i + 1] - c[i - w] - c[i + w];
			p[i] = (jbyte) (v < 0 ? 0 : v > 255 ? 255 : v);
		}
	free(c);
	(*env)->ReleaseByteArrayElements(env, img, p, 0);
}

static void blc(JNIEnv *env, jbyteArray img, jint w, jint h, jlong threshold)
{
	jsize n = (*env)->GetArrayLength(env, img);
	jbyte *p = (*env)->GetByteArrayElements(env, img, NULL);
	for (int i = 0; i < w * h && i < n; i++)
		if ((unsigned char) p[i] >= threshold)
			p[i] = (jbyte) 255;
	(*env)->ReleaseByteArrayElements(env, img, p, 0);
}

static void bayer(JNIEnv *env, jint w, jint h, jbyteArray img)
{
	if ((*env)->GetArrayLength(env, img) < w * h)
		return;
	jbyte *p = (*env)->GetByteArrayElements(env, img, NULL);
	for (int y = 0; y + 1 < h; y += 2)
		for (int x = 0; x + 1 < w; x += 2) {
			unsigned char *r0 = (unsigned char *) p + y * w + x, *r1 = r0 + w;
			unsigned char g = (r0[1] + r1[0]) / 2;
			r0[0] = r0[1] = r1[0] = r1[1] = g;
		}
	(*env)->ReleaseByteArrayElements(env, img, p, 0);
}

#define SENSOR(C) \
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_##C##_jniIsensor_1Create(JNIEnv *e, jobject o) { return create(); } \
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_##C##_jniIsensor_1Terminate(JNIEnv *e, jobject o) { frameW = 0; return 0; } \
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_##C##_jniDoModify(JNIEnv *e, jobject o, jbyteArray s, jbyteArray d) \
	{ return modify(e, s, d); } \
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_##C##_jniInitDevice(JNIEnv *e, jobject o, jbyteArray fw, jint yfix, jlong dpi, \
	jint contrast, jint brightness, jlong exposure, jint gain, jlong fx, jlong fy, jint fsize, jint fw_, jint fh, jint isize, \
	jint iw, jint ih, jint bg, jint sat) { return init(fw_, fh, iw, ih); } \
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_##C##_jniBrightnessUtilGetDefaultExposure(JNIEnv *e, jobject o, jint m, jint c) \
	{ return 500; } \
JNIEXPORT jboolean JNICALL Java_ValdaTor_Driver_##C##_jniBrightnessUtilGetBrightnessRange(JNIEnv *e, jobject o, jint m, \
	jint c, jint time, jint exposure, jintArray t) { return range(e, exposure, t); } \
JNIEXPORT jint JNICALL Java_ValdaTor_Driver_##C##_IprocUtilCheckImageQuality2(JNIEnv *e, jobject o, jint w, jint h, \
	jbyteArray i) { return quality(e, w, h, i); } \
JNIEXPORT void JNICALL Java_ValdaTor_Driver_##C##_IprocUtilUnsharpMask(JNIEnv *e, jobject o, jint w, jint h, jbyteArray i) \
	{ unsharp(e, w, h, i); } \
JNIEXPORT void JNICALL Java_ValdaTor_Driver_##C##_BlcPixelCompensation(JNIEnv *e, jobject o, jbyteArray i, jint w, jint h, \
	jlong t) { blc(e, i, w, h, t); } \
JNIEXPORT void JNICALL Java_ValdaTor_Driver_##C##_Bayer2GrayConvertGreen(JNIEnv *e, jobject o, jint w, jint h, jbyteArray i) \
	{ bayer(e, w, h, i); }

SENSOR_CLASSES
