/*
 * Stand-in for the native libraries the Futronic scanner module loads before it uses the Futronic
 * SDK (libusb-1.0, libftrScanAPI, libftrMathAPIAndroid, libftrScanApiAndroidJni). The SDK's Java
 * stand-in (stubs/java/com/futronictech) needs no natives, so these libraries only have to load.
 */
void futronic_standin(void) {}
