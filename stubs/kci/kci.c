/*
 * kci.c: a stand-in for the native library "kci" the driver loads (test scaffolding, not driver code).
 * It carries the JNI functions of two driver classes:
 * - com.mirozo.util.DataCompress (UseCompress, ZipEncrypt): packed data is an Int32 (big-endian) length
 *   of the data, then the data compressed with zlib at the given level; the encryption key made from a
 *   number is KEY_LEN printable characters, and encryption XORs the data with the key's bytes over and over.
 *   The server stand-in (stubs/server/StandIn.java) does the same in Java.
 * - com.mirozo.core.KB_Stream_Shm (ConnMode=shared_memory): the channel to the local server is a
 *   Unix-domain socket, DataDir/shm.sock, where the server stand-in listens when started with DATA_DIR.
 *   With auto-startup=1 a refused connection first runs BinDir/get_connect DataDir (stubs/bin/get_connect
 *   starts the server stand-in for that directory and waits until it listens); connect_timeout=N keeps
 *   trying for N seconds. The handle is the socket's file descriptor.
 * Built by stubs/start-server.sh into $KCI_DIR/libkci.so (gcc, zlib, the JDK's jni.h).
 */

#include <jni.h>
#include <zlib.h>

#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <sys/wait.h>
#include <unistd.h>

#define SHM_SOCKET "shm.sock"

/* ---- com.mirozo.util.DataCompress ---- */

JNIEXPORT jint JNICALL Java_com_mirozo_util_DataCompress_MaxCompressSize(JNIEnv *env, jclass cls, jint size)
{
	return (jint) compressBound((uLong) size) + 4;
}

JNIEXPORT jint JNICALL Java_com_mirozo_util_DataCompress_Compress(JNIEnv *env, jclass cls, jbyteArray src,
	jint srcLen, jbyteArray dst, jint dstLen, jint level)
{
	if (dstLen < 4)
		return -1;
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
	uLongf n = (uLongf) dstLen - 4;
	int rc = compress2((Bytef *) d + 4, &n, (const Bytef *) s, (uLong) srcLen, level);
	d[0] = (jbyte) (srcLen >> 24);
	d[1] = (jbyte) (srcLen >> 16);
	d[2] = (jbyte) (srcLen >> 8);
	d[3] = (jbyte) srcLen;
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	return rc == Z_OK ? (jint) n + 4 : -1;
}

JNIEXPORT jint JNICALL Java_com_mirozo_util_DataCompress_UncompressSize(JNIEnv *env, jclass cls, jbyteArray data,
	jint len)
{
	unsigned char h[4];
	if (len < 4)
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, 4, (jbyte *) h);
	return (jint) ((uint32_t) h[0] << 24 | (uint32_t) h[1] << 16 | (uint32_t) h[2] << 8 | h[3]);
}

JNIEXPORT jint JNICALL Java_com_mirozo_util_DataCompress_Uncompress(JNIEnv *env, jclass cls, jbyteArray src,
	jint srcLen, jbyteArray dst, jint dstLen)
{
	if (srcLen < 4)
		return -1;
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
	uLongf n = (uLongf) dstLen;
	/* the zero-length case: zlib wants a non-null buffer */
	Bytef one;
	int rc = uncompress(dstLen > 0 ? (Bytef *) d : &one, &n, (const Bytef *) s + 4, (uLong) srcLen - 4);
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	return rc == Z_OK ? (jint) n : -1;
}

JNIEXPORT jint JNICALL Java_com_mirozo_util_DataCompress_MakeEncryptKey(JNIEnv *env, jclass cls, jint key,
	jbyteArray outKey, jint outKeyLen)
{
	uint32_t x = (uint32_t) key;
	jbyte *k = (*env)->GetByteArrayElements(env, outKey, NULL);
	for (jint i = 0; i < outKeyLen; i++)
	{
		x = x * 1103515245u + 12345u;
		k[i] = (jbyte) (33 + (x >> 16) % 94);
	}
	(*env)->ReleaseByteArrayElements(env, outKey, k, 0);
	return outKeyLen;
}

JNIEXPORT jint JNICALL Java_com_mirozo_util_DataCompress_XorEncrypt(JNIEnv *env, jclass cls, jbyteArray data,
	jint dataLen, jstring key)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	size_t kl = strlen(k);
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	for (jint i = 0; kl > 0 && i < dataLen; i++)
		d[i] ^= k[i % kl];
	(*env)->ReleaseByteArrayElements(env, data, d, 0);
	(*env)->ReleaseStringUTFChars(env, key, k);
	return dataLen;
}

/* ---- com.mirozo.core.KB_Stream_Shm ---- */

/* The value of key in a libpq-style option string (key=value or key='value' with \ escapes), or NULL. */
static char *option(const char *s, const char *key)
{
	size_t kl = strlen(key);
	while (*s)
	{
		while (*s == ' ')
			s++;
		const char *k = s;
		while (*s && *s != '=' && *s != ' ')
			s++;
		int match = (size_t) (s - k) == kl && strncmp(k, key, kl) == 0;
		if (*s != '=')
			continue;
		s++;
		char *v = malloc(strlen(s) + 1), *o = v;
		if (*s == '\'')
		{
			for (s++; *s && *s != '\''; s++)
				*o++ = (*s == '\\' && s[1]) ? *++s : *s;
			if (*s)
				s++;
		}
		else
			while (*s && *s != ' ')
				*o++ = *s++;
		*o = 0;
		if (match)
			return v;
		free(v);
	}
	return NULL;
}

static int shmConnect(const char *dataDir)
{
	struct sockaddr_un a;
	memset(&a, 0, sizeof a);
	a.sun_family = AF_UNIX;
	if (snprintf(a.sun_path, sizeof a.sun_path, "%s/%s", dataDir, SHM_SOCKET) >= (int) sizeof a.sun_path)
		return -1;
	int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd >= 0 && connect(fd, (struct sockaddr *) &a, sizeof a) == 0)
		return fd;
	if (fd >= 0)
		close(fd);
	return -1;
}

/* Runs binDir/get_connect dataDir and waits for it; 0 when it succeeded. */
static int getConnect(const char *binDir, const char *dataDir)
{
	char path[4096];
	snprintf(path, sizeof path, "%s/get_connect", binDir);
	pid_t p = fork();
	if (p == 0)
	{
		int null = open("/dev/null", O_RDWR);
		dup2(null, 0);
		closefrom(3);
		execl(path, path, dataDir, (char *) NULL);
		_exit(127);
	}
	int status;
	while (p > 0 && waitpid(p, &status, 0) < 0 && errno == EINTR)
		;
	return p > 0 && WIFEXITED(status) && WEXITSTATUS(status) == 0 ? 0 : -1;
}

/* Returns the socket (>= 0), -1 without datadir, -2 when nothing listens, -3 when get_connect failed. */
JNIEXPORT jlong JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_ShmOpen(JNIEnv *env, jclass cls, jstring jopt)
{
	const char *opt = (*env)->GetStringUTFChars(env, jopt, NULL);
	char *dataDir = option(opt, "datadir"), *binDir = option(opt, "bindir"), *startup = option(opt, "auto-startup"),
		*timeout = option(opt, "connect_timeout");
	(*env)->ReleaseStringUTFChars(env, jopt, opt);
	long fd = -1;
	if (dataDir != NULL)
	{
		int start = startup != NULL && strcmp(startup, "1") == 0 && binDir != NULL;
		int tries = timeout != NULL ? atoi(timeout) * 10 : 0;
		while ((fd = shmConnect(dataDir)) < 0)
		{
			if (start)
			{
				start = 0;
				if (getConnect(binDir, dataDir) != 0)
				{
					fd = -3;
					break;
				}
				continue;
			}
			if (tries-- <= 0)
			{
				fd = -2;
				break;
			}
			usleep(100000);
		}
	}
	free(dataDir);
	free(binDir);
	free(startup);
	free(timeout);
	return fd;
}

JNIEXPORT jint JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_ShmRead(JNIEnv *env, jclass cls, jlong h, jbyteArray buf,
	jint off, jint len)
{
	char b[65536];
	ssize_t n;
	if (len <= 0)
		return 0;
	if (len > (jint) sizeof b)
		len = sizeof b;
	while ((n = read((int) h, b, (size_t) len)) < 0 && errno == EINTR)
		;
	if (n <= 0)
		return -1;
	(*env)->SetByteArrayRegion(env, buf, off, (jsize) n, (const jbyte *) b);
	return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_ShmWrite(JNIEnv *env, jclass cls, jlong h,
	jbyteArray buf, jint off, jint len)
{
	char b[65536];
	ssize_t n;
	if (len > (jint) sizeof b)
		len = sizeof b;
	(*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) b);
	while ((n = send((int) h, b, (size_t) len, MSG_NOSIGNAL)) < 0 && errno == EINTR)
		;
	return n < 0 ? -1 : (jint) n;
}

JNIEXPORT jint JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_ShmClose(JNIEnv *env, jclass cls, jlong h)
{
	return close((int) h) == 0 ? 0 : -1;
}
