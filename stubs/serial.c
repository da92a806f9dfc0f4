/*
 * Stand-in for the controller: the natives of the serial ports, their streams and their event
 * thread. Handles: 0 discards, 1-3 are this process's stdin, stdout and stderr, 4/5 are COM in and
 * out, 6/7 AUX in and out. Each port's output is wired back to its own input (a loopback plug),
 * and AUX's RTS drives its CTS. A port's input buffer holds its buffer size in bytes; a byte that
 * does not fit is lost, with an overrun event. Events are queued only while their notify bit is
 * set, and waitOnSerialNotify answers them in order; a wake by stopSerialNotify answers 0.
 */
#include "standin.h"

#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define RING 65536
#define MAX_EVENTS 64

struct port {
    int owned;
    int owner_pid;
    jint baud, format, flow, bufsize;
    int notify;                     /* the commAddNotify bits */
    int events[MAX_EVENTS];
    int nevents;
    int stop;                       /* a stopSerialNotify not yet answered */
    int rts, rs485, drivers, receivers;
    unsigned char ring[RING];
    int head, count;
};

static struct port ports[2] = {
    { .baud = 115200, .bufsize = 1024, .drivers = 1, .receivers = 1 },
    { .baud = 115200, .bufsize = 1024, .drivers = 1, .receivers = 1 }
};
static jint thresholds[8], timeouts[8];
static int boot_dialog = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

/* the port of a handle or port number (4/5 COM, 6/7 AUX), or NULL */
static struct port *port_of(jint h)
{
    return (h == 4 || h == 5) ? &ports[0] : (h == 6 || h == 7) ? &ports[1] : NULL;
}

/* queues an event when its notify bit is set: code, old value in bits 8-15, new in 16-23 */
static void raise_event(struct port *p, int bit, int code, int oldv, int newv)
{
    if ((p->notify & bit) && p->nevents < MAX_EVENTS) {
        p->events[p->nevents++] = code | (oldv << 8) | (newv << 16);
        pthread_cond_broadcast(&changed);
    }
}

/* writes bytes to a handle; the caller holds no lock */
static void put_bytes(jint h, const unsigned char *b, int n)
{
    if (h >= 1 && h <= 3) {
        while (n > 0) {
            ssize_t w = write(h - 1, b, n);
            if (w <= 0 && errno != EINTR)
                return;
            if (w > 0) {
                b += w;
                n -= w;
            }
        }
        return;
    }
    struct port *p = port_of(h);
    if (p == NULL)
        return;
    pthread_mutex_lock(&lock);
    int overrun = 0;
    for (int i = 0; i < n; i++) {
        if (p->count >= p->bufsize || p->count >= RING) {
            overrun = 1;
            continue;
        }
        p->ring[(p->head + p->count++) % RING] = b[i];
    }
    if (n > 0)
        raise_event(p, 32, 1, 0, 0);
    if (overrun)
        raise_event(p, 4, 7, 0, 1);
    raise_event(p, 16, 2, 0, 1);
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

static void put_char(jint ch, jint h)
{
    unsigned char b = (unsigned char)ch;
    put_bytes(h, &b, 1);
}

/* the deadline of a timeout in ms, 0 meaning none */
static struct timespec deadline(jint ms)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += ms / 1000;
    ts.tv_nsec += (long)(ms % 1000) * 1000000;
    if (ts.tv_nsec >= 1000000000) {
        ts.tv_sec++;
        ts.tv_nsec -= 1000000000;
    }
    return ts;
}

JNIEXPORT jint FN(comm_SerialInputStream, getchar)(JNIEnv *env, jclass c, jint h)
{
    jint timeout = (h >= 0 && h < 8) ? timeouts[h] : 0;
    if (h >= 1 && h <= 3) {
        struct pollfd pfd = { .fd = h - 1, .events = POLLIN };
        if (poll(&pfd, 1, timeout > 0 ? timeout : -1) <= 0)
            return -1;
        unsigned char b;
        return read(h - 1, &b, 1) == 1 ? b : -1;
    }
    struct port *p = port_of(h);
    if (p == NULL)
        return -1;
    struct timespec until = deadline(timeout);
    pthread_mutex_lock(&lock);
    int rc = 0;
    while (p->count == 0 && rc != ETIMEDOUT)
        rc = timeout > 0 ? pthread_cond_timedwait(&changed, &lock, &until) : pthread_cond_wait(&changed, &lock);
    jint r = -1;
    if (p->count > 0) {
        r = p->ring[p->head];
        p->head = (p->head + 1) % RING;
        p->count--;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint FN(comm_SerialInputStream, avail)(JNIEnv *env, jclass c, jint h)
{
    if (h >= 1 && h <= 3) {
        int n = 0;
        return ioctl(h - 1, FIONREAD, &n) == 0 ? n : 0;
    }
    struct port *p = port_of(h);
    if (p == NULL)
        return 0;
    pthread_mutex_lock(&lock);
    jint n = p->count;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT void FN(comm_SerialInputStream, putchar)(JNIEnv *env, jclass c, jint ch, jint h)
{
    put_char(ch, h);
}

JNIEXPORT void FN(comm_SerialInputStream, commSetThreshEnable)(JNIEnv *env, jclass c, jint h, jint v)
{
    if (h >= 0 && h < 8)
        thresholds[h] = v;
}

JNIEXPORT jint FN(comm_SerialInputStream, commGetThreshEnable)(JNIEnv *env, jclass c, jint h)
{
    return (h >= 0 && h < 8) ? thresholds[h] : 0;
}

JNIEXPORT void FN(comm_SerialInputStream, commSetTimeout)(JNIEnv *env, jclass c, jint h, jint v)
{
    if (h >= 0 && h < 8)
        timeouts[h] = v < 0 ? 0 : v;
}

JNIEXPORT jint FN(comm_SerialInputStream, commGetTimeout)(JNIEnv *env, jclass c, jint h)
{
    return (h >= 0 && h < 8) ? timeouts[h] : 0;
}

JNIEXPORT void FN(comm_SerialOutputStream, putchar)(JNIEnv *env, jclass c, jint ch, jint h)
{
    put_char(ch, h);
}

JNIEXPORT void FN(comm_SerialOutputStream, putstr)(JNIEnv *env, jclass c, jbyteArray b, jint start, jint cnt, jint h)
{
    if (standin_out_of_range(env, b, start, cnt))
        return;
    unsigned char *buf = malloc(cnt + 1);
    (*env)->GetByteArrayRegion(env, b, start, cnt, (jbyte *)buf);
    put_bytes(h, buf, cnt);
    free(buf);
}

/* ---- SerialPort ---- */

/* a stored setting of a port: read under the lock */
static jint get_setting(jint port, size_t offset)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return 0;
    pthread_mutex_lock(&lock);
    jint v = *(jint *)((char *)p + offset);
    pthread_mutex_unlock(&lock);
    return v;
}

static void set_setting(jint port, size_t offset, jint v)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return;
    pthread_mutex_lock(&lock);
    *(jint *)((char *)p + offset) = v;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(comm_SerialPort, commGetBaudRate)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, baud));
}

JNIEXPORT void FN(comm_SerialPort, commSetBaudRate)(JNIEnv *env, jclass c, jint p, jint v)
{
    set_setting(p, offsetof(struct port, baud), v);
}

JNIEXPORT jint FN(comm_SerialPort, commGetFormat)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, format));
}

JNIEXPORT void FN(comm_SerialPort, commSetFormat)(JNIEnv *env, jclass c, jint p, jint v)
{
    set_setting(p, offsetof(struct port, format), v);
}

JNIEXPORT jint FN(comm_SerialPort, commGetFlow)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, flow));
}

JNIEXPORT void FN(comm_SerialPort, commSetFlow)(JNIEnv *env, jclass c, jint p, jint v)
{
    set_setting(p, offsetof(struct port, flow), v);
}

JNIEXPORT jint FN(comm_SerialPort, commGetBuffer)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, bufsize));
}

JNIEXPORT void FN(comm_SerialPort, commSetBuffer)(JNIEnv *env, jclass c, jint p, jint v)
{
    if (v > 0)
        set_setting(p, offsetof(struct port, bufsize), v);
}

/* holds the line in break for millis, then raises the break event */
JNIEXPORT void FN(comm_SerialPort, commSendBreak)(JNIEnv *env, jclass c, jint port, jint millis)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return;
    if (millis > 0)
        usleep((useconds_t)millis * 1000);
    pthread_mutex_lock(&lock);
    raise_event(p, 64, 10, 0, 1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(comm_SerialPort, commSetOwnership)(JNIEnv *env, jclass c, jint port, jboolean own)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    jboolean claimed = JNI_FALSE;
    if (!own) {
        /* a released port forgets its events and input; its notifications stay for a reopen */
        p->owned = 0;
        p->owner_pid = 0;
        p->nevents = 0;
        p->count = 0;
    } else if (!p->owned) {
        p->owned = 1;
        p->owner_pid = standin_pid();
        claimed = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return claimed;
}

JNIEXPORT jint FN(comm_SerialPort, commGetOwnerProcID)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, owner_pid));
}

JNIEXPORT void FN(comm_SerialPort, commAddNotify)(JNIEnv *env, jclass c, jint port, jboolean enable, jint bit)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return;
    pthread_mutex_lock(&lock);
    p->notify = enable ? (p->notify | bit) : (p->notify & ~bit);
    pthread_mutex_unlock(&lock);
}

/* ---- SerialPortThread ---- */

JNIEXPORT jint FN(comm_SerialPortThread, waitOnSerialNotify)(JNIEnv *env, jobject t, jint port)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return 0;
    pthread_mutex_lock(&lock);
    while (p->nevents == 0 && !p->stop)
        pthread_cond_wait(&changed, &lock);
    jint r = 0;
    if (p->stop) {
        p->stop = 0;
    } else {
        r = p->events[0];
        memmove(p->events, p->events + 1, sizeof(int) * --p->nevents);
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT void FN(comm_SerialPortThread, stopSerialNotify)(JNIEnv *env, jobject t, jint port)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return;
    pthread_mutex_lock(&lock);
    p->stop = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

/* ---- AUX and COM lines ---- */

/* RTS drives CTS, so a change of RTS is a CTS event */
JNIEXPORT void FN(comm_AUXSerialPort, commSetRTS)(JNIEnv *env, jclass c, jint port, jboolean state)
{
    struct port *p = port_of(port);
    if (p == NULL)
        return;
    pthread_mutex_lock(&lock);
    if (p->rts != (state != 0))
        raise_event(p, 1, 3, p->rts, state != 0);
    p->rts = state != 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(comm_AUXSerialPort, commGetRTS)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, rts)) != 0;
}

JNIEXPORT jboolean FN(comm_AUXSerialPort, commGetCTS)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, rts)) != 0;
}

JNIEXPORT void FN(comm_AUXSerialPort, commSetRS485)(JNIEnv *env, jclass c, jint p, jboolean v)
{
    set_setting(p, offsetof(struct port, rs485), v != 0);
}

JNIEXPORT jboolean FN(comm_AUXSerialPort, commGetRS485)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, rs485)) != 0;
}

JNIEXPORT void FN(comm_AUXSerialPort, commEnableDrivers)(JNIEnv *env, jclass c, jint p, jboolean v)
{
    set_setting(p, offsetof(struct port, drivers), v != 0);
}

JNIEXPORT jboolean FN(comm_AUXSerialPort, commGetDriversEnabled)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, drivers)) != 0;
}

JNIEXPORT void FN(comm_AUXSerialPort, commEnableReceivers)(JNIEnv *env, jclass c, jint p, jboolean v)
{
    set_setting(p, offsetof(struct port, receivers), v != 0);
}

JNIEXPORT jboolean FN(comm_AUXSerialPort, commGetReceiversEnabled)(JNIEnv *env, jclass c, jint p)
{
    return get_setting(p, offsetof(struct port, receivers)) != 0;
}

JNIEXPORT void FN(comm_COMSerialPort, setBootDialog)(JNIEnv *env, jclass c, jboolean mode)
{
    boot_dialog = mode != 0;
}
