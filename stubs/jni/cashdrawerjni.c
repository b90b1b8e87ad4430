/*
 * Stand-in for libcashdrawerjni, the register's native cash-drawer driver, which ships only on the
 * device: the two JNI functions of com.jalmetro.paypoint.register.cd.CashDrawer. The drawer is a
 * flag: opening it sets it, and the digital inputs read "1" while it is open, "0" while closed.
 * Nothing closes it again: on the device a hand pushes the drawer shut.
 */
#include <jni.h>

static int drawer_open = 0;

JNIEXPORT void JNICALL Java_com_jalmetro_paypoint_register_cd_CashDrawer_setJNICashDrawerOpen(JNIEnv *env, jobject self)
{
    drawer_open = 1;
}

JNIEXPORT jstring JNICALL Java_com_jalmetro_paypoint_register_cd_CashDrawer_getJNIDi(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, drawer_open ? "1" : "0");
}
