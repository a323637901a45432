#!/bin/sh
# Builds libseldezo.so, the stand-in for the app's native library, into the directory given.
# Needs: gcc g++ pkg-config libopencore-amrnb-dev libopus-dev libsoundtouch-dev
#        libwebrtc-audio-processing-dev libspeexdsp-dev libssl-dev, and a JDK.
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
jni="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
pkgs="opencore-amrnb opus speexdsp soundtouch libcrypto webrtc-audio-processing"
cflags=$(pkg-config --cflags $pkgs)
obj=$(mktemp -d)
trap 'rm -rf "$obj"' EXIT
for f in "$src"/*.c; do
    gcc -c -O2 -fPIC -std=gnu99 -Wall $jni $cflags "$f" -o "$obj/$(basename "$f").o"
done
for f in "$src"/*.cpp; do
    g++ -c -O2 -fPIC -std=c++11 -Wall $jni $cflags "$f" -o "$obj/$(basename "$f").o"
done
g++ -shared -o "$out/libseldezo.so" "$obj"/*.o -Wl,--no-undefined $(pkg-config --libs $pkgs) -lm -lpthread
