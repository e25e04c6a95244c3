#!/usr/bin/env bash
# Called by Maven at compile: builds each native stand-in stubs/jni/<name>.c into target/jni/lib<name>.so
# with gcc against Debian's FFmpeg (pkg-config), for the machine it runs on.  $1: the JDK home (jni.h).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/jni
ff=$(pkg-config --cflags --libs libavformat libavcodec libswscale libswresample libavutil)
for c in stubs/jni/*.c; do
  so=target/jni/lib$(basename "$c" .c).so
  [ "$so" -nt "$c" ] && [ "$so" -nt stubs/jni/audio.h ] && continue
  gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" -o "$so" "$c" $ff
done
