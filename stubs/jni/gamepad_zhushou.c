/*
 * Stand-in for libgamepad_zhushou.so, the driver's native library, which links MotionElfService to
 * the gamepad assistant. Here the assistant is whatever listens on 127.0.0.1:$ZHUSHOU_PORT (default
 * 9876), and each message is one text line (see ../shared/NOTES.md).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FUNCTION(name) Java_com_android_motionelfdriver_MotionElfService_##name

static JavaVM *vm;
static int link_fd = -1;

struct peer {
    int fd;
    jobject service;
};

/* Sends head, then data as two lowercase hex digits a byte; returns the number of data bytes, or -1. */
static jint send_line(JNIEnv *env, const char *head, jbyteArray data)
{
    if (link_fd < 0)
        return -1;
    jsize len = data ? (*env)->GetArrayLength(env, data) : 0;
    char *line = malloc(strlen(head) + 2 * len + 2);
    int n = sprintf(line, "%s", head);
    if (data) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        for (jsize i = 0; i < len; i++)
            n += sprintf(line + n, "%02x", (unsigned char) bytes[i]);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    line[n++] = '\n';
    send(link_fd, line, n, MSG_NOSIGNAL);
    free(line);
    return len;
}

static void call(JNIEnv *env, jobject service, const char *name, const char *signature, ...)
{
    va_list args;
    va_start(args, signature);
    jclass cls = (*env)->GetObjectClass(env, service);
    (*env)->CallVoidMethodV(env, service, (*env)->GetMethodID(env, cls, name, signature), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* Reads the assistant's lines until it hangs up: "usb <hex>" and "dialog <text>"; others are ignored. */
static void *reader(void *arg)
{
    struct peer *peer = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    FILE *in = fdopen(peer->fd, "r");
    char *line = NULL;
    size_t size = 0;
    while (getline(&line, &size, in) > 0) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, "usb ", 4) == 0) {
            jsize len = strlen(line + 4) / 2;
            jbyteArray data = (*env)->NewByteArray(env, len);
            for (jsize i = 0; i < len; i++) {
                jbyte b;
                sscanf(line + 4 + 2 * i, "%2hhx", (unsigned char *) &b);
                (*env)->SetByteArrayRegion(env, data, i, 1, &b);
            }
            call(env, peer->service, "usbhostwrite", "([B)V", data);
            (*env)->DeleteLocalRef(env, data);
        } else if (strncmp(line, "dialog ", 7) == 0) {
            jstring text = (*env)->NewStringUTF(env, line + 7);
            call(env, peer->service, "showDialog", "(Ljava/lang/String;)V", text);
            (*env)->DeleteLocalRef(env, text);
        }
    }
    free(line);
    if (link_fd == peer->fd)
        link_fd = -1;
    fclose(in);
    call(env, peer->service, "socketupdate", "(B)V", (jbyte) 1);
    (*env)->DeleteGlobalRef(env, peer->service);
    free(peer);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Returns 1 when nothing listens on the assistant's port, else links to it and returns 0. */
JNIEXPORT jint JNICALL FUNCTION(zhushouInit)(JNIEnv *env, jobject service, jbyte mode)
{
    const char *port = getenv("ZHUSHOU_PORT");
    struct sockaddr_in address = { .sin_family = AF_INET, .sin_port = htons(port ? atoi(port) : 9876) };
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (connect(fd, (struct sockaddr *) &address, sizeof address) < 0) {
        close(fd);
        return 1;
    }
    (*env)->GetJavaVM(env, &vm);
    struct peer *peer = malloc(sizeof *peer);
    peer->fd = link_fd = fd;
    peer->service = (*env)->NewGlobalRef(env, service);
    char head[16];
    snprintf(head, sizeof head, "init %d", mode);
    send_line(env, head, NULL);
    pthread_t thread;
    pthread_create(&thread, NULL, reader, peer);
    pthread_detach(thread);
    call(env, service, "socketupdate", "(B)V", (jbyte) 0);
    return 0;
}

JNIEXPORT jint JNICALL FUNCTION(zhushouDataWriteX90)(JNIEnv *env, jobject service, jbyteArray data)
{
    return send_line(env, "data X90 ", data);
}

JNIEXPORT jint JNICALL FUNCTION(zhushouDataWriteM3)(JNIEnv *env, jobject service, jbyteArray data)
{
    return send_line(env, "data M3 ", data);
}

JNIEXPORT void JNICALL FUNCTION(zhushousetRemoteX90)(JNIEnv *env, jobject service)
{
    send_line(env, "set X90", NULL);
}

JNIEXPORT void JNICALL FUNCTION(zhushousetRemoteM3)(JNIEnv *env, jobject service)
{
    send_line(env, "set M3", NULL);
}

JNIEXPORT void JNICALL FUNCTION(zhushouclrRemoteX90)(JNIEnv *env, jobject service)
{
    send_line(env, "clr X90", NULL);
}

JNIEXPORT void JNICALL FUNCTION(zhushouclrRemoteM3)(JNIEnv *env, jobject service)
{
    send_line(env, "clr M3", NULL);
}
