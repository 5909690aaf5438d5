/*
 * Stand-in for the SDK's native library m4399OperateSDKNative, whose content is not part of this
 * project. OperateInitializer only checks that a library of this name loads (System.loadLibrary)
 * and no Java code calls into it, so the stand-in is an empty shared library built for this
 * machine: gcc -shared -fPIC -o libm4399OperateSDKNative.so m4399OperateSDKNative.c
 */
typedef int m4399_operate_sdk_native_stand_in;
