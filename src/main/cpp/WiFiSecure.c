/*
 * libWiFiSecure：WiFiSecure 的本地方法。
 * 摘要与 3DES 调用平台的 java.security.MessageDigest 与 javax.crypto.Cipher；
 * Java 调用抛出异常时清除异常并返回 NULL，由 WiFiSecure.reCheckEmpty 处理。
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define JNI(name) JNICALL Java_com_sysaren_linkme_lib_secure_forbidden_WiFiSecure_##name
#define KEY_LENGTH 24
#define ENCRYPT_MODE 1
#define DECRYPT_MODE 2
#define GET_SIGNATURES 64

/* key 类型名对应的 24 字节 3DES 密钥（SingleKeyType 与 Des3KeyType 同名共用） */
static const char *const KEYS[][2] = {
    {"APP_NEW", "u0aCZdXyzup4nl3Wi8fmIJn5"},
    {"APP_CACHE", "QuIeAhIzYI8QKhrp2pqFGI77"},
    {"APP", "5WPJU3aIZUoWL90Y6T9NgYIN"},
    {"LINKME", "5fZTeSvpifFMVCK4fXc0J7F1"},
    {"ANYDOOR", "OEVGzLclUz3nbhGLvD8Zx3KZ"},
    {"MAP", "Zu7M6iYnvNAmWGZAg9aws1d4"},
    {"SHOP_INFO", "ncN074wCp3PpUcxB4l2d0d1D"},
    {"SDK", "B8gx4QNJGyiZMBMko1D6dzHY"},
    {"PADC_HUZHONG", "J80V4aYqy37EqpeTkxtvoyPJ"},
    {"SDK_BILLING", "imiWQKQoZ4mTgzA4JaNNlsE8"},
    {"MPUSH", "pD51HZJbDZawoiB2KIvdXXOR"},
    {"PERSONAL_AP", "bFHXMTH4wkmXuWXLpypw0Uj8"},
    {"UPDATE_PLUGIN", "ueI633yeh7zfi5fQaqwPmfau"},
};

/* 16 段 3 字节密钥片段，索引 0 到 15 */
static const char PIECES[] = "bX9ao8kxqSHdXKLRkHOMKZYCmS6y43VUbFxYpV7ic5Rg37xf";

/* 正式包签名证书的 SHA-1 指纹 */
static const char RELEASE_CERT_SHA1[] = "8e1da631fc02b5af7d9bf170c152d4e89cb82a84";

static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static jbyteArray toBytes(JNIEnv *env, const char *data, jsize length) {
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
    return bytes;
}

static const char *keyOf(JNIEnv *env, jstring keyType) {
    const char *name = (*env)->GetStringUTFChars(env, keyType, NULL);
    const char *key = NULL;
    for (size_t i = 0; i < sizeof(KEYS) / sizeof(KEYS[0]) && !key; i++) {
        if (!strcmp(KEYS[i][0], name)) key = KEYS[i][1];
    }
    (*env)->ReleaseStringUTFChars(env, keyType, name);
    return key;
}

/* 8 个索引处的片段依次相接成密钥；索引不在 0 到 15 时返回 0 */
static int indexKey(const jint indexes[8], char key[KEY_LENGTH]) {
    for (int i = 0; i < 8; i++) {
        if (indexes[i] < 0 || indexes[i] > 15) return 0;
        memcpy(key + 3 * i, PIECES + 3 * indexes[i], 3);
    }
    return 1;
}

/* indexes[i] = (deviceID[i] + timeStamp[length - 8 + i]) % 16；任一不足 8 个字符时返回 0 */
static int stampKey(JNIEnv *env, jstring deviceID, jstring timeStamp, char key[KEY_LENGTH]) {
    jchar id[8], stamp[8];
    jint indexes[8];
    jsize length = timeStamp ? (*env)->GetStringLength(env, timeStamp) : 0;
    if (!deviceID || (*env)->GetStringLength(env, deviceID) < 8 || length < 8) return 0;
    (*env)->GetStringRegion(env, deviceID, 0, 8, id);
    (*env)->GetStringRegion(env, timeStamp, length - 8, 8, stamp);
    for (int i = 0; i < 8; i++) indexes[i] = (id[i] + stamp[i]) % 16;
    return indexKey(indexes, key);
}

static jobject newDigest(JNIEnv *env, jstring algorithm) {
    jclass cls = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cls, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject digest = (*env)->CallStaticObjectMethod(env, cls, getInstance, algorithm);
    return failed(env) ? NULL : digest;
}

static void update(JNIEnv *env, jobject digest, jbyteArray bytes) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, digest), "update", "([B)V");
    (*env)->CallVoidMethod(env, digest, method, bytes);
}

/* 摘要结果写成小写十六进制 */
static int hexDigest(JNIEnv *env, jobject digest, char hex[129]) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, digest), "digest", "()[B");
    jbyteArray result = (*env)->CallObjectMethod(env, digest, method);
    jbyte bytes[64];
    if (failed(env)) return 0;
    jsize length = (*env)->GetArrayLength(env, result);
    if (length > 64) return 0;
    (*env)->GetByteArrayRegion(env, result, 0, length, bytes);
    for (jsize i = 0; i < length; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
    hex[2 * length] = 0;
    return 1;
}

/* algorithm 摘要：arr 各串的 UTF-8 字节依次相接，后接 key */
static jstring sign(JNIEnv *env, jstring algorithm, jobjectArray arr, const char *key) {
    jobject digest = key ? newDigest(env, algorithm) : NULL;
    char hex[129];
    if (!digest) return NULL;
    jmethodID getBytes = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"),
            "getBytes", "(Ljava/lang/String;)[B");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    for (jsize i = 0; i < (*env)->GetArrayLength(env, arr); i++) {
        jobject text = (*env)->GetObjectArrayElement(env, arr, i);
        jobject bytes = (*env)->CallObjectMethod(env, text, getBytes, utf8);
        if (failed(env)) return NULL;
        update(env, digest, bytes);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, bytes);
    }
    update(env, digest, toBytes(env, key, KEY_LENGTH));
    return hexDigest(env, digest, hex) ? (*env)->NewStringUTF(env, hex) : NULL;
}

/* DESede/ECB/PKCS5Padding */
static jbyteArray des3(JNIEnv *env, jint mode, const char *key, jbyteArray data) {
    if (!key) return NULL;
    jclass cls = (*env)->FindClass(env, "javax/crypto/Cipher");
    jobject cipher = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
            (*env)->NewStringUTF(env, "DESede/ECB/PKCS5Padding"));
    if (failed(env)) return NULL;
    jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject spec = (*env)->NewObject(env, specClass,
            (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V"),
            toBytes(env, key, KEY_LENGTH), (*env)->NewStringUTF(env, "DESede"));
    (*env)->CallVoidMethod(env, cipher,
            (*env)->GetMethodID(env, cls, "init", "(ILjava/security/Key;)V"), mode, spec);
    if (failed(env)) return NULL;
    jbyteArray result = (*env)->CallObjectMethod(env, cipher,
            (*env)->GetMethodID(env, cls, "doFinal", "([B)[B"), data);
    return failed(env) ? NULL : result;
}

JNIEXPORT jstring JNI(getSignature)(JNIEnv *env, jobject thiz, jobject context, jstring environment,
        jstring keyType, jstring singleType, jobjectArray arr) {
    return sign(env, singleType, arr, keyOf(env, keyType));
}

JNIEXPORT jbyteArray JNI(des3Encode)(JNIEnv *env, jobject thiz, jobject context, jstring environment,
        jbyteArray plainBytes, jstring keyType) {
    return des3(env, ENCRYPT_MODE, keyOf(env, keyType), plainBytes);
}

JNIEXPORT jbyteArray JNI(des3Decode)(JNIEnv *env, jobject thiz, jobject context, jstring environment,
        jbyteArray encryptBytes, jstring keyType) {
    return des3(env, DECRYPT_MODE, keyOf(env, keyType), encryptBytes);
}

/* 当前包第一个签名证书的 SHA-1 与正式证书指纹相同才合法 */
JNIEXPORT jboolean JNI(isValidAPK)(JNIEnv *env, jobject thiz, jobject context, jstring environment) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jobject manager = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass,
            "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject name = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass,
            "getPackageName", "()Ljava/lang/String;"));
    if (failed(env)) return JNI_FALSE;
    jobject info = (*env)->CallObjectMethod(env, manager, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager),
            "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"), name, GET_SIGNATURES);
    if (failed(env)) return JNI_FALSE;
    jobjectArray signatures = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;"));
    if (!signatures || (*env)->GetArrayLength(env, signatures) == 0) return JNI_FALSE;
    jobject signature = (*env)->GetObjectArrayElement(env, signatures, 0);
    jbyteArray certificate = (*env)->CallObjectMethod(env, signature, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, signature), "toByteArray", "()[B"));
    jobject digest = newDigest(env, (*env)->NewStringUTF(env, "SHA-1"));
    char hex[129];
    if (!digest) return JNI_FALSE;
    update(env, digest, certificate);
    return hexDigest(env, digest, hex) && !strcmp(hex, RELEASE_CERT_SHA1);
}

JNIEXPORT jstring JNI(getSign)(JNIEnv *env, jobject thiz, jobject context, jstring product, jstring version,
        jstring deviceID, jstring timeStamp, jstring environment, jstring singleType, jobjectArray arr) {
    char key[KEY_LENGTH];
    return stampKey(env, deviceID, timeStamp, key) ? sign(env, singleType, arr, key) : NULL;
}

JNIEXPORT jbyteArray JNI(des3Ecd)(JNIEnv *env, jobject thiz, jobject context, jstring product, jstring version,
        jstring deviceID, jstring timeStamp, jstring environment, jbyteArray plainBytes) {
    char key[KEY_LENGTH];
    return stampKey(env, deviceID, timeStamp, key) ? des3(env, ENCRYPT_MODE, key, plainBytes) : NULL;
}

JNIEXPORT jbyteArray JNI(des3Dcd)(JNIEnv *env, jobject thiz, jobject context, jstring environment,
        jintArray indexValues, jbyteArray encryptBytes) {
    jint indexes[8];
    char key[KEY_LENGTH];
    (*env)->GetIntArrayRegion(env, indexValues, 0, 8, indexes);
    return indexKey(indexes, key) ? des3(env, DECRYPT_MODE, key, encryptBytes) : NULL;
}
