/*
 * Stand-in for the controller: the natives of JANOS and User, answered for a simulated controller
 * on a desktop JVM. The wiring, plain choices of this stand-in:
 *
 * - Digital I/O: 8 inputs and 8 outputs (0-7); input i is wired to output i, so a relay or pulse
 *   that a program sets shows on the input. Conditioning (none, invert, force 0, force 1) applies
 *   to input reads. Counters count rising edges of the conditioned input; a latching input (bit i
 *   of the registry value "io/latching") latches on a rising edge. Usage meters count the seconds
 *   an output has been on. A pulse sets the output and clears it after the high time.
 * - Analog: 4 outputs and inputs of each kind; the 0-10 V and 4-20 mA outputs are wired to the
 *   inputs of the same number. Writes out of range (0-10 V, 0.004-0.020 A) or to a bad index are
 *   ignored, and reads of a bad index answer -1. RTD input i and internal sensor i read the host's
 *   thermal zone i, or -1 where it has none.
 * - Registry: the text file "registry" in the data folder, a line per key: key, TAB, the time it
 *   was last set in ms, TAB, value. setRegistryKey stores a list as its items joined by '\n'
 *   escapes; getRegistryList lists the keys one level below a key.
 * - System facts: version from the file "version", serial number from "serial"; the POR count is
 *   kept in "por" and counts the loads of this stand-in; uptime since that load; free RAM and time
 *   zone from the host; the I/O signature is a CRC32 of the I/O configuration.
 * - Processes: this program and the commands that exec starts with /bin/sh -c.
 * - syslog appends to "syslog"; sendMail writes a message file into "outbox/".
 * - Users: the file "users", a line per user: name:uid:admin(0/1):perms:md5 hex:sha1 hex, where the
 *   digests are those of "uid:name:password" that digestMD5 and digestSHA1 answer; validate takes
 *   either digest in hex. The current user is the host user running this program.
 * - External devices: the file "devices", a line per device: its 64-bit id in hex, then "alarm"
 *   when alarming and the analog input values; each device keeps its block and potentiometer.
 * - CRC8 polynomial 0x07 and CRC16 CCITT 0x1021, most significant bit first; CRC32 as zlib.
 * - Status LED: flash toggles it; pulse and morse keep it busy for the pattern's duration.
 */
#include "standin.h"

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <pwd.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>
#include <zlib.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jlong now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jlong wall_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* first line of a file in the data folder, NULL when missing */
static char *read_line(const char *name, char *out, size_t size)
{
    char path[1200];
    standin_path(path, sizeof path, name);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return NULL;
    char *r = fgets(out, size, f);
    fclose(f);
    if (r != NULL)
        out[strcspn(out, "\r\n")] = '\0';
    return r;
}

static jstring new_string(JNIEnv *env, const char *s)
{
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static jobjectArray new_strings(JNIEnv *env, char **items, int n)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; a != NULL && i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, items[i]));
    return a;
}

/* ---- registry ---- */

#define MAX_KEYS 512

struct entry {
    char *key;
    jlong modified;
    char *value;
};

static struct entry reg[MAX_KEYS];
static int nreg;

static void registry_load(void)
{
    for (int i = 0; i < nreg; i++) {
        free(reg[i].key);
        free(reg[i].value);
    }
    nreg = 0;
    char path[1200], line[8192];
    standin_path(path, sizeof path, "registry");
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return;
    while (nreg < MAX_KEYS && fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\n")] = '\0';
        char *t1 = strchr(line, '\t'), *t2 = t1 ? strchr(t1 + 1, '\t') : NULL;
        if (t2 == NULL)
            continue;
        *t1 = *t2 = '\0';
        reg[nreg].key = strdup(line);
        reg[nreg].modified = atoll(t1 + 1);
        reg[nreg].value = strdup(t2 + 1);
        nreg++;
    }
    fclose(f);
}

static int registry_save(void)
{
    char path[1200];
    standin_path(path, sizeof path, "registry");
    FILE *f = fopen(path, "w");
    if (f == NULL)
        return 0;
    for (int i = 0; i < nreg; i++)
        fprintf(f, "%s\t%lld\t%s\n", reg[i].key, (long long)reg[i].modified, reg[i].value);
    return fclose(f) == 0;
}

static struct entry *registry_find(const char *key)
{
    for (int i = 0; i < nreg; i++)
        if (strcmp(reg[i].key, key) == 0)
            return &reg[i];
    return NULL;
}

/* a value by key, NULL when missing */
static const char *registry_get(const char *key, char *out, size_t size)
{
    pthread_mutex_lock(&lock);
    registry_load();
    struct entry *e = registry_find(key);
    if (e != NULL)
        snprintf(out, size, "%s", e->value);
    pthread_mutex_unlock(&lock);
    return e != NULL ? out : NULL;
}

/* sets a key, or removes it when value is NULL; false when the file cannot be written */
static int registry_set(const char *key, const char *value)
{
    if (key[0] == '\0' || strchr(key, '\t') || strchr(key, '\n') || (value && strchr(value, '\n')))
        return 0;
    pthread_mutex_lock(&lock);
    registry_load();
    struct entry *e = registry_find(key);
    if (e != NULL && value == NULL) {
        free(e->key);
        free(e->value);
        *e = reg[--nreg];
    } else if (value != NULL) {
        if (e == NULL && nreg < MAX_KEYS) {
            e = &reg[nreg++];
            e->key = strdup(key);
            e->value = NULL;
        }
        if (e != NULL) {
            free(e->value);
            e->value = strdup(value);
            e->modified = wall_ms();
        }
    }
    int ok = registry_save();
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring FN(system_JANOS, getRegistryString)(JNIEnv *env, jclass c, jstring key, jstring def)
{
    char k[1024], v[8192];
    standin_string(env, key, k, sizeof k);
    return registry_get(k, v, sizeof v) ? new_string(env, v) : def;
}

JNIEXPORT jboolean FN(system_JANOS, getRegistryBoolean)(JNIEnv *env, jclass c, jstring key, jboolean def)
{
    char k[1024], v[64];
    standin_string(env, key, k, sizeof k);
    if (!registry_get(k, v, sizeof v))
        return def;
    if (!strcasecmp(v, "true") || !strcasecmp(v, "yes") || !strcasecmp(v, "on") || !strcmp(v, "1"))
        return JNI_TRUE;
    if (!strcasecmp(v, "false") || !strcasecmp(v, "no") || !strcasecmp(v, "off") || !strcmp(v, "0"))
        return JNI_FALSE;
    return def;
}

JNIEXPORT jint FN(system_JANOS, getRegistryInt)(JNIEnv *env, jclass c, jstring key, jint def)
{
    char k[1024], v[64], *end;
    standin_string(env, key, k, sizeof k);
    if (!registry_get(k, v, sizeof v) || v[0] == '\0')
        return def;
    errno = 0;
    long n = strtol(v, &end, 10);
    return (*end != '\0' || errno != 0 || n < INT_MIN || n > INT_MAX) ? def : (jint)n;
}

JNIEXPORT jdouble FN(system_JANOS, getRegistryDouble)(JNIEnv *env, jclass c, jstring key, jdouble def)
{
    char k[1024], v[64], *end;
    standin_string(env, key, k, sizeof k);
    if (!registry_get(k, v, sizeof v) || v[0] == '\0')
        return def;
    double d = strtod(v, &end);
    return *end != '\0' ? def : d;
}

JNIEXPORT jlong FN(system_JANOS, getRegistryLastModified)(JNIEnv *env, jclass c, jstring key)
{
    char k[1024];
    standin_string(env, key, k, sizeof k);
    pthread_mutex_lock(&lock);
    registry_load();
    struct entry *e = registry_find(k);
    jlong m = e != NULL ? e->modified : 0;
    pthread_mutex_unlock(&lock);
    return m;
}

JNIEXPORT jboolean FN(system_JANOS, setRegistryString)(JNIEnv *env, jclass c, jstring key, jstring value)
{
    if (key == NULL)
        return JNI_FALSE;
    char k[1024], v[8192];
    standin_string(env, key, k, sizeof k);
    standin_string(env, value, v, sizeof v);
    return registry_set(k, value == NULL ? NULL : v) ? JNI_TRUE : JNI_FALSE;
}

/* a list is stored as one value, its items separated by the two characters \n */
JNIEXPORT jboolean FN(system_JANOS, setRegistryKey)(JNIEnv *env, jclass c, jstring key, jobjectArray list)
{
    if (key == NULL)
        return JNI_FALSE;
    char k[1024], v[8192] = "", item[1024];
    standin_string(env, key, k, sizeof k);
    jsize n = list == NULL ? 0 : (*env)->GetArrayLength(env, list);
    for (jsize i = 0; i < n; i++) {
        standin_string(env, (*env)->GetObjectArrayElement(env, list, i), item, sizeof item);
        if (strstr(item, "\\n") != NULL || strlen(v) + strlen(item) + 3 > sizeof v)
            return JNI_FALSE;
        if (i > 0)
            strcat(v, "\\n");
        strcat(v, item);
    }
    return registry_set(k, list == NULL ? NULL : v) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray FN(system_JANOS, getRegistryKey)(JNIEnv *env, jclass c, jstring key)
{
    char k[1024], v[8192], *items[512];
    standin_string(env, key, k, sizeof k);
    if (!registry_get(k, v, sizeof v))
        return NULL;
    int n = 0;
    for (char *p = v; n < 512; ) {
        items[n++] = p;
        char *sep = strstr(p, "\\n");
        if (sep == NULL)
            break;
        *sep = '\0';
        p = sep + 2;
    }
    return new_strings(env, items, v[0] == '\0' ? 0 : n);
}

/* the names of the keys one level below key, each once */
JNIEXPORT jobjectArray FN(system_JANOS, getRegistryList)(JNIEnv *env, jclass c, jstring key)
{
    char k[1024], *items[MAX_KEYS];
    standin_string(env, key, k, sizeof k);
    size_t kl = strlen(k);
    int n = 0;
    pthread_mutex_lock(&lock);
    registry_load();
    for (int i = 0; i < nreg; i++) {
        const char *name = reg[i].key;
        if (kl > 0 && (strncmp(name, k, kl) != 0 || name[kl] != '/'))
            continue;
        name += kl > 0 ? kl + 1 : 0;
        size_t len = strcspn(name, "/");
        int seen = 0;
        for (int j = 0; j < n && !seen; j++)
            seen = strlen(items[j]) == len && strncmp(items[j], name, len) == 0;
        if (!seen)
            items[n++] = strndup(name, len);
    }
    pthread_mutex_unlock(&lock);
    jobjectArray a = new_strings(env, items, n);
    for (int j = 0; j < n; j++)
        free(items[j]);
    return a;
}

/* ---- digital I/O ---- */

#define NIO 8

static int outputs;             /* bit i: output i */
static int conditioning[NIO];
static int latched;             /* bit i: input i latched */
static jint counters[NIO];
static jlong pulse_end[NIO];    /* when a pulsed output clears, 0 when none */
static jlong usage_ms[NIO];     /* time on before on_since */
static jlong on_since[NIO];

static int latching_mask(void)
{
    char v[64];
    return registry_get("io/latching", v, sizeof v) ? (int)strtol(v, NULL, 0) : 0;
}

static int input_value(int i, int outs)
{
    int raw = (outs >> i) & 1;
    switch (conditioning[i]) {
    case 1: return !raw;
    case 2: return 0;
    case 3: return 1;
    default: return raw;
    }
}

/* sets the outputs, counting and latching the rising edges it makes on the inputs */
static void drive_outputs(int outs, jlong now)
{
    int latching = -1;
    for (int i = 0; i < NIO; i++) {
        int was = (outputs >> i) & 1, is = (outs >> i) & 1;
        if (!input_value(i, outputs) && input_value(i, outs)) {
            counters[i]++;
            if (latching < 0)
                latching = latching_mask();
            if ((latching >> i) & 1)
                latched |= 1 << i;
        }
        if (!was && is)
            on_since[i] = now;
        if (was && !is)
            usage_ms[i] += now - on_since[i];
    }
    outputs = outs;
}

/* clears the pulsed outputs whose high time has passed */
static void update_pulses(void)
{
    jlong now = now_ms();
    for (int i = 0; i < NIO; i++) {
        if (pulse_end[i] != 0 && now >= pulse_end[i]) {
            drive_outputs(outputs & ~(1 << i), pulse_end[i]);
            pulse_end[i] = 0;
        }
    }
}

static int valid_io(int i)
{
    return i >= 0 && i < NIO;
}

JNIEXPORT jboolean FN(system_JANOS, isInputSet)(JNIEnv *env, jclass c, jint i)
{
    update_pulses();
    return valid_io(i) && input_value(i, outputs);
}

JNIEXPORT jboolean FN(system_JANOS, isLatching)(JNIEnv *env, jclass c, jint i)
{
    return valid_io(i) && ((latching_mask() >> i) & 1);
}

JNIEXPORT jboolean FN(system_JANOS, isInputLatched)(JNIEnv *env, jclass c, jint i)
{
    update_pulses();
    return valid_io(i) && ((latched >> i) & 1);
}

JNIEXPORT void FN(system_JANOS, resetLatchedInput)(JNIEnv *env, jclass c, jint i)
{
    if (valid_io(i))
        latched &= ~(1 << i);
}

JNIEXPORT jboolean FN(system_JANOS, isOutputSet)(JNIEnv *env, jclass c, jint i)
{
    update_pulses();
    return valid_io(i) && ((outputs >> i) & 1);
}

JNIEXPORT jint FN(system_JANOS, getInputStates)(JNIEnv *env, jclass c)
{
    update_pulses();
    int states = 0;
    for (int i = 0; i < NIO; i++)
        states |= input_value(i, outputs) << i;
    return states;
}

JNIEXPORT void FN(system_JANOS, setInputConditioning)(JNIEnv *env, jclass c, jint i, jint cond)
{
    if (valid_io(i) && cond >= 0 && cond <= 3)
        conditioning[i] = cond;
}

JNIEXPORT jint FN(system_JANOS, getInputConditioning)(JNIEnv *env, jclass c, jint i)
{
    return valid_io(i) ? conditioning[i] : -1;
}

JNIEXPORT jint FN(system_JANOS, getOutputStates)(JNIEnv *env, jclass c)
{
    update_pulses();
    return outputs;
}

JNIEXPORT void FN(system_JANOS, setOutputRelay)(JNIEnv *env, jclass c, jint i, jboolean state)
{
    update_pulses();
    if (!valid_io(i))
        return;
    pulse_end[i] = 0;
    drive_outputs(state ? outputs | (1 << i) : outputs & ~(1 << i), now_ms());
}

JNIEXPORT jboolean FN(system_JANOS, setOutputPulsed)(JNIEnv *env, jclass c, jint i, jint high, jint low)
{
    update_pulses();
    if (!valid_io(i) || high <= 0 || low < 0 || high == low)
        return JNI_FALSE;
    jlong now = now_ms();
    drive_outputs(outputs | (1 << i), now);
    pulse_end[i] = now + high;
    return JNI_TRUE;
}

JNIEXPORT void FN(system_JANOS, setOutputStates)(JNIEnv *env, jclass c, jint mask, jint states)
{
    update_pulses();
    mask &= (1 << NIO) - 1;
    for (int i = 0; i < NIO; i++)
        if ((mask >> i) & 1)
            pulse_end[i] = 0;
    drive_outputs((outputs & ~mask) | (states & mask), now_ms());
}

JNIEXPORT jint FN(system_JANOS, getInputCounter)(JNIEnv *env, jclass c, jint i)
{
    update_pulses();
    return valid_io(i) ? counters[i] : 0;
}

JNIEXPORT void FN(system_JANOS, resetInputCounter)(JNIEnv *env, jclass c, jint i)
{
    if (valid_io(i))
        counters[i] = 0;
}

JNIEXPORT void FN(system_JANOS, setInputCounter)(JNIEnv *env, jclass c, jint i, jint count)
{
    if (valid_io(i))
        counters[i] = count;
}

JNIEXPORT void FN(system_JANOS, incInputCounter)(JNIEnv *env, jclass c, jint i)
{
    if (valid_io(i))
        counters[i]++;
}

JNIEXPORT jlong FN(system_JANOS, getUsageMeter)(JNIEnv *env, jclass c, jint i)
{
    update_pulses();
    if (!valid_io(i))
        return 0;
    jlong ms = usage_ms[i] + (((outputs >> i) & 1) ? now_ms() - on_since[i] : 0);
    return ms / 1000;
}

JNIEXPORT void FN(system_JANOS, resetUsageMeter)(JNIEnv *env, jclass c, jint i)
{
    if (valid_io(i)) {
        usage_ms[i] = 0;
        on_since[i] = now_ms();
    }
}

/* ---- analog I/O ---- */

#define NANALOG 4

static double out10v[NANALOG], out420[NANALOG];

/* the host's thermal zone i in degrees, or -1 */
static double thermal(int i)
{
    char name[64], v[64];
    snprintf(name, sizeof name, "/sys/class/thermal/thermal_zone%d/temp", i);
    FILE *f = i >= 0 ? fopen(name, "r") : NULL;
    if (f == NULL)
        return -1;
    double t = fgets(v, sizeof v, f) ? atof(v) / 1000.0 : -1;
    fclose(f);
    return t;
}

JNIEXPORT jdouble FN(system_JANOS, getRtdIn)(JNIEnv *env, jclass c, jint i)
{
    return thermal(i);
}

JNIEXPORT jdouble FN(system_JANOS, getTemp)(JNIEnv *env, jclass c, jint i)
{
    return thermal(i);
}

/* an analog value, or -1 for a bad index */
static double analog_read(const double *values, jint i)
{
    return (i >= 0 && i < NANALOG) ? values[i] : -1;
}

static void analog_write(double *values, jint i, double v, double min, double max)
{
    if (i >= 0 && i < NANALOG && v >= min && v <= max)
        values[i] = v;
}

JNIEXPORT void FN(system_JANOS, set10vOut)(JNIEnv *env, jclass c, jint i, jdouble v)
{
    analog_write(out10v, i, v, 0.0, 10.0);
}

JNIEXPORT jdouble FN(system_JANOS, get10vIn)(JNIEnv *env, jclass c, jint i)
{
    return analog_read(out10v, i);
}

JNIEXPORT jdouble FN(system_JANOS, get10vOut)(JNIEnv *env, jclass c, jint i)
{
    return analog_read(out10v, i);
}

JNIEXPORT void FN(system_JANOS, set420Out)(JNIEnv *env, jclass c, jint i, jdouble v)
{
    analog_write(out420, i, v, 0.004, 0.020);
}

JNIEXPORT jdouble FN(system_JANOS, get420In)(JNIEnv *env, jclass c, jint i)
{
    return analog_read(out420, i);
}

JNIEXPORT jdouble FN(system_JANOS, get420Out)(JNIEnv *env, jclass c, jint i)
{
    return analog_read(out420, i);
}

/* ---- system facts ---- */

static jlong started;
static int por_count;

__attribute__((constructor)) static void power_on(void)
{
    started = now_ms();
}

JNIEXPORT jstring FN(system_JANOS, getVersion)(JNIEnv *env, jclass c)
{
    char v[256];
    return new_string(env, read_line("version", v, sizeof v));
}

JNIEXPORT jintArray FN(system_JANOS, getVersionNum)(JNIEnv *env, jclass c)
{
    char v[256];
    jint nums[16];
    int n = 0;
    if (read_line("version", v, sizeof v) == NULL)
        return NULL;
    for (char *p = v; *p != '\0' && n < 16; ) {
        nums[n++] = (jint)strtol(p, &p, 10);
        while (*p != '\0' && !isdigit((unsigned char)*p))
            p++;
    }
    jintArray a = (*env)->NewIntArray(env, n);
    if (a != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, n, nums);
    return a;
}

/* the POR count: read from "por" and raised once per load of the stand-in */
JNIEXPORT jint FN(system_JANOS, getPOR)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    if (por_count == 0) {
        char v[64], path[1200];
        por_count = (read_line("por", v, sizeof v) ? atoi(v) : 0) + 1;
        standin_path(path, sizeof path, "por");
        FILE *f = fopen(path, "w");
        if (f != NULL) {
            fprintf(f, "%d\n", por_count);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&lock);
    return por_count;
}

JNIEXPORT jint FN(system_JANOS, getSerialNumber)(JNIEnv *env, jclass c)
{
    char v[64];
    return read_line("serial", v, sizeof v) ? (jint)strtol(v, NULL, 10) : 0;
}

JNIEXPORT jlong FN(system_JANOS, uptimeMillis)(JNIEnv *env, jclass c)
{
    return now_ms() - started;
}

JNIEXPORT jint FN(system_JANOS, getFreeRAMNative)(JNIEnv *env, jclass c)
{
    long long bytes = (long long)sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE);
    return bytes > INT_MAX ? INT_MAX : (jint)bytes;
}

JNIEXPORT jstring FN(system_JANOS, getTimeZone)(JNIEnv *env, jclass c)
{
    char v[256];
    const char *tz = getenv("TZ");
    if (tz == NULL || tz[0] == '\0') {
        FILE *f = fopen("/etc/timezone", "r");
        tz = (f != NULL && fgets(v, sizeof v, f) != NULL) ? v : "UTC";
        if (f != NULL)
            fclose(f);
        v[strcspn(v, "\r\n")] = '\0';
    }
    return new_string(env, tz);
}

JNIEXPORT jlong FN(system_JANOS, getIoSignature)(JNIEnv *env, jclass c)
{
    unsigned char config[NIO + 2];
    for (int i = 0; i < NIO; i++)
        config[i] = (unsigned char)conditioning[i];
    config[NIO] = (unsigned char)latching_mask();
    config[NIO + 1] = NANALOG;
    return ((jlong)NIO << 40) | ((jlong)NIO << 32) | (jlong)crc32(0L, config, sizeof config);
}

/* ---- processes ---- */

#define MAX_PROCS 64

static struct {
    pid_t pid;
    char name[256];
} procs[MAX_PROCS];
static int nprocs;

/* forgets the started commands that have ended */
static void reap(void)
{
    for (int i = 0; i < nprocs; ) {
        if (waitpid(procs[i].pid, NULL, WNOHANG) != 0)
            procs[i] = procs[--nprocs];
        else
            i++;
    }
}

static const char *process_name(int pid, char *out, size_t size)
{
    if (pid == standin_pid()) {
        FILE *f = fopen("/proc/self/comm", "r");
        if (f == NULL || fgets(out, size, f) == NULL)
            snprintf(out, size, "java");
        if (f != NULL)
            fclose(f);
        out[strcspn(out, "\n")] = '\0';
        return out;
    }
    for (int i = 0; i < nprocs; i++) {
        if (procs[i].pid == pid) {
            snprintf(out, size, "%s", procs[i].name);
            return out;
        }
    }
    return NULL;
}

JNIEXPORT void FN(system_JANOS, exec)(JNIEnv *env, jclass c, jstring command, jboolean bg)
{
    char cmd[4096];
    standin_string(env, command, cmd, sizeof cmd);
    char *argv[] = { "sh", "-c", cmd, NULL };
    posix_spawnattr_t attr;
    posix_spawnattr_init(&attr);
    posix_spawnattr_setflags(&attr, POSIX_SPAWN_SETPGROUP);
    posix_spawnattr_setpgroup(&attr, 0);
    pid_t pid;
    int rc = posix_spawn(&pid, "/bin/sh", NULL, &attr, argv, environ);
    posix_spawnattr_destroy(&attr);
    if (rc != 0)
        return;
    if (!bg) {
        while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
            ;
        return;
    }
    pthread_mutex_lock(&lock);
    reap();
    if (nprocs < MAX_PROCS) {
        procs[nprocs].pid = pid;
        snprintf(procs[nprocs].name, sizeof procs[nprocs].name, "%s", cmd);
        nprocs++;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jintArray FN(system_JANOS, getProcessIDs)(JNIEnv *env, jclass c)
{
    jint ids[MAX_PROCS + 1];
    pthread_mutex_lock(&lock);
    reap();
    ids[0] = standin_pid();
    for (int i = 0; i < nprocs; i++)
        ids[i + 1] = procs[i].pid;
    int n = nprocs + 1;
    pthread_mutex_unlock(&lock);
    jintArray a = (*env)->NewIntArray(env, n);
    if (a != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, n, ids);
    return a;
}

/* a line per process: its id, a space, its name */
JNIEXPORT jobjectArray FN(system_JANOS, getProcessTable)(JNIEnv *env, jclass c)
{
    char lines[MAX_PROCS + 1][300], name[256], *items[MAX_PROCS + 1];
    pthread_mutex_lock(&lock);
    reap();
    int n = 0;
    snprintf(lines[n++], sizeof lines[0], "%d %s", standin_pid(), process_name(standin_pid(), name, sizeof name));
    for (int i = 0; i < nprocs; i++)
        snprintf(lines[n++], sizeof lines[0], "%d %s", (int)procs[i].pid, procs[i].name);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++)
        items[i] = lines[i];
    return new_strings(env, items, n);
}

JNIEXPORT jstring FN(system_JANOS, getProcessName)(JNIEnv *env, jclass c, jint pid)
{
    char name[256];
    pthread_mutex_lock(&lock);
    reap();
    const char *r = process_name(pid, name, sizeof name);
    pthread_mutex_unlock(&lock);
    return new_string(env, r);
}

JNIEXPORT jint FN(system_JANOS, getProcessID)(JNIEnv *env, jclass c)
{
    return standin_pid();
}

/* ends a command that exec started; this program is not one of them */
JNIEXPORT void FN(system_JANOS, killProcess)(JNIEnv *env, jclass c, jint pid)
{
    pthread_mutex_lock(&lock);
    reap();
    for (int i = 0; i < nprocs; i++) {
        if (procs[i].pid == pid) {
            kill(-pid, SIGKILL);
            waitpid(pid, NULL, 0);
            procs[i] = procs[--nprocs];
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(system_JANOS, isProcessRunning)(JNIEnv *env, jclass c, jint pid)
{
    char name[256];
    pthread_mutex_lock(&lock);
    reap();
    int running = process_name(pid, name, sizeof name) != NULL;
    pthread_mutex_unlock(&lock);
    return running ? JNI_TRUE : JNI_FALSE;
}

/* ---- syslog and mail ---- */

JNIEXPORT void FN(system_JANOS, syslog)(JNIEnv *env, jclass c, jstring message)
{
    char path[1200], msg[4096];
    standin_string(env, message, msg, sizeof msg);
    standin_path(path, sizeof path, "syslog");
    pthread_mutex_lock(&lock);
    FILE *f = fopen(path, "a");
    if (f != NULL) {
        fprintf(f, "%lld %s\n", (long long)wall_ms(), msg);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

FILE *standin_outbox(char *path, size_t size)
{
    static int sequence;
    char dir[1100];
    standin_path(dir, sizeof dir, "outbox");
    mkdir(dir, 0755);
    pthread_mutex_lock(&lock);
    snprintf(path, size, "%s/%lld-%d.eml", dir, (long long)wall_ms(), ++sequence);
    pthread_mutex_unlock(&lock);
    return fopen(path, "w");
}

JNIEXPORT void FN(system_JANOS, sendMail)(JNIEnv *env, jclass c, jstring to, jstring subject, jstring message)
{
    char t[1024], s[1024], m[8192], path[1300];
    standin_string(env, to, t, sizeof t);
    standin_string(env, subject, s, sizeof s);
    standin_string(env, message, m, sizeof m);
    if (t[0] == '\0')
        return;
    FILE *f = standin_outbox(path, sizeof path);
    if (f != NULL) {
        fprintf(f, "To: %s\nSubject: %s\n\n%s\n", t, s, m);
        fclose(f);
    }
}

/* ---- users and environment ---- */

struct user {
    char name[64];
    int uid;
    int admin;
    int perms;
    char md5[64];
    char sha1[64];
};

/* finds a user by name, or by uid when name is NULL */
static int find_user(const char *name, int uid, struct user *u)
{
    char path[1200], line[512];
    standin_path(path, sizeof path, "users");
    FILE *f = fopen(path, "r");
    int found = 0;
    while (f != NULL && !found && fgets(line, sizeof line, f) != NULL) {
        memset(u, 0, sizeof *u);
        if (sscanf(line, "%63[^:]:%d:%d:%d:%63[^:]:%63[^:\r\n]", u->name, &u->uid, &u->admin, &u->perms, u->md5, u->sha1) >= 4)
            found = name != NULL ? strcmp(u->name, name) == 0 : u->uid == uid;
    }
    if (f != NULL)
        fclose(f);
    return found;
}

static const char *current_user(char *out, size_t size)
{
    struct passwd *pw = getpwuid(getuid());
    snprintf(out, size, "%s", pw != NULL ? pw->pw_name : "");
    return out;
}

JNIEXPORT jstring FN(system_JANOS, getCurrentUserName)(JNIEnv *env, jclass c)
{
    char name[64];
    return new_string(env, current_user(name, sizeof name));
}

JNIEXPORT jbyte FN(system_JANOS, getCurrentUID)(JNIEnv *env, jclass c)
{
    char name[64];
    struct user u;
    return find_user(current_user(name, sizeof name), 0, &u) ? (jbyte)u.uid : 0;
}

JNIEXPORT jboolean FN(system_JANOS, isCurrentUserAdmin)(JNIEnv *env, jclass c)
{
    char name[64];
    struct user u;
    return find_user(current_user(name, sizeof name), 0, &u) && u.admin;
}

JNIEXPORT jboolean FN(system_JANOS, isAdmin)(JNIEnv *env, jclass c, jbyte uid)
{
    struct user u;
    return find_user(NULL, uid & 0xFF, &u) && u.admin;
}

JNIEXPORT jstring FN(system_JANOS, getUserNameByUID)(JNIEnv *env, jclass c, jbyte uid)
{
    struct user u;
    return find_user(NULL, uid & 0xFF, &u) ? new_string(env, u.name) : NULL;
}

JNIEXPORT jint FN(system_JANOS, getUIDByUserName)(JNIEnv *env, jclass c, jstring name)
{
    char n[64];
    struct user u;
    standin_string(env, name, n, sizeof n);
    return find_user(n, 0, &u) ? u.uid : 0;
}

JNIEXPORT jboolean FN(system_User, isUser)(JNIEnv *env, jclass c, jstring name)
{
    char n[64];
    struct user u;
    standin_string(env, name, n, sizeof n);
    return find_user(n, 0, &u);
}

JNIEXPORT jint FN(system_User, perms)(JNIEnv *env, jclass c, jstring name)
{
    char n[64];
    struct user u;
    standin_string(env, name, n, sizeof n);
    return find_user(n, 0, &u) ? u.perms : 0;
}

JNIEXPORT jint FN(system_User, getUserID)(JNIEnv *env, jclass c, jstring name)
{
    return FN(system_JANOS, getUIDByUserName)(env, c, name);
}

JNIEXPORT jstring FN(system_User, getUserName)(JNIEnv *env, jclass c, jint uid)
{
    struct user u;
    return find_user(NULL, uid, &u) ? new_string(env, u.name) : NULL;
}

JNIEXPORT jint FN(system_User, validate)(JNIEnv *env, jclass c, jstring name, jstring digest)
{
    char n[64], d[128];
    struct user u;
    standin_string(env, name, n, sizeof n);
    standin_string(env, digest, d, sizeof d);
    if (!find_user(n, 0, &u) || d[0] == '\0')
        return 0;
    return (strcasecmp(d, u.md5) == 0 || strcasecmp(d, u.sha1) == 0) ? u.uid : 0;
}

static jbyteArray password_digest(JNIEnv *env, jint uid, jstring name, jstring password, int sha)
{
    char n[64], p[256], text[400];
    unsigned char d[20];
    standin_string(env, name, n, sizeof n);
    standin_string(env, password, p, sizeof p);
    int len = snprintf(text, sizeof text, "%d:%s:%s", (int)uid, n, p);
    if (sha)
        standin_sha1((unsigned char *)text, len, d);
    else
        standin_md5((unsigned char *)text, len, d);
    jbyteArray a = (*env)->NewByteArray(env, sha ? 20 : 16);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, sha ? 20 : 16, (jbyte *)d);
    return a;
}

JNIEXPORT jbyteArray FN(system_User, digestMD5)(JNIEnv *env, jclass c, jint uid, jstring name, jstring password)
{
    return password_digest(env, uid, name, password, 0);
}

JNIEXPORT jbyteArray FN(system_User, digestSHA1)(JNIEnv *env, jclass c, jint uid, jstring name, jstring password)
{
    return password_digest(env, uid, name, password, 1);
}

static jobject environment(JNIEnv *env)
{
    jclass ht = (*env)->FindClass(env, "java/util/Hashtable");
    jobject table = (*env)->NewObject(env, ht, (*env)->GetMethodID(env, ht, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, ht, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (char **e = environ; table != NULL && *e != NULL; e++) {
        char *eq = strchr(*e, '=');
        if (eq == NULL)
            continue;
        char *key = strndup(*e, eq - *e);
        jstring k = (*env)->NewStringUTF(env, key), v = (*env)->NewStringUTF(env, eq + 1);
        free(key);
        (*env)->CallObjectMethod(env, table, put, k, v);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    return table;
}

JNIEXPORT jobject FN(system_JANOS, getSystemEnvironment)(JNIEnv *env, jclass c)
{
    return environment(env);
}

JNIEXPORT jobject FN(system_JANOS, getCurrentEnvironment)(JNIEnv *env, jclass c)
{
    return environment(env);
}

JNIEXPORT jstring FN(system_JANOS, getFromCurrentEnvironment)(JNIEnv *env, jclass c, jstring key)
{
    char k[256];
    standin_string(env, key, k, sizeof k);
    return new_string(env, getenv(k));
}

/* ---- external devices ---- */

#define MAX_DEVICES 16

static struct device {
    jlong id;
    int alarm;
    jint analog[8];
    int nanalog;
    jint pot;
    jbyte *block;
    jsize blocklen;
} devices[MAX_DEVICES];
static int ndevices = -1;

/* reads the device list once */
static void load_devices(void)
{
    if (ndevices >= 0)
        return;
    ndevices = 0;
    char path[1200], line[512];
    standin_path(path, sizeof path, "devices");
    FILE *f = fopen(path, "r");
    while (f != NULL && ndevices < MAX_DEVICES && fgets(line, sizeof line, f) != NULL) {
        struct device *d = &devices[ndevices];
        char *p = line, *tok;
        if ((tok = strtok_r(line, " \t\r\n", &p)) == NULL)
            continue;
        d->id = (jlong)strtoull(tok, NULL, 16);
        while ((tok = strtok_r(NULL, " \t\r\n", &p)) != NULL) {
            if (strcmp(tok, "alarm") == 0)
                d->alarm = 1;
            else if (d->nanalog < 8)
                d->analog[d->nanalog++] = (jint)strtol(tok, NULL, 0);
        }
        ndevices++;
    }
    if (f != NULL)
        fclose(f);
}

static struct device *find_device(jlong id)
{
    load_devices();
    for (int i = 0; i < ndevices; i++)
        if (devices[i].id == id)
            return &devices[i];
    return NULL;
}

static jlongArray device_list(JNIEnv *env, int alarming)
{
    jlong ids[MAX_DEVICES];
    int n = 0;
    pthread_mutex_lock(&lock);
    load_devices();
    for (int i = 0; i < ndevices; i++)
        if (!alarming || devices[i].alarm)
            ids[n++] = devices[i].id;
    pthread_mutex_unlock(&lock);
    jlongArray a = (*env)->NewLongArray(env, n);
    if (a != NULL)
        (*env)->SetLongArrayRegion(env, a, 0, n, ids);
    return a;
}

JNIEXPORT jlongArray FN(system_JANOS, getExternalDeviceList)(JNIEnv *env, jclass c)
{
    return device_list(env, 0);
}

JNIEXPORT jlongArray FN(system_JANOS, getAlarmingDeviceList)(JNIEnv *env, jclass c)
{
    return device_list(env, 1);
}

JNIEXPORT jintArray FN(system_JANOS, readAnalogInputs)(JNIEnv *env, jclass c, jlong id)
{
    pthread_mutex_lock(&lock);
    struct device *d = find_device(id);
    pthread_mutex_unlock(&lock);
    if (d == NULL)
        return NULL;
    jintArray a = (*env)->NewIntArray(env, d->nanalog);
    if (a != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, d->nanalog, d->analog);
    return a;
}

JNIEXPORT void FN(system_JANOS, writeDigPotentiometer)(JNIEnv *env, jclass c, jlong id, jint pos)
{
    pthread_mutex_lock(&lock);
    struct device *d = find_device(id);
    if (d != NULL)
        d->pot = pos;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(system_JANOS, readDigPotentiometer)(JNIEnv *env, jclass c, jlong id)
{
    pthread_mutex_lock(&lock);
    struct device *d = find_device(id);
    jint pos = d != NULL ? d->pot : -1;
    pthread_mutex_unlock(&lock);
    return pos;
}

JNIEXPORT jbyteArray FN(system_JANOS, readDeviceBlock)(JNIEnv *env, jclass c, jlong id)
{
    pthread_mutex_lock(&lock);
    struct device *d = find_device(id);
    jbyteArray a = d != NULL ? (*env)->NewByteArray(env, d->blocklen) : NULL;
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, d->blocklen, d->block);
    pthread_mutex_unlock(&lock);
    return a;
}

JNIEXPORT void FN(system_JANOS, writeDeviceBlock)(JNIEnv *env, jclass c, jlong id, jbyteArray data)
{
    if (data == NULL)
        return;
    pthread_mutex_lock(&lock);
    struct device *d = find_device(id);
    if (d != NULL) {
        jsize n = (*env)->GetArrayLength(env, data);
        free(d->block);
        d->block = malloc(n + 1);
        d->blocklen = n;
        (*env)->GetByteArrayRegion(env, data, 0, n, d->block);
    }
    pthread_mutex_unlock(&lock);
}

/* ---- CRC ---- */

/* the bytes buffer[offset, offset+size), or NULL after throwing */
static jbyte *crc_bytes(JNIEnv *env, jbyteArray buf, jint size, jint offset)
{
    if (standin_out_of_range(env, buf, offset, size))
        return NULL;
    return (*env)->GetByteArrayElements(env, buf, NULL);
}

JNIEXPORT jint FN(system_JANOS, CRC8)(JNIEnv *env, jclass c, jbyteArray buf, jint size, jint offset, jint crc)
{
    jbyte *p = crc_bytes(env, buf, size, offset);
    if (p == NULL)
        return 0;
    unsigned int r = crc & 0xFF;
    for (jint i = 0; i < size; i++) {
        r ^= (unsigned char)p[offset + i];
        for (int b = 0; b < 8; b++)
            r = (r & 0x80) ? ((r << 1) ^ 0x07) & 0xFF : (r << 1) & 0xFF;
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    return (jint)r;
}

JNIEXPORT jint FN(system_JANOS, CRC16)(JNIEnv *env, jclass c, jbyteArray buf, jint size, jint offset, jint crc)
{
    jbyte *p = crc_bytes(env, buf, size, offset);
    if (p == NULL)
        return 0;
    unsigned int r = crc & 0xFFFF;
    for (jint i = 0; i < size; i++) {
        r ^= (unsigned int)(unsigned char)p[offset + i] << 8;
        for (int b = 0; b < 8; b++)
            r = (r & 0x8000) ? ((r << 1) ^ 0x1021) & 0xFFFF : (r << 1) & 0xFFFF;
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    return (jint)r;
}

JNIEXPORT jint FN(system_JANOS, CRC32)(JNIEnv *env, jclass c, jbyteArray buf, jint size, jint offset, jint crc)
{
    jbyte *p = crc_bytes(env, buf, size, offset);
    if (p == NULL)
        return 0;
    uLong r = crc32((uLong)(unsigned int)crc, (const Bytef *)p + offset, (uInt)size);
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    return (jint)r;
}

/* ---- status LED ---- */

static int led_on;
static jlong led_busy_until;

JNIEXPORT void FN(system_JANOS, flashStatusLED)(JNIEnv *env, jclass c)
{
    led_on = !led_on;
}

JNIEXPORT void FN(system_JANOS, pulseStatusLED)(JNIEnv *env, jclass c, jint on, jint off, jint interval)
{
    if (on < 0 || off < 0 || interval <= 0)
        return;
    led_busy_until = now_ms() + interval;
}

/* morse timing in units of interval: dot 1, dash 3, 1 between marks, 3 between letters, 7 between words */
JNIEXPORT void FN(system_JANOS, morseStatusLED)(JNIEnv *env, jclass c, jstring message, jint interval)
{
    static const char *codes[36] = {
        ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
        "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
        "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----."
    };
    char m[1024];
    standin_string(env, message, m, sizeof m);
    if (interval <= 0)
        return;
    jlong units = 0;
    for (char *p = m; *p != '\0'; p++) {
        int ch = toupper((unsigned char)*p);
        const char *code = isalpha(ch) ? codes[ch - 'A'] : isdigit(ch) ? codes[26 + ch - '0'] : NULL;
        if (code == NULL) {
            units += 7;
            continue;
        }
        for (const char *k = code; *k != '\0'; k++)
            units += (*k == '-' ? 3 : 1) + 1;
        units += 2;
    }
    led_busy_until = now_ms() + units * interval;
}

JNIEXPORT jboolean FN(system_JANOS, isbusyStatusLED)(JNIEnv *env, jclass c)
{
    return now_ms() < led_busy_until;
}
