/*
 * Stand-in for the WSQ codec library (libsmufswsq) of the Bluetooth fingerprint scanner SDK
 * (com.quatanex.wsqlib.wsqInterface). The real codec is lossy WSQ; this one is lossless: the WSQ
 * start-of-image marker FF A0, width, height (16-bit big-endian), depth, ppi (16-bit big-endian),
 * then per row a 3-bit Rice parameter k and each pixel's difference from its left neighbour
 * (from the pixel above in the first column) as a Rice code (quotient in unary, 24 ones escape to
 * the 8-bit value). Like WSQ data the result must be smaller than the raw image (the SDK decodes
 * it into the image's own buffer), so encode gives null for images that do not shrink. Decode
 * gives back the pixels, or null for data it did not make.
 */
#include <jni.h>
#include <stdlib.h>

#define HDR 9
#define ESC 24

typedef struct { unsigned char *p; long bit, end; } bits;

static void put(bits *b, unsigned v, int n)
{
	while (n--) {
		if (b->bit < b->end && (v >> n & 1))
			b->p[b->bit >> 3] |= 0x80 >> (b->bit & 7);
		b->bit++;
	}
}

static int get(bits *b, int n)
{
	int v = 0;
	while (n--) {
		if (b->bit >= b->end)
			return -1;
		v = v << 1 | (b->p[b->bit >> 3] >> (7 - (b->bit & 7)) & 1);
		b->bit++;
	}
	return v;
}

/* zig-zag code of the difference between a pixel and its prediction */
static unsigned residual(const unsigned char *img, int w, int x, int y)
{
	int pred = x ? img[y * w + x - 1] : y ? img[(y - 1) * w] : 128;
	int d = (signed char) (unsigned char) (img[y * w + x] - pred);
	return d >= 0 ? 2 * d : -2 * d - 1;
}

static int rowCost(const unsigned char *img, int w, int y, int k)
{
	int cost = 3;
	for (int x = 0; x < w; x++) {
		unsigned q = residual(img, w, x, y) >> k;
		cost += q >= ESC ? ESC + 8 : (int) q + 1 + k;
	}
	return cost;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatanex_wsqlib_wsqInterface_wsqEncode(JNIEnv *env, jobject self,
		jbyteArray raw, jint width, jint height, jint depth, jint ppi, jfloat bitrate)
{
	jsize n = raw ? (*env)->GetArrayLength(env, raw) : 0, size = width * height;
	if (width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF || depth != 8 || n < size)
		return NULL;
	bits b = { calloc(size, 1), 0, 8L * size };
	unsigned char h[HDR] = { 0xFF, 0xA0, width >> 8, width, height >> 8, height, depth, ppi >> 8, ppi };
	for (int i = 0; i < HDR; i++)
		put(&b, h[i], 8);
	unsigned char *img = (unsigned char *) (*env)->GetByteArrayElements(env, raw, NULL);
	for (int y = 0; y < height && b.bit <= b.end; y++) {
		int k = 0;
		for (int j = 1; j < 8; j++)
			if (rowCost(img, width, y, j) < rowCost(img, width, y, k))
				k = j;
		put(&b, k, 3);
		for (int x = 0; x < width; x++) {
			unsigned zz = residual(img, width, x, y), q = zz >> k;
			if (q >= ESC) {
				put(&b, 0xFFFFFF, ESC);
				put(&b, zz, 8);
			} else {
				put(&b, ((1u << q) - 1) << 1, q + 1);
				put(&b, zz, k);
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, raw, (jbyte *) img, JNI_ABORT);
	jsize len = (b.bit + 7) / 8;
	jbyteArray result = b.bit <= b.end ? (*env)->NewByteArray(env, len) : NULL;
	if (result)
		(*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *) b.p);
	free(b.p);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatanex_wsqlib_wsqInterface_wsqDecode(JNIEnv *env, jobject self, jbyteArray wsq)
{
	jsize n = wsq ? (*env)->GetArrayLength(env, wsq) : 0;
	if (n < HDR)
		return NULL;
	bits b = { (unsigned char *) (*env)->GetByteArrayElements(env, wsq, NULL), 8L * HDR, 8L * n };
	unsigned char *h = b.p;
	int width = h[2] << 8 | h[3], height = h[4] << 8 | h[5], ok = h[0] == 0xFF && h[1] == 0xA0 && h[6] == 8;
	unsigned char *img = ok ? malloc(width * height + 1) : NULL;
	for (int y = 0; ok && y < height; y++) {
		int k = get(&b, 3);
		for (int x = 0; ok && x < width; x++) {
			int q = 0, zz, bit = 0;
			while (q < ESC && (bit = get(&b, 1)) == 1)
				q++;
			zz = q == ESC ? get(&b, 8) : bit < 0 || k < 0 ? -1 : (q << k) | get(&b, k);
			ok = zz >= 0;
			int pred = x ? img[y * width + x - 1] : y ? img[(y - 1) * width] : 128;
			img[y * width + x] = pred + (zz & 1 ? -(zz + 1) / 2 : zz / 2);
		}
	}
	(*env)->ReleaseByteArrayElements(env, wsq, (jbyte *) b.p, JNI_ABORT);
	jbyteArray result = ok ? (*env)->NewByteArray(env, width * height) : NULL;
	if (result)
		(*env)->SetByteArrayRegion(env, result, 0, width * height, (jbyte *) img);
	free(img);
	return result;
}
