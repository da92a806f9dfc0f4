/*
 * Stand-in for the controller: shared declarations of the device stand-in, a JNI library that
 * answers the natives of com.dallelor.* on a desktop JVM in place of the controller's VM and
 * operating system. Loaded with -agentpath:libstandin.so=<data folder>.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stddef.h>
#include <stdio.h>

#define FN(cls, name) JNICALL Java_com_dallelor_##cls##_##name

/* the device's data folder, the agent's option */
extern char standin_dir[];

/* path of a file in the data folder */
void standin_path(char *out, size_t size, const char *name);

/* throws a new exception of the named class; returns 0 so callers can return it */
int standin_throw(JNIEnv *env, const char *cls, const char *msg);

/* true, after throwing ArrayIndexOutOfBoundsException, when [pos, pos+len) leaves the array */
int standin_out_of_range(JNIEnv *env, jarray a, jint pos, jint len);

/* copies a Java string or byte array into a C string of at most size-1 bytes */
void standin_string(JNIEnv *env, jstring s, char *out, size_t size);
void standin_bytes(JNIEnv *env, jbyteArray b, char *out, size_t size);

/* the process id of this program */
int standin_pid(void);

/* a new message file in the data folder's outbox (janos.c); its path goes into path */
FILE *standin_outbox(char *path, size_t size);

/* big-endian values of n bytes */
jlong standin_get_be(const unsigned char *p, int n);
void standin_put_be(unsigned char *p, jlong v, int n);

/* MD5 and SHA-1 (standin.c) */
void standin_md5(const unsigned char *data, size_t len, unsigned char *digest);
void standin_sha1(const unsigned char *data, size_t len, unsigned char *digest);

#endif
