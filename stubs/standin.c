/*
 * Stand-in for the controller: the device stand-in's agent entry, its shared helpers, and the
 * natives of ArrayUtils, CharToByteUTF8, Security and Debug. On the controller the VM implements
 * these; here a desktop JVM loads this library with -agentpath:libstandin.so=<data folder>, and
 * looks the natives of the boot classes up in it.
 *
 * Conventions: ArrayUtils reads and writes big-endian; a range outside an array throws
 * ArrayIndexOutOfBoundsException. CharToByteUTF8's String functions write modified UTF-8 (the
 * serialization format: U+0000 as C0 80, each UTF-16 unit in 1 to 3 bytes); its char functions
 * write standard UTF-8 (surrogate pairs as 4 bytes) unless asked for modified UTF-8.
 */
#include "standin.h"

#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/evp.h>

char standin_dir[1024] = ".";

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    if (options != NULL && options[0] != '\0')
        snprintf(standin_dir, sizeof standin_dir, "%s", options);
    return JNI_OK;
}

void standin_path(char *out, size_t size, const char *name)
{
    snprintf(out, size, "%s/%s", standin_dir, name);
}

int standin_throw(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
    return 0;
}

int standin_out_of_range(JNIEnv *env, jarray a, jint pos, jint len)
{
    if (a == NULL)
        return !standin_throw(env, "java/lang/NullPointerException", NULL);
    if (pos < 0 || len < 0 || (jlong)pos + len > (*env)->GetArrayLength(env, a))
        return !standin_throw(env, "java/lang/ArrayIndexOutOfBoundsException", NULL);
    return 0;
}

void standin_string(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = '\0';
    if (s == NULL)
        return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

void standin_bytes(JNIEnv *env, jbyteArray b, char *out, size_t size)
{
    out[0] = '\0';
    if (b == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, b);
    if ((size_t)n >= size)
        n = size - 1;
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)out);
    out[n] = '\0';
}

int standin_pid(void)
{
    return (int)getpid();
}

/* ---- ArrayUtils ---- */

/* the primitive array types, in the order of their descriptor letters */
static const char *ARRAY_TYPES[] = { "[Z", "[B", "[C", "[S", "[I", "[J", "[F", "[D" };
static const int ARRAY_SIZES[] = { 1, 1, 2, 2, 4, 8, 4, 8 };
static jclass array_classes[8];

/* index into ARRAY_TYPES of a primitive array's type, or -1 for other objects */
static int array_type(JNIEnv *env, jobject a)
{
    for (int i = 0; i < 8; i++) {
        if (array_classes[i] == NULL)
            array_classes[i] = (*env)->NewGlobalRef(env, (*env)->FindClass(env, ARRAY_TYPES[i]));
        if ((*env)->IsInstanceOf(env, a, array_classes[i]))
            return i;
    }
    return -1;
}

static int arrays_in_range(JNIEnv *env, jobject src, jint sp, jobject dst, jint dp, jint len)
{
    return !standin_out_of_range(env, src, sp, len) && !standin_out_of_range(env, dst, dp, len);
}

JNIEXPORT jint FN(system_ArrayUtils, arraycopy)(JNIEnv *env, jclass c, jobject src, jint sp,
                                                 jobject dst, jint dp, jint len)
{
    if (src == NULL || dst == NULL)
        return standin_throw(env, "java/lang/NullPointerException", NULL);
    int t = array_type(env, src);
    /* object arrays, and arrays of two types, are left to the caller */
    if (t < 0 || t != array_type(env, dst))
        return -1;
    if (!arrays_in_range(env, src, sp, dst, dp, len))
        return 0;
    int size = ARRAY_SIZES[t];
    char *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    char *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    memmove(d + (size_t)dp * size, s + (size_t)sp * size, (size_t)len * size);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return len;
}

/* a number: exact in n for the integral types, in v for float and double */
struct number {
    jlong n;
    jdouble v;
};

/* element i of a primitive array as a number; bytes read unsigned, so a byte becomes a char as is */
static struct number element_get(const char *p, int t, jint i)
{
    struct number x;
    switch (t) {
    case 0: x.n = ((const jboolean *)p)[i]; break;
    case 1: x.n = ((const unsigned char *)p)[i]; break;
    case 2: x.n = ((const jchar *)p)[i]; break;
    case 3: x.n = ((const jshort *)p)[i]; break;
    case 4: x.n = ((const jint *)p)[i]; break;
    case 5: x.n = ((const jlong *)p)[i]; break;
    case 6: x.v = ((const jfloat *)p)[i]; x.n = (jlong)x.v; return x;
    default: x.v = ((const jdouble *)p)[i]; x.n = (jlong)x.v; return x;
    }
    x.v = (jdouble)x.n;
    return x;
}

/* stores a number into element i, keeping the low bits for the integral types */
static void element_set(char *p, int t, jint i, struct number x)
{
    switch (t) {
    case 0: ((jboolean *)p)[i] = (jboolean)(x.n != 0); break;
    case 1: ((jbyte *)p)[i] = (jbyte)x.n; break;
    case 2: ((jchar *)p)[i] = (jchar)x.n; break;
    case 3: ((jshort *)p)[i] = (jshort)x.n; break;
    case 4: ((jint *)p)[i] = (jint)x.n; break;
    case 5: ((jlong *)p)[i] = x.n; break;
    case 6: ((jfloat *)p)[i] = (jfloat)x.v; break;
    default: ((jdouble *)p)[i] = x.v; break;
    }
}

JNIEXPORT void FN(system_ArrayUtils, arrayCopyUnequal)(JNIEnv *env, jclass c, jobject src, jint sp,
                                                        jobject dst, jint dp, jint len)
{
    if (!arrays_in_range(env, src, sp, dst, dp, len))
        return;
    int ts = array_type(env, src), td = array_type(env, dst);
    if (ts < 0 || td < 0) {
        standin_throw(env, "java/lang/ArrayStoreException", NULL);
        return;
    }
    char *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    char *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (s == d && sp < dp) {
        for (jint i = len - 1; i >= 0; i--)
            element_set(d, td, dp + i, element_get(s, ts, sp + i));
    } else {
        for (jint i = 0; i < len; i++)
            element_set(d, td, dp + i, element_get(s, ts, sp + i));
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

JNIEXPORT jboolean FN(system_ArrayUtils, arrayComp)(JNIEnv *env, jclass c, jobject a, jint ap,
                                                     jobject b, jint bp, jint len)
{
    if (!arrays_in_range(env, a, ap, b, bp, len))
        return JNI_FALSE;
    int t = array_type(env, a);
    if (t != array_type(env, b))
        return JNI_FALSE;
    if (t < 0) {
        for (jint i = 0; i < len; i++) {
            jobject x = (*env)->GetObjectArrayElement(env, a, ap + i);
            jobject y = (*env)->GetObjectArrayElement(env, b, bp + i);
            if (!(*env)->IsSameObject(env, x, y))
                return JNI_FALSE;
        }
        return JNI_TRUE;
    }
    int size = ARRAY_SIZES[t];
    char *x = (*env)->GetPrimitiveArrayCritical(env, a, NULL);
    char *y = (*env)->GetPrimitiveArrayCritical(env, b, NULL);
    int same = memcmp(x + (size_t)ap * size, y + (size_t)bp * size, (size_t)len * size) == 0;
    (*env)->ReleasePrimitiveArrayCritical(env, b, y, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, a, x, JNI_ABORT);
    return same ? JNI_TRUE : JNI_FALSE;
}

/* fills array[from, to) */
JNIEXPORT void FN(system_ArrayUtils, arrayFill)(JNIEnv *env, jclass c, jbyteArray a, jint from,
                                                 jint to, jbyte v)
{
    if (standin_out_of_range(env, a, from, to - from))
        return;
    jbyte *p = (*env)->GetPrimitiveArrayCritical(env, a, NULL);
    memset(p + from, v, (size_t)(to - from));
    (*env)->ReleasePrimitiveArrayCritical(env, a, p, 0);
}

jlong standin_get_be(const unsigned char *p, int n)
{
    jlong v = 0;
    for (int i = 0; i < n; i++)
        v = (v << 8) | p[i];
    return v;
}

void standin_put_be(unsigned char *p, jlong v, int n)
{
    for (int i = n - 1; i >= 0; i--, v >>= 8)
        p[i] = (unsigned char)v;
}

static jbyteArray put_be(JNIEnv *env, jbyteArray buf, jint pos, jlong v, int n)
{
    if (standin_out_of_range(env, buf, pos, n))
        return NULL;
    unsigned char b[8];
    standin_put_be(b, v, n);
    (*env)->SetByteArrayRegion(env, buf, pos, n, (jbyte *)b);
    return buf;
}

static jlong get_be(JNIEnv *env, jbyteArray buf, jint pos, int n)
{
    if (standin_out_of_range(env, buf, pos, n))
        return 0;
    unsigned char b[8];
    (*env)->GetByteArrayRegion(env, buf, pos, n, (jbyte *)b);
    return standin_get_be(b, n);
}

JNIEXPORT jbyteArray FN(system_ArrayUtils, setShort)(JNIEnv *env, jclass c, jbyteArray b, jint p, jshort v)
{
    return put_be(env, b, p, v, 2);
}

JNIEXPORT jbyteArray FN(system_ArrayUtils, setInt)(JNIEnv *env, jclass c, jbyteArray b, jint p, jint v)
{
    return put_be(env, b, p, v, 4);
}

JNIEXPORT jbyteArray FN(system_ArrayUtils, setLong)(JNIEnv *env, jclass c, jbyteArray b, jint p, jlong v)
{
    return put_be(env, b, p, v, 8);
}

JNIEXPORT jshort FN(system_ArrayUtils, getShort)(JNIEnv *env, jclass c, jbyteArray b, jint p)
{
    return (jshort)get_be(env, b, p, 2);
}

JNIEXPORT jint FN(system_ArrayUtils, getInt)(JNIEnv *env, jclass c, jbyteArray b, jint p)
{
    return (jint)get_be(env, b, p, 4);
}

JNIEXPORT jlong FN(system_ArrayUtils, getLong)(JNIEnv *env, jclass c, jbyteArray b, jint p)
{
    return get_be(env, b, p, 8);
}

/* ---- CharToByteUTF8 ---- */

/*
 * Encodes n UTF-16 units into out (when not NULL) and returns the byte count. Modified UTF-8
 * writes U+0000 as C0 80 and each unit alone; standard UTF-8 joins a surrogate pair into 4 bytes.
 */
static jint utf8_encode(const jchar *in, jint n, unsigned char *out, int modified)
{
    jint len = 0;
    for (jint i = 0; i < n; i++) {
        unsigned int ch = in[i];
        if (!modified && ch >= 0xD800 && ch < 0xDC00 && i + 1 < n && in[i + 1] >= 0xDC00 && in[i + 1] < 0xE000) {
            ch = 0x10000 + ((ch - 0xD800) << 10) + (in[++i] - 0xDC00);
            if (out) {
                out[len] = 0xF0 | (ch >> 18);
                out[len + 1] = 0x80 | ((ch >> 12) & 0x3F);
                out[len + 2] = 0x80 | ((ch >> 6) & 0x3F);
                out[len + 3] = 0x80 | (ch & 0x3F);
            }
            len += 4;
        } else if (ch != 0 && ch < 0x80) {
            if (out)
                out[len] = ch;
            len += 1;
        } else if (ch < 0x800 && (ch != 0 || modified)) {
            if (out) {
                out[len] = 0xC0 | (ch >> 6);
                out[len + 1] = 0x80 | (ch & 0x3F);
            }
            len += 2;
        } else if (ch == 0) {
            if (out)
                out[len] = 0;
            len += 1;
        } else {
            if (out) {
                out[len] = 0xE0 | (ch >> 12);
                out[len + 1] = 0x80 | ((ch >> 6) & 0x3F);
                out[len + 2] = 0x80 | (ch & 0x3F);
            }
            len += 3;
        }
    }
    return len;
}

/* encodes chars [ipos, ipos+n) of a String or char[] into out at opos; out NULL only measures */
static jint utf8_convert(JNIEnv *env, jobject in, int string, jint ipos, jint n,
                         jbyteArray out, jint opos, int modified)
{
    jint total = string ? (*env)->GetStringLength(env, in) : (*env)->GetArrayLength(env, in);
    if (ipos < 0 || n < 0 || (jlong)ipos + n > total)
        return standin_throw(env, "java/lang/ArrayIndexOutOfBoundsException", NULL);
    jchar *chars = malloc(sizeof(jchar) * (n + 1));
    if (string)
        (*env)->GetStringRegion(env, in, ipos, n, chars);
    else
        (*env)->GetCharArrayRegion(env, in, ipos, n, chars);
    jint len = utf8_encode(chars, n, NULL, modified);
    if (out != NULL && !standin_out_of_range(env, out, opos, len)) {
        unsigned char *bytes = malloc(len + 1);
        utf8_encode(chars, n, bytes, modified);
        (*env)->SetByteArrayRegion(env, out, opos, len, (jbyte *)bytes);
        free(bytes);
    }
    free(chars);
    return len;
}

JNIEXPORT jint FN(io_CharToByteUTF8, convertStringToUTF8)(JNIEnv *env, jclass c, jstring s, jint ipos,
                                                           jbyteArray out, jint opos, jint n)
{
    return utf8_convert(env, s, 1, ipos, n, out, opos, 1);
}

JNIEXPORT jint FN(io_CharToByteUTF8, getCharToUTF8Length)(JNIEnv *env, jclass c, jcharArray in, jint ipos,
                                                           jint n, jboolean modified)
{
    return utf8_convert(env, in, 0, ipos, n, NULL, 0, modified);
}

JNIEXPORT jint FN(io_CharToByteUTF8, getStringToUTF8Length)(JNIEnv *env, jclass c, jstring s, jint ipos, jint n)
{
    return utf8_convert(env, s, 1, ipos, n, NULL, 0, 1);
}

JNIEXPORT jint FN(io_CharToByteUTF8, convertCharToUTF8)(JNIEnv *env, jclass c, jcharArray in, jint ipos,
                                                         jbyteArray out, jint opos, jint n, jboolean modified)
{
    return utf8_convert(env, in, 0, ipos, n, out, opos, modified);
}

/* ---- Security ---- */

void standin_md5(const unsigned char *data, size_t len, unsigned char *digest)
{
    EVP_Digest(data, len, digest, NULL, EVP_md5(), NULL);
}

void standin_sha1(const unsigned char *data, size_t len, unsigned char *digest)
{
    EVP_Digest(data, len, digest, NULL, EVP_sha1(), NULL);
}

static void digest(JNIEnv *env, jbyteArray buf, jint off, jint len, jbyteArray out, jint ooff, int sha)
{
    int n = sha ? 20 : 16;
    if (standin_out_of_range(env, buf, off, len) || standin_out_of_range(env, out, ooff, n))
        return;
    unsigned char d[20];
    jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
    if (sha)
        standin_sha1((unsigned char *)p + off, len, d);
    else
        standin_md5((unsigned char *)p + off, len, d);
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, ooff, n, (jbyte *)d);
}

JNIEXPORT void FN(system_Security, messageDigest)(JNIEnv *env, jclass c, jbyteArray buf, jint off, jint len,
                                                   jbyteArray out, jint ooff)
{
    digest(env, buf, off, len, out, ooff, 0);
}

JNIEXPORT void FN(system_Security, hashMessage)(JNIEnv *env, jclass c, jbyteArray buf, jint off, jint len,
                                                 jbyteArray out, jint ooff)
{
    digest(env, buf, off, len, out, ooff, 1);
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    return a;
}

JNIEXPORT jbyteArray FN(system_Security, b64encode)(JNIEnv *env, jclass c, jbyteArray buf, jint off, jint len)
{
    if (standin_out_of_range(env, buf, off, len))
        return NULL;
    unsigned char *in = malloc(len + 1), *out = malloc(len / 3 * 4 + 8);
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *)in);
    int n = EVP_EncodeBlock(out, in, len);
    jbyteArray r = new_bytes(env, out, n);
    free(in);
    free(out);
    return r;
}

/* decodes base 64; null when the text is not base 64 */
JNIEXPORT jbyteArray FN(system_Security, b64decode)(JNIEnv *env, jclass c, jbyteArray buf, jint off, jint len)
{
    if (standin_out_of_range(env, buf, off, len))
        return NULL;
    unsigned char *in = malloc(len + 1), *out = malloc(len / 4 * 3 + 3);
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *)in);
    jbyteArray r = NULL;
    int n = (len % 4 == 0) ? EVP_DecodeBlock(out, in, len) : -1;
    if (n >= 0) {
        /* EVP_DecodeBlock counts the bytes that the padding stands for */
        for (int i = len - 1; i >= 0 && in[i] == '=' && n > 0; i--)
            n--;
        r = new_bytes(env, out, n);
    }
    free(in);
    free(out);
    return r;
}

/* ---- Debug ---- */

static jint opcode_trace;

JNIEXPORT void FN(system_Debug, setOpcodeTrace)(JNIEnv *env, jclass c, jint level)
{
    opcode_trace = level;
}
