/*
 * libc++_shared: on Android the C++ runtime that the app's C++ libraries share, loaded first by
 * SeldezoBaseApplication. Here the C++ libraries (libseldezo.soundtouch, libseldezo.webrtc) link
 * the system's C++ runtime themselves, so this library is deliberately empty: it only lets that
 * loadLibrary call succeed.
 */
