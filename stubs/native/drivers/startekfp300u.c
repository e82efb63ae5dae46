/*
 * Stand-in for the FP300U scanner's JNI library (libstartekfp300u_jni) used by
 * com.ralsano.fp300u.RalsanoFP300UNDK. Connect keeps the USB file descriptor the app opened;
 * FP_Capture reads one 256 x 360 gray image from bulk endpoint 0x81 through the Linux usbfs ioctl
 * (0 when the whole image came, else -1); FP_GetImageBuffer gives it as a bottom-up 8-bit
 * 500 dpi BMP whose pixels follow the 54-byte header.
 */
#include <jni.h>
#include <string.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

#define W 256
#define H 360
#define CLS(m) Java_com_ralsano_fp300u_RalsanoFP300UNDK_##m

static int fd = -1;
static unsigned char image[W * H];

JNIEXPORT void JNICALL CLS(InitialSDK)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL CLS(SetFPLibraryPath)(JNIEnv *env, jobject self, jstring path) {}

JNIEXPORT jint JNICALL CLS(FP_1ConnectCaptureDriver)(JNIEnv *env, jobject self, jint usbFd)
{
	fd = usbFd;
	return usbFd >= 0 ? 0 : -1;
}

JNIEXPORT void JNICALL CLS(FP_1DisconnectCaptureDriver)(JNIEnv *env, jobject self)
{
	fd = -1;
}

JNIEXPORT jint JNICALL CLS(FP_1Capture)(JNIEnv *env, jobject self)
{
	struct usbdevfs_bulktransfer bulk = { 0x81, W * H, 1000, image };
	if (fd < 0)
		return -1;
	return ioctl(fd, USBDEVFS_BULK, &bulk) == W * H ? 0 : -1;
}

static void put32(unsigned char *p, unsigned v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

JNIEXPORT void JNICALL CLS(FP_1GetImageBuffer)(JNIEnv *env, jobject self, jbyteArray buf)
{
	static unsigned char bmp[54 + W * H];
	memset(bmp, 0, 54);
	bmp[0] = 'B'; bmp[1] = 'M';
	put32(bmp + 2, sizeof bmp); put32(bmp + 10, 54); put32(bmp + 14, 40);
	put32(bmp + 18, W); put32(bmp + 22, H);
	bmp[26] = 1; bmp[28] = 8;
	put32(bmp + 34, W * H); put32(bmp + 38, 19685); put32(bmp + 42, 19685); /* 500 dpi in pixels per metre */
	for (int y = 0; y < H; y++)
		memcpy(bmp + 54 + (H - 1 - y) * W, image + y * W, W);
	jsize n = (*env)->GetArrayLength(env, buf);
	(*env)->SetByteArrayRegion(env, buf, 0, n < (jsize) sizeof bmp ? n : (jsize) sizeof bmp, (jbyte *) bmp);
}
