/*
 * Native part of com.alnolix.pclservice.SendConnectIpTerminals: the TLV tree of a connect request.
 *
 * Each node is a 4-byte big-endian tag, a 4-byte big-endian length and the value. The root node
 * (tag 0x00000001) holds, in this order:
 *   0x00000010  IP address, 4 bytes, first octet first (ip & 0xFF is the first octet)
 *   0x00000011  name, nameSize bytes
 *   0x00000012  MAC address, macSize bytes
 *   0x00000013  connect type, 4-byte big-endian (0 plain TCP, 1 SSL)
 */
#include <jni.h>
#include <string.h>

#define TAG_ROOT         0x00000001
#define TAG_IP           0x00000010
#define TAG_NAME         0x00000011
#define TAG_MAC          0x00000012
#define TAG_CONNECT_TYPE 0x00000013
#define HEADER_SIZE      8

static void put32(unsigned char *p, unsigned int v)
{
	p[0] = (unsigned char)(v >> 24);
	p[1] = (unsigned char)(v >> 16);
	p[2] = (unsigned char)(v >> 8);
	p[3] = (unsigned char)v;
}

/* Writes a node header and value at p, returns the bytes written. */
static int put_node(unsigned char *p, unsigned int tag, const unsigned char *value, int len)
{
	put32(p, tag);
	put32(p + 4, (unsigned int)len);
	memcpy(p + HEADER_SIZE, value, (size_t)len);
	return HEADER_SIZE + len;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_SendConnectIpTerminals_encodeConnectRequestC(JNIEnv *env, jobject thiz,
		jint ip, jbyteArray name, jint nameSize, jbyteArray mac, jint macSize, jint connectType,
		jbyteArray result, jintArray bytesReceived)
{
	unsigned char ipBytes[4], typeBytes[4];
	unsigned char *out;
	jbyte *nameBytes, *macBytes;
	jsize capacity;
	jint total;
	int pos;

	(void)thiz;
	if (name == NULL || mac == NULL || result == NULL || bytesReceived == NULL
			|| nameSize < 0 || macSize < 0
			|| nameSize > (*env)->GetArrayLength(env, name) || macSize > (*env)->GetArrayLength(env, mac)
			|| (*env)->GetArrayLength(env, bytesReceived) < 1)
		return JNI_FALSE;

	capacity = (*env)->GetArrayLength(env, result);
	total = HEADER_SIZE + (HEADER_SIZE + 4) + (HEADER_SIZE + nameSize) + (HEADER_SIZE + macSize) + (HEADER_SIZE + 4);
	if (total > capacity)
		return JNI_FALSE;

	ipBytes[0] = (unsigned char)ip;
	ipBytes[1] = (unsigned char)(ip >> 8);
	ipBytes[2] = (unsigned char)(ip >> 16);
	ipBytes[3] = (unsigned char)(ip >> 24);
	put32(typeBytes, (unsigned int)connectType);

	out = (unsigned char *)(*env)->GetByteArrayElements(env, result, NULL);
	nameBytes = (*env)->GetByteArrayElements(env, name, NULL);
	macBytes = (*env)->GetByteArrayElements(env, mac, NULL);
	if (out == NULL || nameBytes == NULL || macBytes == NULL) {
		if (out != NULL)
			(*env)->ReleaseByteArrayElements(env, result, (jbyte *)out, JNI_ABORT);
		if (nameBytes != NULL)
			(*env)->ReleaseByteArrayElements(env, name, nameBytes, JNI_ABORT);
		if (macBytes != NULL)
			(*env)->ReleaseByteArrayElements(env, mac, macBytes, JNI_ABORT);
		return JNI_FALSE;
	}

	put32(out, TAG_ROOT);
	put32(out + 4, (unsigned int)(total - HEADER_SIZE));
	pos = HEADER_SIZE;
	pos += put_node(out + pos, TAG_IP, ipBytes, 4);
	pos += put_node(out + pos, TAG_NAME, (const unsigned char *)nameBytes, nameSize);
	pos += put_node(out + pos, TAG_MAC, (const unsigned char *)macBytes, macSize);
	pos += put_node(out + pos, TAG_CONNECT_TYPE, typeBytes, 4);

	(*env)->ReleaseByteArrayElements(env, mac, macBytes, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, name, nameBytes, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, result, (jbyte *)out, 0);
	(*env)->SetIntArrayRegion(env, bytesReceived, 0, 1, &total);
	return JNI_TRUE;
}
