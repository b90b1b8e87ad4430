/*
 * Stand-in for libserial_port, the native half of android_serialport_api.SerialPort, which ships
 * with the device: opens the device read-write (plus the caller's flags) and, when it is a
 * terminal, sets it raw at the baud rate. A plain file opens as it is, so a file on this machine
 * can stand for the port.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed_of(jint baudrate)
{
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return 0;
    }
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass type, jstring path, jint baudrate, jint flags)
{
    speed_t speed = speed_of(baudrate);
    if (speed == 0) {
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }
    if (isatty(fd)) {
        struct termios settings;
        if (tcgetattr(fd, &settings) != 0) {
            close(fd);
            return NULL;
        }
        cfmakeraw(&settings);
        cfsetispeed(&settings, speed);
        cfsetospeed(&settings, speed);
        if (tcsetattr(fd, TCSANOW, &settings) != 0) {
            close(fd);
            return NULL;
        }
    }
    jclass descriptorClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, descriptorClass, (*env)->GetMethodID(env, descriptorClass, "<init>", "()V"));
    /* the int field is "descriptor" on Android and "fd" on a desktop JVM */
    jfieldID field = (*env)->GetFieldID(env, descriptorClass, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, descriptorClass, "fd", "I");
    }
    (*env)->SetIntField(env, descriptor, field, fd);
    return descriptor;
}
