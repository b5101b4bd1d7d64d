/*
 * Stand-in for the native library edcrcdtm-x64 that RCDataManager loads. The maker's library
 * can't be had; this small JNI replacement does the work its callers need: it makes the data
 * folder, derives the remote-control token and checksum as hex digests of their input, and passes
 * each frame on to the other side's session, stamping the sending side's time for the watchdog.
 * The Maven build compiles it into target/libedcrcdtm-x64.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/stat.h>
#include <time.h>

#define SESSION_INFO_SIGNATURE "()Lsw/programme/endecloudserver/model/RCSessionInfo;"

static uint64_t fnv1a(uint64_t hash, const char *text)
{
    for (; *text; text++) {
        hash ^= (unsigned char)*text;
        hash *= 0x100000001b3ULL;
    }
    return hash;
}

/* 32 hex digits from two FNV-1a passes over the text, each from its own start value */
static jstring hex_digest(JNIEnv *env, uint64_t seed, const char *text)
{
    char digest[33];
    snprintf(digest, sizeof digest, "%016llx%016llx",
             (unsigned long long)fnv1a(seed, text),
             (unsigned long long)fnv1a(seed ^ 0x9e3779b97f4a7c15ULL, text));
    return (*env)->NewStringUTF(env, digest);
}

JNIEXPORT jint JNICALL
Java_sw_programme_endecloudserver_manager_RCDataManager_initialize(JNIEnv *env, jobject self, jstring appDirPath)
{
    struct stat info;
    const char *path = (*env)->GetStringUTFChars(env, appDirPath, NULL);
    int error = (mkdir(path, 0755) == 0 || (stat(path, &info) == 0 && S_ISDIR(info.st_mode))) ? 0 : 1;
    (*env)->ReleaseStringUTFChars(env, appDirPath, path);
    return error;
}

JNIEXPORT jstring JNICALL
Java_sw_programme_endecloudserver_manager_RCDataManager_generateRCToken(JNIEnv *env, jobject self,
        jstring model, jstring serialNumber, jlong timeMillis)
{
    char text[1024];
    const char *modelText = (*env)->GetStringUTFChars(env, model, NULL);
    const char *serialText = (*env)->GetStringUTFChars(env, serialNumber, NULL);
    snprintf(text, sizeof text, "%s\n%s\n%lld", modelText, serialText, (long long)timeMillis);
    (*env)->ReleaseStringUTFChars(env, model, modelText);
    (*env)->ReleaseStringUTFChars(env, serialNumber, serialText);
    return hex_digest(env, 0xcbf29ce484222325ULL, text);
}

JNIEXPORT jstring JNICALL
Java_sw_programme_endecloudserver_manager_RCDataManager_generateRCChecksum(JNIEnv *env, jobject self, jstring rcToken)
{
    if (rcToken == NULL) {
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, rcToken, NULL);
    jstring digest = hex_digest(env, 0x84222325cbf29ce4ULL, text);
    (*env)->ReleaseStringUTFChars(env, rcToken, text);
    return digest;
}

static jboolean process_frame(JNIEnv *env, jbyteArray frame, jstring token, jobject manager,
        const char *own_getter, const char *other_getter)
{
    if (token == NULL || (*env)->GetStringLength(env, token) == 0) {
        return JNI_FALSE;
    }

    jclass manager_class = (*env)->GetObjectClass(env, manager);
    jobject own = (*env)->CallObjectMethod(env, manager,
            (*env)->GetMethodID(env, manager_class, own_getter, SESSION_INFO_SIGNATURE));
    if (own != NULL) {
        struct timespec now;
        clock_gettime(CLOCK_REALTIME, &now);
        (*env)->CallVoidMethod(env, own,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, own), "setTimeMillis", "(J)V"),
                (jlong)now.tv_sec * 1000 + now.tv_nsec / 1000000);
    }

    jobject other = (*env)->CallObjectMethod(env, manager,
            (*env)->GetMethodID(env, manager_class, other_getter, SESSION_INFO_SIGNATURE));
    if (other != NULL) {
        jobject session = (*env)->CallObjectMethod(env, other,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, other), "getSession", "()Ljavax/websocket/Session;"));
        (*env)->CallVoidMethod(env, manager,
                (*env)->GetMethodID(env, manager_class, "sendData", "(Ljavax/websocket/Session;[B)V"), session, frame);
    }

    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_sw_programme_endecloudserver_manager_RCDataManager_processDeviceFrame(JNIEnv *env, jobject self,
        jobject session, jbyteArray rcFrameBytes, jstring token, jobject rcSessionManager)
{
    return process_frame(env, rcFrameBytes, token, rcSessionManager, "getDeviceRCSessionInfo", "getBrowserRCSessionInfo");
}

JNIEXPORT jboolean JNICALL
Java_sw_programme_endecloudserver_manager_RCDataManager_processBrowserFrame(JNIEnv *env, jobject self,
        jobject session, jbyteArray rcFrameBytes, jstring token, jobject rcSessionManager)
{
    return process_frame(env, rcFrameBytes, token, rcSessionManager, "getBrowserRCSessionInfo", "getDeviceRCSessionInfo");
}
