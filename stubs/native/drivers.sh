#!/bin/bash
# Stand-ins for the scanner drivers' JNI libraries (sources in stubs/native/drivers, see each file's
# top): libsmufswsq (WSQ codec), libstartekfp300u_jni, libjnisgfdu06, libjnisgfdu07, and empty
# libraries for the names the Futronic module loads before using its (stood-in) SDK.
# usage: bash -e drivers.sh <repo-dir> <out-dir>
set -e
SRC=$(cd "$1" && pwd)/stubs/native/drivers; OUT=$(mkdir -p "$2" && cd "$2" && pwd)
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$(ls -d /usr/lib/jvm/*/include | head -1)")
CF="-shared -fPIC -O1 -I$JH/include -I$JH/include/linux"
gcc $CF -o "$OUT/libsmufswsq.so" "$SRC/smufswsq.c"
gcc $CF -o "$OUT/libstartekfp300u_jni.so" "$SRC/startekfp300u.c"
gcc $CF "-DSENSOR_CLASSES=SENSOR(Fdu06ISensor)" -o "$OUT/libjnisgfdu06.so" "$SRC/sgfdu.c" -lm
gcc $CF "-DSENSOR_CLASSES=SENSOR(Fdu07ISensor) SENSOR(Fdu07aISensor)" -o "$OUT/libjnisgfdu07.so" "$SRC/sgfdu.c" -lm
for L in usb-1.0 ftrScanAPI ftrMathAPIAndroid ftrScanApiAndroidJni; do
	gcc -shared -fPIC -o "$OUT/lib$L.so" "$SRC/futronic.c"
done
