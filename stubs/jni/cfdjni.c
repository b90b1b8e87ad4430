/*
 * Stand-in for libcfdjni, the register's native customer-display driver, which ships only on the
 * device: the JNI functions of com.jalmetro.paypoint.register.cfd.CFD. It keeps a display of two
 * lines, 20 columns shown over 40 of memory each, that a shift moves one column and home brings
 * back, and shows it after every call: the two lines (then "backlight on" or "off") are written to
 * the file that the Java system property cfd.display names, or to standard output.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define COLUMNS 20
#define MEMORY 40

static char memory[2][MEMORY];
static int offset = 0;
static int backlight = 0;

static void clear_memory(void)
{
    memset(memory, ' ', sizeof memory);
    offset = 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    clear_memory();
    return JNI_VERSION_1_6;
}

static void show(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "cfd.display"));
    FILE *out = stdout;
    if (path != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, path, NULL);
        out = fopen(name, "w");
        (*env)->ReleaseStringUTFChars(env, path, name);
        if (out == NULL) {
            return;
        }
    }
    for (int line = 0; line < 2; line++) {
        for (int column = 0; column < COLUMNS; column++) {
            fputc(memory[line][((column - offset) % MEMORY + MEMORY) % MEMORY], out);
        }
        fputc('\n', out);
    }
    fprintf(out, "backlight %s\n", backlight ? "on" : "off");
    if (out == stdout) {
        fflush(out);
    } else {
        fclose(out);
    }
}

static void set_line(JNIEnv *env, int line, jstring text)
{
    memset(memory[line], ' ', MEMORY);
    if (text != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        size_t length = strlen(chars);
        memcpy(memory[line], chars, length < MEMORY ? length : MEMORY);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    show(env);
}

JNIEXPORT void JNICALL Java_com_jalmetro_paypoint_register_cfd_CFD_setBacklight(JNIEnv *env, jobject self, jboolean on)
{
    backlight = on ? 1 : 0;
    show(env);
}

JNIEXPORT void JNICALL Java_com_jalmetro_paypoint_register_cfd_CFD_clearDisplay(JNIEnv *env, jobject self)
{
    clear_memory();
    show(env);
}

JNIEXPORT void JNICALL Java_com_jalmetro_paypoint_register_cfd_CFD_setLine1(JNIEnv *env, jobject self, jstring text)
{
    set_line(env, 0, text);
}

JNIEXPORT void JNICALL Java_com_jalmetro_paypoint_register_cfd_CFD_setLine2(JNIEnv *env, jobject self, jstring text)
{
    set_line(env, 1, text);
}

JNIEXPORT void JNICALL Java_com_jalmetro_paypoint_register_cfd_CFD_shiftDisplay(JNIEnv *env, jobject self, jint step)
{
    offset = step == 0 ? 0 : (offset + (step < 0 ? -1 : 1) + MEMORY) % MEMORY;
    show(env);
}
