#!/bin/sh
# Builds the JNI libraries that SeldezoBaseApplication loads (lib<name>.so, sources in
# src/main/native) for this machine's own architecture into the folder given as the argument.
# Needs gcc, g++, pkg-config, a JDK and the -dev packages listed in the native libraries' report:
#   libopus-dev libopencore-amrnb-dev libsoundtouch-dev libwebrtc-audio-processing-dev
#   libspeexdsp-dev libsndfile1-dev libssl-dev
set -e
out=${1:?usage: build/native.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")/../src/main/native" && pwd)
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$out"
cflags="-shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -Wl,--no-undefined"

# lib(name) source pkg-config-modules...
lib() {
	name=$1 source=$2
	shift 2
	case $source in
	*.cpp) cc=g++ ;;
	*) cc=gcc ;;
	esac
	flags=$( [ $# -gt 0 ] && pkg-config --cflags "$@" || true)
	libs=$( [ $# -gt 0 ] && pkg-config --libs "$@" || true)
	# shellcheck disable=SC2086
	$cc $cflags $flags "$src/$source" -o "$out/lib$name.so" $libs -lm -lpthread
}

lib c++_shared cxx_shared.c
lib seldezo.util util.c sndfile speexdsp
lib seldezo.openssl openssl.c libcrypto
lib seldezo.amr amr.c opencore-amrnb
lib seldezo.opus opus.c opus
lib seldezo.soundtouch soundtouch.cpp soundtouch
lib seldezo.rnn rnn.c speexdsp
lib seldezo.webrtc webrtc.cpp webrtc-audio-processing speexdsp
