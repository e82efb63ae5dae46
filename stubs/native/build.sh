#!/bin/bash
# Stand-in for the SDK's native libraries: builds libNCore.so (every native the Java wrappers declare),
# the shims libNMedia, libNMediaProc, libNBiometrics, libNBiometricClient, libNDevices, libNLicensing
# (each only DT_NEEDED libNCore.so, so JNA finds every symbol through any of these names), and
# libLicManager.so (JNI natives of com.nt.license.LicManager).
# usage: bash -e build.sh <repo-dir> <out-dir>
set -e
REPO=$(cd "$1" && pwd); OUT=$(mkdir -p "$2" && cd "$2" && pwd)
SRC=$REPO/stubs/native; GEN=$OUT/gen; mkdir -p "$GEN"
python3 "$SRC/gen_natives.py" "$REPO" "$GEN/gen_natives.c"
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$(ls -d /usr/lib/jvm/*/include | head -1)")
CF="-fPIC -O1 -fvisibility=hidden -I$SRC -I$GEN -I$JH/include -I$JH/include/linux"
LIBS="-lpthread -lm"
# JPEG/PNG decoding and JPEG encoding where libjpeg/libpng are installed (else images stay encoded)
has() { echo "#include <stdio.h>
#include <$1>" | gcc -E - >/dev/null 2>&1; }
if has jpeglib.h; then CF="$CF -DHAVE_JPEG"; LIBS="$LIBS -ljpeg"; fi
if has png.h; then CF="$CF -DHAVE_PNG"; LIBS="$LIBS -lpng"; fi
pids=""
for f in "$SRC"/nrt.c "$SRC"/media.c "$SRC"/engine.c "$SRC"/plugins.c "$SRC"/bag.c "$GEN"/gen_natives*.c; do
	gcc $CF -c -o "$GEN/$(basename "$f" .c).o" "$f" & pids="$pids $!"
done
for p in $pids; do wait $p; done
gcc -shared -o "$OUT/libNCore.so" "$GEN"/*.o $LIBS -Wl,-soname,libNCore.so
echo 'void nstandin_shim(void) {}' > "$GEN/shim.c"
pids=""
for L in NMedia NMediaProc NBiometrics NBiometricClient NDevices NLicensing; do
	gcc -shared -fPIC -O1 -o "$OUT/lib$L.so" "$GEN/shim.c" -L"$OUT" -Wl,--no-as-needed -lNCore -Wl,-rpath,'$ORIGIN' \
		-Wl,-soname,lib$L.so & pids="$pids $!"
done
gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" -o "$OUT/libLicManager.so" "$SRC/licman.c"
for p in $pids; do wait $p; done
