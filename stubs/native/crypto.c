/* Stand-in for the app's native library (libseldezo): the natives of
 * com.seldezo.platform.crypto.Aes, Rsa and Md5, handed on to OpenSSL's libcrypto.
 * AES: CBC with a zero IV and zero padding to the 16-byte block; the callers carry the true
 * length (AesEncryptor's 2-byte prefix), and decrypt reads the padded blocks after offset and
 * returns length bytes. A generated key has 32 bytes; setKey takes 16, 24 or 32.
 * RSA: PKCS#1 v1.5 encryption, SHA-256 PKCS#1 v1.5 signatures as one-line Base64 text, keys as
 * PEM text (public: SubjectPublicKeyInfo, private: PKCS#8; either PKCS#1 form is also read). */
#include <stdlib.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/decoder.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include "handles.h"

typedef struct {
    unsigned char key[32];
    int len;
} Aes;

typedef struct {
    EVP_PKEY *pkey;
    int priv;
} Rsa;

static void *get_ptr(JNIEnv *env, jobject self, const char *name)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "J");
    return f ? (void *)(intptr_t)(*env)->GetLongField(env, self, f) : NULL;
}

static void set_ptr(JNIEnv *env, jobject self, const char *name, void *p)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "J");
    if (f) {
        (*env)->SetLongField(env, self, f, (jlong)(intptr_t)p);
    }
}

/* Copies length bytes at offset of array into a new buffer, or null when out of range. */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray array, int offset, int length, int extra)
{
    if (!array || offset < 0 || length < 0 || offset > (*env)->GetArrayLength(env, array) - length) {
        return NULL;
    }
    unsigned char *buf = malloc((size_t)length + extra + 1);
    if (buf) {
        memset(buf, 0, (size_t)length + extra + 1);
        (*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *)buf);
    }
    return buf;
}

/* ---- Aes ---- */

static int aes_run(const Aes *a, int enc, const unsigned char *in, int n, unsigned char *out)
{
    static const unsigned char iv[16];
    const EVP_CIPHER *cipher = a->len == 16 ? EVP_aes_128_cbc() : a->len == 24 ? EVP_aes_192_cbc() : EVP_aes_256_cbc();
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int l1 = 0, l2 = 0;
    int ok = ctx && EVP_CipherInit_ex(ctx, cipher, NULL, a->key, iv, enc) && EVP_CIPHER_CTX_set_padding(ctx, 0)
            && EVP_CipherUpdate(ctx, out, &l1, in, n) && EVP_CipherFinal_ex(ctx, out + l1, &l2);
    EVP_CIPHER_CTX_free(ctx);
    return ok && l1 + l2 == n;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeConfig(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return OPENSSL_init_crypto(0, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Aes_nativeSetup(JNIEnv *env, jobject self)
{
    free(get_ptr(env, self, "nativeAes"));
    set_ptr(env, self, "nativeAes", calloc(1, sizeof(Aes)));
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Aes_nativeRelease(JNIEnv *env, jobject self)
{
    Aes *a = get_ptr(env, self, "nativeAes");
    if (a) {
        OPENSSL_cleanse(a, sizeof(Aes));
        free(a);
        set_ptr(env, self, "nativeAes", NULL);
    }
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Aes_nativeFinalize(JNIEnv *env, jobject self)
{
    Java_com_seldezo_platform_crypto_Aes_nativeRelease(env, self);
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeGenerateKey(JNIEnv *env, jobject self)
{
    Aes *a = get_ptr(env, self, "nativeAes");
    if (!a || RAND_bytes(a->key, 32) != 1) {
        return JNI_FALSE;
    }
    a->len = 32;
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Aes_nativeGetKey(JNIEnv *env, jobject self)
{
    Aes *a = get_ptr(env, self, "nativeAes");
    return a && a->len ? new_byte_array(env, a->key, a->len) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeSetKey(JNIEnv *env, jobject self,
        jbyteArray aesValue)
{
    Aes *a = get_ptr(env, self, "nativeAes");
    int n = aesValue ? (*env)->GetArrayLength(env, aesValue) : 0;
    if (!a || (n != 16 && n != 24 && n != 32)) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, aesValue, 0, n, (jbyte *)a->key);
    a->len = n;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeIsValid(JNIEnv *env, jobject self)
{
    Aes *a = get_ptr(env, self, "nativeAes");
    return a && a->len ? JNI_TRUE : JNI_FALSE;
}

/* Returns protectionRing zero bytes (left for the caller's header) and then the cipher text. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Aes_nativeEncrypt(JNIEnv *env, jobject self,
        jbyteArray plainValue, jint offset, jint length, jint protectionRing)
{
    Aes *a = get_ptr(env, self, "nativeAes");
    if (!a || !a->len || protectionRing < 0) {
        return NULL;
    }
    int padded = (length + 15) / 16 * 16;
    unsigned char *in = get_bytes(env, plainValue, offset, length, padded - length);
    unsigned char *out = in ? calloc(1, (size_t)protectionRing + padded + 1) : NULL;
    jbyteArray result = NULL;
    if (out && aes_run(a, 1, in, padded, out + protectionRing)) {
        result = new_byte_array(env, out, protectionRing + padded);
    }
    free(in);
    free(out);
    return result;
}

/* length is the plain text length; the padded blocks after offset must be in the array. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Aes_nativeDecrypt(JNIEnv *env, jobject self,
        jbyteArray encryptedValue, jint offset, jint length)
{
    Aes *a = get_ptr(env, self, "nativeAes");
    if (!a || !a->len || length < 0) {
        return NULL;
    }
    int padded = (length + 15) / 16 * 16;
    unsigned char *in = get_bytes(env, encryptedValue, offset, padded, 0);
    unsigned char *out = in ? malloc((size_t)padded + 1) : NULL;
    jbyteArray result = NULL;
    if (out && aes_run(a, 0, in, padded, out)) {
        result = new_byte_array(env, out, length);
    }
    free(in);
    free(out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_crypto_Aes_nativeGetBlockSize(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return 16;
}

/* ---- Rsa ---- */

static void rsa_set(JNIEnv *env, jobject self, EVP_PKEY *pkey, int priv)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    if (r) {
        EVP_PKEY_free(r->pkey);
        r->pkey = pkey;
        r->priv = priv;
    } else {
        EVP_PKEY_free(pkey);
    }
}

static jstring bio_string(JNIEnv *env, BIO *bio)
{
    char *data = NULL;
    long n = BIO_get_mem_data(bio, &data);
    char *s = malloc(n + 1);
    jstring result = NULL;
    if (s) {
        memcpy(s, data, n);
        s[n] = 0;
        result = (*env)->NewStringUTF(env, s);
        free(s);
    }
    return result;
}

static jboolean rsa_restore(JNIEnv *env, jobject self, jstring pemText, int selection, int priv)
{
    if (!pemText || !get_ptr(env, self, "nativeRsa")) {
        return JNI_FALSE;
    }
    const char *pem = (*env)->GetStringUTFChars(env, pemText, NULL);
    if (!pem) {
        return JNI_FALSE;
    }
    EVP_PKEY *pkey = NULL;
    const unsigned char *data = (const unsigned char *)pem;
    size_t len = strlen(pem);
    OSSL_DECODER_CTX *ctx = OSSL_DECODER_CTX_new_for_pkey(&pkey, "PEM", NULL, "RSA", selection, NULL, NULL);
    int ok = ctx && OSSL_DECODER_from_data(ctx, &data, &len) && pkey;
    OSSL_DECODER_CTX_free(ctx);
    (*env)->ReleaseStringUTFChars(env, pemText, pem);
    if (!ok) {
        EVP_PKEY_free(pkey);
        return JNI_FALSE;
    }
    rsa_set(env, self, pkey, priv);
    return JNI_TRUE;
}

static jbyteArray rsa_crypt(JNIEnv *env, jobject self, jbyteArray input, int encrypt)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    if (!r || !r->pkey || !input || (!encrypt && !r->priv)) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, input);
    unsigned char *in = get_bytes(env, input, 0, n, 0);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(r->pkey, NULL);
    unsigned char *out = NULL;
    size_t outlen = 0;
    int ok = in && ctx && (encrypt ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
            && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
            && (encrypt ? EVP_PKEY_encrypt(ctx, NULL, &outlen, in, n) : EVP_PKEY_decrypt(ctx, NULL, &outlen, in, n)) > 0
            && (out = malloc(outlen + 1)) != NULL
            && (encrypt ? EVP_PKEY_encrypt(ctx, out, &outlen, in, n) : EVP_PKEY_decrypt(ctx, out, &outlen, in, n)) > 0;
    jbyteArray result = ok ? new_byte_array(env, out, (int)outlen) : NULL;
    EVP_PKEY_CTX_free(ctx);
    free(in);
    free(out);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeConfig(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return OPENSSL_init_crypto(0, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeRelease(JNIEnv *env, jobject self)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    if (r) {
        EVP_PKEY_free(r->pkey);
        free(r);
        set_ptr(env, self, "nativeRsa", NULL);
    }
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeSetup(JNIEnv *env, jobject self)
{
    Java_com_seldezo_platform_crypto_Rsa_nativeRelease(env, self);
    set_ptr(env, self, "nativeRsa", calloc(1, sizeof(Rsa)));
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeFinalize(JNIEnv *env, jobject self)
{
    Java_com_seldezo_platform_crypto_Rsa_nativeRelease(env, self);
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeGenerateKeyPair(JNIEnv *env, jobject self,
        jint keySize)
{
    if (!get_ptr(env, self, "nativeRsa") || keySize <= 0) {
        return JNI_FALSE;
    }
    EVP_PKEY *pkey = EVP_RSA_gen((unsigned)keySize);
    if (!pkey) {
        return JNI_FALSE;
    }
    rsa_set(env, self, pkey, 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeIsValid(JNIEnv *env, jobject self)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    return r && r->pkey ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeEncryptWithPublicKey(JNIEnv *env,
        jobject self, jbyteArray plainText)
{
    return rsa_crypt(env, self, plainText, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeDecryptWithPrivateKey(JNIEnv *env,
        jobject self, jbyteArray encryptedText)
{
    return rsa_crypt(env, self, encryptedText, 0);
}

JNIEXPORT jstring JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeSerializePublicKey(JNIEnv *env, jobject self)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    if (!r || !r->pkey) {
        return NULL;
    }
    BIO *bio = BIO_new(BIO_s_mem());
    jstring result = bio && PEM_write_bio_PUBKEY(bio, r->pkey) ? bio_string(env, bio) : NULL;
    BIO_free(bio);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeSerializePrivateKey(JNIEnv *env, jobject self)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    if (!r || !r->pkey || !r->priv) {
        return NULL;
    }
    BIO *bio = BIO_new(BIO_s_mem());
    jstring result = bio && PEM_write_bio_PrivateKey(bio, r->pkey, NULL, NULL, 0, NULL, NULL) ? bio_string(env, bio) : NULL;
    BIO_free(bio);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeRestorePublicKey(JNIEnv *env, jobject self,
        jstring pemText)
{
    return rsa_restore(env, self, pemText, EVP_PKEY_PUBLIC_KEY, 0);
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeRestorePrivateKey(JNIEnv *env, jobject self,
        jstring pemText)
{
    return rsa_restore(env, self, pemText, EVP_PKEY_KEYPAIR, 1);
}

JNIEXPORT jstring JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeSign(JNIEnv *env, jobject self, jbyteArray text)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    if (!r || !r->pkey || !r->priv || !text) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, text);
    unsigned char *in = get_bytes(env, text, 0, n, 0);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    size_t siglen = 0;
    unsigned char *sig = NULL;
    char *b64 = NULL;
    int ok = in && ctx && EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, r->pkey) > 0
            && EVP_DigestSign(ctx, NULL, &siglen, in, n) > 0 && (sig = malloc(siglen)) != NULL
            && EVP_DigestSign(ctx, sig, &siglen, in, n) > 0 && (b64 = malloc(siglen * 4 / 3 + 5)) != NULL;
    if (ok) {
        EVP_EncodeBlock((unsigned char *)b64, sig, (int)siglen);
    }
    jstring result = ok ? (*env)->NewStringUTF(env, b64) : NULL;
    EVP_MD_CTX_free(ctx);
    free(in);
    free(sig);
    free(b64);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeVerify(JNIEnv *env, jobject self,
        jbyteArray text, jint offset, jint length, jstring signature)
{
    Rsa *r = get_ptr(env, self, "nativeRsa");
    if (!r || !r->pkey || !signature) {
        return JNI_FALSE;
    }
    unsigned char *in = get_bytes(env, text, offset, length, 0);
    const char *b64 = (*env)->GetStringUTFChars(env, signature, NULL);
    if (!in || !b64) {
        free(in);
        if (b64) {
            (*env)->ReleaseStringUTFChars(env, signature, b64);
        }
        return JNI_FALSE;
    }
    int n = (int)strlen(b64);
    unsigned char *sig = malloc(n / 4 * 3 + 4);
    int siglen = (sig && n % 4 == 0) ? EVP_DecodeBlock(sig, (const unsigned char *)b64, n) : -1;
    for (int i = n - 1; siglen > 0 && i >= 0 && b64[i] == '='; i--) {
        siglen--;
    }
    (*env)->ReleaseStringUTFChars(env, signature, b64);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = siglen > 0 && ctx && EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, r->pkey) > 0
            && EVP_DigestVerify(ctx, sig, siglen, in, length) == 1;
    EVP_MD_CTX_free(ctx);
    free(in);
    free(sig);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- Md5 ---- */

JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Md5_nativeGet(JNIEnv *env, jclass cls,
        jbyteArray value, jint offset, jint length)
{
    (void)cls;
    unsigned char *in = get_bytes(env, value, offset, length, 0);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    jbyteArray result = NULL;
    if (in && EVP_Digest(in, length, md, &n, EVP_md5(), NULL)) {
        result = new_byte_array(env, md, (int)n);
    }
    free(in);
    return result;
}
