/*
 * Stand-in for the controller: the natives of Immutable (persistent blocks and typed arrays, kept
 * in memory by identifier), MailComposer (messages written into the data folder's "outbox/") and
 * MessagePump (one shared first-in first-out queue of message frames).
 */
#include "standin.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- Immutable ---- */

#define MAX_BLOCKS 64

static struct block {
    char ident[256];
    unsigned char *data;
    jint size;
} blocks[MAX_BLOCKS];

static struct array {
    char ident[256];
    jobject array;
} arrays[MAX_BLOCKS];

/* the handle of a block, 1 up; 0 when there is none */
static int block_handle(const char *ident)
{
    for (int i = 0; i < MAX_BLOCKS; i++)
        if (blocks[i].data != NULL && strcmp(blocks[i].ident, ident) == 0)
            return i + 1;
    return 0;
}

/* the block of a handle, after checking [offset, offset+len); NULL after throwing */
static struct block *block_range(JNIEnv *env, jint handle, jint offset, jint len)
{
    if (handle < 1 || handle > MAX_BLOCKS || blocks[handle - 1].data == NULL) {
        standin_throw(env, "java/lang/IllegalStateException", "not open");
        return NULL;
    }
    struct block *b = &blocks[handle - 1];
    if (offset < 0 || len < 0 || (jlong)offset + len > b->size) {
        standin_throw(env, "java/lang/IndexOutOfBoundsException", "out of bounds");
        return NULL;
    }
    return b;
}

JNIEXPORT jint FN(system_Immutable, immGetHandle)(JNIEnv *env, jclass c, jbyteArray ident)
{
    char id[256];
    standin_bytes(env, ident, id, sizeof id);
    pthread_mutex_lock(&lock);
    int h = block_handle(id);
    pthread_mutex_unlock(&lock);
    return h;
}

/* a new zeroed block; creating an existing identifier starts it over at the new size */
JNIEXPORT jint FN(system_Immutable, immCreate)(JNIEnv *env, jclass c, jbyteArray ident, jint size)
{
    char id[256];
    standin_bytes(env, ident, id, sizeof id);
    if (size <= 0 || id[0] == '\0')
        return 0;
    pthread_mutex_lock(&lock);
    int h = block_handle(id);
    for (int i = 0; h == 0 && i < MAX_BLOCKS; i++)
        if (blocks[i].data == NULL)
            h = i + 1;
    if (h != 0) {
        struct block *b = &blocks[h - 1];
        free(b->data);
        b->data = calloc(1, size);
        b->size = size;
        snprintf(b->ident, sizeof b->ident, "%s", id);
    }
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT void FN(system_Immutable, immRemove)(JNIEnv *env, jclass c, jbyteArray ident)
{
    char id[256];
    standin_bytes(env, ident, id, sizeof id);
    pthread_mutex_lock(&lock);
    int h = block_handle(id);
    if (h != 0) {
        free(blocks[h - 1].data);
        blocks[h - 1].data = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(system_Immutable, immGetSize)(JNIEnv *env, jclass c, jint handle)
{
    struct block *b = block_range(env, handle, 0, 0);
    return b != NULL ? b->size : 0;
}

static jlong get_value(JNIEnv *env, jint handle, jint offset, int n)
{
    struct block *b = block_range(env, handle, offset, n);
    return b != NULL ? standin_get_be(b->data + offset, n) : 0;
}

static void put_value(JNIEnv *env, jint handle, jint offset, jlong v, int n)
{
    struct block *b = block_range(env, handle, offset, n);
    if (b != NULL)
        standin_put_be(b->data + offset, v, n);
}

JNIEXPORT jbyte FN(system_Immutable, immGetByte)(JNIEnv *env, jclass c, jint h, jint off)
{
    return (jbyte)get_value(env, h, off, 1);
}

JNIEXPORT jshort FN(system_Immutable, immGetShort)(JNIEnv *env, jclass c, jint h, jint off)
{
    return (jshort)get_value(env, h, off, 2);
}

JNIEXPORT jint FN(system_Immutable, immGetInt)(JNIEnv *env, jclass c, jint h, jint off)
{
    return (jint)get_value(env, h, off, 4);
}

JNIEXPORT jlong FN(system_Immutable, immGetLong)(JNIEnv *env, jclass c, jint h, jint off)
{
    return get_value(env, h, off, 8);
}

JNIEXPORT void FN(system_Immutable, immPutByte)(JNIEnv *env, jclass c, jint h, jint off, jint v)
{
    put_value(env, h, off, v, 1);
}

JNIEXPORT void FN(system_Immutable, immPutShort)(JNIEnv *env, jclass c, jint h, jint off, jint v)
{
    put_value(env, h, off, v, 2);
}

JNIEXPORT void FN(system_Immutable, immPutInt)(JNIEnv *env, jclass c, jint h, jint off, jint v)
{
    put_value(env, h, off, v, 4);
}

JNIEXPORT void FN(system_Immutable, immPutLong)(JNIEnv *env, jclass c, jint h, jint off, jlong v)
{
    put_value(env, h, off, v, 8);
}

JNIEXPORT void FN(system_Immutable, immGetBytes)(JNIEnv *env, jclass c, jint h, jint off, jbyteArray buf,
                                                 jint boff, jint len)
{
    if (standin_out_of_range(env, buf, boff, len))
        return;
    struct block *b = block_range(env, h, off, len);
    if (b != NULL)
        (*env)->SetByteArrayRegion(env, buf, boff, len, (jbyte *)b->data + off);
}

JNIEXPORT void FN(system_Immutable, immPutBytes)(JNIEnv *env, jclass c, jint h, jint off, jbyteArray buf,
                                                 jint boff, jint len)
{
    if (standin_out_of_range(env, buf, boff, len))
        return;
    struct block *b = block_range(env, h, off, len);
    if (b != NULL)
        (*env)->GetByteArrayRegion(env, buf, boff, len, (jbyte *)b->data + off);
}

JNIEXPORT jobject FN(system_Immutable, immGetArray)(JNIEnv *env, jclass c, jbyteArray ident)
{
    char id[256];
    standin_bytes(env, ident, id, sizeof id);
    jobject a = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; a == NULL && i < MAX_BLOCKS; i++)
        if (arrays[i].array != NULL && strcmp(arrays[i].ident, id) == 0)
            a = (*env)->NewLocalRef(env, arrays[i].array);
    pthread_mutex_unlock(&lock);
    return a;
}

/* a new array of a JVM newarray type (4 boolean ... 11 long), kept under its identifier */
JNIEXPORT jobject FN(system_Immutable, immNewArray)(JNIEnv *env, jclass c, jbyteArray ident, jint type, jint length)
{
    char id[256];
    standin_bytes(env, ident, id, sizeof id);
    jobject a;
    switch (type) {
    case 4: a = (*env)->NewBooleanArray(env, length); break;
    case 5: a = (*env)->NewCharArray(env, length); break;
    case 6: a = (*env)->NewFloatArray(env, length); break;
    case 7: a = (*env)->NewDoubleArray(env, length); break;
    case 8: a = (*env)->NewByteArray(env, length); break;
    case 9: a = (*env)->NewShortArray(env, length); break;
    case 10: a = (*env)->NewIntArray(env, length); break;
    case 11: a = (*env)->NewLongArray(env, length); break;
    default: return NULL;
    }
    if (a == NULL)
        return NULL;
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_BLOCKS; i++) {
        if (arrays[i].array != NULL && strcmp(arrays[i].ident, id) == 0) {
            (*env)->DeleteGlobalRef(env, arrays[i].array);
            arrays[i].array = NULL;
        }
        if (arrays[i].array == NULL && slot < 0)
            slot = i;
    }
    if (slot >= 0) {
        arrays[slot].array = (*env)->NewGlobalRef(env, a);
        snprintf(arrays[slot].ident, sizeof arrays[slot].ident, "%s", id);
    }
    pthread_mutex_unlock(&lock);
    return a;
}

/* ---- MailComposer ---- */

#define MAX_MAILERS 16
#define FIELD 4096

static struct mailer {
    int used;
    char to[FIELD], cc[FIELD], bcc[FIELD], subject[FIELD], body[FIELD * 4];
    char msgfile[1024], attach[FIELD];
} mailers[MAX_MAILERS];

static struct mailer *mailer(jint h)
{
    return (h >= 1 && h <= MAX_MAILERS && mailers[h - 1].used) ? &mailers[h - 1] : NULL;
}

JNIEXPORT jint FN(system_MailComposer, mailer_1create)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    int h = 0;
    for (int i = 0; h == 0 && i < MAX_MAILERS; i++) {
        if (!mailers[i].used) {
            memset(&mailers[i], 0, sizeof mailers[i]);
            mailers[i].used = 1;
            h = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT void FN(system_MailComposer, mailer_1close)(JNIEnv *env, jclass c, jint h)
{
    struct mailer *m = mailer(h);
    if (m != NULL)
        m->used = 0;
}

/* appends text to a field, separating items with sep */
static void add(JNIEnv *env, jint h, size_t offset, size_t size, jbyteArray text, const char *sep)
{
    struct mailer *m = mailer(h);
    char t[FIELD];
    if (m == NULL)
        return;
    standin_bytes(env, text, t, sizeof t);
    char *field = (char *)m + offset;
    size_t len = strlen(field);
    snprintf(field + len, size - len, "%s%s", (len > 0 ? sep : ""), t);
}

#define ADD(h, f, text, sep) add(env, h, offsetof(struct mailer, f), sizeof mailers[0].f, text, sep)

JNIEXPORT void FN(system_MailComposer, mailer_1addto)(JNIEnv *env, jclass c, jint h, jbyteArray a)
{
    ADD(h, to, a, ", ");
}

JNIEXPORT void FN(system_MailComposer, mailer_1addcc)(JNIEnv *env, jclass c, jint h, jbyteArray a)
{
    ADD(h, cc, a, ", ");
}

JNIEXPORT void FN(system_MailComposer, mailer_1addbcc)(JNIEnv *env, jclass c, jint h, jbyteArray a)
{
    ADD(h, bcc, a, ", ");
}

JNIEXPORT void FN(system_MailComposer, mailer_1setsubject)(JNIEnv *env, jclass c, jint h, jbyteArray s)
{
    struct mailer *m = mailer(h);
    if (m != NULL)
        standin_bytes(env, s, m->subject, sizeof m->subject);
}

JNIEXPORT void FN(system_MailComposer, mailer_1append)(JNIEnv *env, jclass c, jint h, jbyteArray s)
{
    ADD(h, body, s, "\n");
}

JNIEXPORT void FN(system_MailComposer, mailer_1setmsgfile)(JNIEnv *env, jclass c, jint h, jbyteArray s)
{
    struct mailer *m = mailer(h);
    if (m != NULL)
        standin_bytes(env, s, m->msgfile, sizeof m->msgfile);
}

JNIEXPORT void FN(system_MailComposer, mailer_1setattach)(JNIEnv *env, jclass c, jint h, jbyteArray s)
{
    ADD(h, attach, s, "\n");
}

/* copies a file into the message; false when it cannot be read */
static int copy_file(FILE *out, const char *path)
{
    FILE *in = fopen(path, "rb");
    if (in == NULL)
        return 0;
    char buf[4096];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        fwrite(buf, 1, n, out);
    fclose(in);
    return 1;
}

/* writes the message into the outbox; false without a recipient or with an unreadable file */
JNIEXPORT jboolean FN(system_MailComposer, mailer_1send)(JNIEnv *env, jclass c, jint h)
{
    struct mailer *m = mailer(h);
    char path[1300];
    if (m == NULL || (m->to[0] == '\0' && m->cc[0] == '\0' && m->bcc[0] == '\0'))
        return JNI_FALSE;
    FILE *f = standin_outbox(path, sizeof path);
    if (f == NULL)
        return JNI_FALSE;
    fprintf(f, "To: %s\n", m->to);
    if (m->cc[0] != '\0')
        fprintf(f, "Cc: %s\n", m->cc);
    if (m->bcc[0] != '\0')
        fprintf(f, "Bcc: %s\n", m->bcc);
    fprintf(f, "Subject: %s\n\n%s\n", m->subject, m->body);
    int ok = m->msgfile[0] == '\0' || copy_file(f, m->msgfile);
    for (char *a = m->attach, *next; ok && *a != '\0'; a = next) {
        next = a + strcspn(a, "\n");
        if (*next == '\n')
            *next++ = '\0';
        fprintf(f, "\n--- attachment %s ---\n", a);
        ok = copy_file(f, a);
    }
    if (fclose(f) != 0 || !ok) {
        remove(path);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* ---- MessagePump ---- */

#define MAX_FRAMES 256

static struct frame {
    unsigned char *data;
    jsize len;
} frames[MAX_FRAMES];
static int first, nframes, pumps, next_id;
static pthread_cond_t posted = PTHREAD_COND_INITIALIZER;

JNIEXPORT jint FN(system_MessagePump, openMessagePump)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    int h = ++pumps;
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT void FN(system_MessagePump, closeMessagePump)(JNIEnv *env, jclass c, jint h)
{
}

/* waits for the oldest frame and takes it */
JNIEXPORT jbyteArray FN(system_MessagePump, getSystemMsg)(JNIEnv *env, jclass c, jint h)
{
    pthread_mutex_lock(&lock);
    while (nframes == 0)
        pthread_cond_wait(&posted, &lock);
    struct frame f = frames[first];
    first = (first + 1) % MAX_FRAMES;
    nframes--;
    pthread_mutex_unlock(&lock);
    jbyteArray a = (*env)->NewByteArray(env, f.len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, f.len, (jbyte *)f.data);
    free(f.data);
    return a;
}

/*
 * Queues a frame; false for a closed pump (handle 0) or a full queue. A frame whose owner is 0 is
 * stamped with this process as owner, the next message id and the time in ms.
 */
JNIEXPORT jboolean FN(system_MessagePump, putSystemMsg)(JNIEnv *env, jclass c, jint h, jbyteArray msg)
{
    if (h == 0 || msg == NULL)
        return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, msg);
    unsigned char *data = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *)data);
    pthread_mutex_lock(&lock);
    if (len >= 24 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        standin_put_be(data, standin_pid(), 4);
        standin_put_be(data + 4, ++next_id, 4);
        standin_put_be(data + 8, (jlong)tv.tv_sec * 1000 + tv.tv_usec / 1000, 8);
    }
    int ok = nframes < MAX_FRAMES;
    if (ok) {
        frames[(first + nframes++) % MAX_FRAMES] = (struct frame){ data, len };
        pthread_cond_broadcast(&posted);
    } else {
        free(data);
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}
