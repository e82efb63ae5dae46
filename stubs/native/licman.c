/* Stand-in for libLicManager.so, the JNI natives of com.nt.license.LicManager: licences are always refused. */
#include <jni.h>
JNIEXPORT jboolean JNICALL Java_com_nt_license_LicManager_obtainLicenses(JNIEnv *env, jclass cls) { (void)env; (void)cls; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_nt_license_LicManager_isTrial(JNIEnv *env, jclass cls) { (void)env; (void)cls; return JNI_TRUE; }
