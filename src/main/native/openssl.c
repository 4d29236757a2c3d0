/*
 * libseldezo.openssl: com.seldezo.platform.crypto.Aes, Rsa and Md5 through OpenSSL's libcrypto.
 *
 * Aes keeps its key behind the Java field nativeAes. It encrypts with AES-CBC (a 16, 24 or 32
 * byte key; generateKey makes a 32 byte one) from a zero IV, padding the data with zeros to whole
 * 16 byte blocks, so the plaintext length travels beside the ciphertext (the "ocl" header, the
 * 2 byte prefix of EncryptionFilter). encrypt's options is the number of leading bytes left free
 * (zero) in front of the ciphertext for such a prefix. decrypt is given the plaintext length when
 * the caller knows it (DecryptionFilter) or the whole ciphertext length (ProtocolParser,
 * AesCipher): it deciphers the whole blocks that cover size bytes from offset and returns size
 * bytes.
 *
 * Rsa keeps its key pair behind the field nativeRsa. Keys go in and out as Base64 DER: the public
 * key as SubjectPublicKeyInfo (PKCS#1 RSAPublicKey and PEM text are read too), the private key as
 * PKCS#8 or PKCS#1. Encryption uses PKCS#1 v1.5 padding; sign gives a Base64 SHA-256 PKCS#1 v1.5
 * signature, and verify takes the digest named in the signature itself.
 */
#include <string.h>

#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#include "common.h"

#define AES_BLOCK 16

typedef struct {
	unsigned char key[32];
	int key_length;
} aes_state;

typedef struct {
	EVP_PKEY *key;
} rsa_state;

static void *get_state(JNIEnv *env, jobject self, const char *field)
{
	jclass cls = JNI(env)->GetObjectClass(env, self);
	jfieldID id = JNI(env)->GetFieldID(env, cls, field, "J");
	return id != NULL ? (void *)(intptr_t)JNI(env)->GetLongField(env, self, id) : NULL;
}

static void set_state(JNIEnv *env, jobject self, const char *field, void *state)
{
	jclass cls = JNI(env)->GetObjectClass(env, self);
	jfieldID id = JNI(env)->GetFieldID(env, cls, field, "J");
	if (id != NULL)
		JNI(env)->SetLongField(env, self, id, (jlong)(intptr_t)state);
}

/* Copies size bytes from offset of a Java array, or returns NULL with an exception pending. */
static unsigned char *copy_range(JNIEnv *env, jbyteArray data, int offset, int size, int extra)
{
	if (data == NULL) {
		jclass error = JNI(env)->FindClass(env, "java/lang/NullPointerException");
		if (error != NULL)
			JNI(env)->ThrowNew(env, error, "data");
		return NULL;
	}
	unsigned char *copy = (unsigned char *)malloc((size > 0 ? size : 0) + extra + 1);
	if (copy == NULL)
		return NULL;
	JNI(env)->GetByteArrayRegion(env, data, offset, size, (jbyte *)copy);
	if (JNI(env)->ExceptionCheck(env)) {
		free(copy);
		return NULL;
	}
	return copy;
}

static const EVP_CIPHER *aes_cipher(int key_length)
{
	return key_length == 16 ? EVP_aes_128_cbc() : key_length == 24 ? EVP_aes_192_cbc() : EVP_aes_256_cbc();
}

/* Runs AES-CBC over whole blocks, in place. */
static int aes_run(aes_state *aes, unsigned char *data, int size, int encrypt)
{
	static const unsigned char iv[AES_BLOCK] = {0};
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int out = 0, last = 0;
	int ok = ctx != NULL
			&& EVP_CipherInit_ex(ctx, aes_cipher(aes->key_length), NULL, aes->key, iv, encrypt)
			&& EVP_CIPHER_CTX_set_padding(ctx, 0)
			&& EVP_CipherUpdate(ctx, data, &out, data, size)
			&& EVP_CipherFinal_ex(ctx, data + out, &last);
	EVP_CIPHER_CTX_free(ctx);
	return ok && out + last == size;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeConfig(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	return OPENSSL_init_crypto(0, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Aes_nativeSetup(JNIEnv *env, jobject self)
{
	if (get_state(env, self, "nativeAes") == NULL)
		set_state(env, self, "nativeAes", calloc(1, sizeof(aes_state)));
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Aes_nativeRelease(JNIEnv *env, jobject self)
{
	aes_state *aes = (aes_state *)get_state(env, self, "nativeAes");
	if (aes != NULL) {
		OPENSSL_cleanse(aes, sizeof(aes_state));
		free(aes);
		set_state(env, self, "nativeAes", NULL);
	}
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Aes_nativeFinalize(JNIEnv *env, jobject self)
{
	Java_com_seldezo_platform_crypto_Aes_nativeRelease(env, self);
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeGenerateKey(JNIEnv *env, jobject self)
{
	aes_state *aes = (aes_state *)get_state(env, self, "nativeAes");
	if (aes == NULL || RAND_bytes(aes->key, 32) != 1)
		return JNI_FALSE;
	aes->key_length = 32;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeSetKey(JNIEnv *env, jobject self, jbyteArray key)
{
	aes_state *aes = (aes_state *)get_state(env, self, "nativeAes");
	if (aes == NULL || key == NULL)
		return JNI_FALSE;
	int length = JNI(env)->GetArrayLength(env, key);
	if (length != 16 && length != 24 && length != 32)
		return JNI_FALSE;
	JNI(env)->GetByteArrayRegion(env, key, 0, length, (jbyte *)aes->key);
	aes->key_length = length;
	return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Aes_nativeGetKey(JNIEnv *env, jobject self)
{
	aes_state *aes = (aes_state *)get_state(env, self, "nativeAes");
	return aes != NULL && aes->key_length > 0 ? new_byte_array(env, aes->key, aes->key_length) : NULL;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_crypto_Aes_nativeGetBlockSize(JNIEnv *env, jobject self)
{
	(void)env; (void)self;
	return AES_BLOCK;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Aes_nativeIsValid(JNIEnv *env, jobject self)
{
	aes_state *aes = (aes_state *)get_state(env, self, "nativeAes");
	return aes != NULL && aes->key_length > 0 ? JNI_TRUE : JNI_FALSE;
}

/* Returns options free bytes, then size bytes from offset, zero padded to whole blocks, enciphered. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Aes_nativeEncrypt(JNIEnv *env, jobject self,
		jbyteArray data, jint offset, jint size, jint options)
{
	aes_state *aes = (aes_state *)get_state(env, self, "nativeAes");
	if (aes == NULL || aes->key_length == 0 || size < 0 || options < 0)
		return NULL;
	int blocks = (size + AES_BLOCK - 1) / AES_BLOCK * AES_BLOCK;
	unsigned char *buffer = copy_range(env, data, offset, size, blocks - size + options);
	if (buffer == NULL)
		return NULL;
	memmove(buffer + options, buffer, size);
	memset(buffer, 0, options);
	memset(buffer + options + size, 0, blocks - size);
	jbyteArray result = aes_run(aes, buffer + options, blocks, 1) ? new_byte_array(env, buffer, options + blocks) : NULL;
	free(buffer);
	return result;
}

/* Deciphers the whole blocks covering size bytes from offset and returns those size bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Aes_nativeDecrypt(JNIEnv *env, jobject self,
		jbyteArray data, jint offset, jint size)
{
	aes_state *aes = (aes_state *)get_state(env, self, "nativeAes");
	if (aes == NULL || aes->key_length == 0 || size < 0)
		return NULL;
	int blocks = (size + AES_BLOCK - 1) / AES_BLOCK * AES_BLOCK;
	unsigned char *buffer = copy_range(env, data, offset, blocks, 0);
	if (buffer == NULL)
		return NULL;
	jbyteArray result = aes_run(aes, buffer, blocks, 0) ? new_byte_array(env, buffer, size) : NULL;
	OPENSSL_cleanse(buffer, blocks);
	free(buffer);
	return result;
}

/* Base64 text (whitespace and PEM armour lines are skipped) to bytes; *length gets their count. */
static unsigned char *base64_decode(JNIEnv *env, jstring text, int *length)
{
	if (text == NULL)
		return NULL;
	const char *chars = JNI(env)->GetStringUTFChars(env, text, NULL);
	if (chars == NULL)
		return NULL;
	size_t size = strlen(chars);
	char *body = (char *)malloc(size + 1);
	unsigned char *out = (unsigned char *)malloc(size + 1);
	int n = 0, last = 0, body_size = 0;
	if (body != NULL && out != NULL) {
		for (const char *line = chars; *line != '\0';) {
			const char *end = strchr(line, '\n');
			size_t line_size = end != NULL ? (size_t)(end - line) : strlen(line);
			if (strncmp(line, "-----", 5) != 0) {
				memcpy(body + body_size, line, line_size);
				body_size += line_size;
				body[body_size++] = '\n';
			}
			line += line_size + (end != NULL ? 1 : 0);
		}
		EVP_ENCODE_CTX *ctx = EVP_ENCODE_CTX_new();
		if (ctx != NULL) {
			EVP_DecodeInit(ctx);
			if (EVP_DecodeUpdate(ctx, out, &n, (unsigned char *)body, body_size) >= 0 && EVP_DecodeFinal(ctx, out + n, &last) == 1)
				*length = n + last;
			else
				*length = -1;
			EVP_ENCODE_CTX_free(ctx);
		}
	}
	JNI(env)->ReleaseStringUTFChars(env, text, chars);
	free(body);
	if (out != NULL && (*length <= 0)) {
		free(out);
		out = NULL;
	}
	return out;
}

static jstring base64_encode(JNIEnv *env, const unsigned char *data, int size)
{
	char *text = (char *)malloc((size + 2) / 3 * 4 + 1);
	if (text == NULL)
		return NULL;
	EVP_EncodeBlock((unsigned char *)text, data, size);
	jstring result = JNI(env)->NewStringUTF(env, text);
	free(text);
	return result;
}

static rsa_state *rsa_of(JNIEnv *env, jobject self)
{
	return (rsa_state *)get_state(env, self, "nativeRsa");
}

static void rsa_replace(rsa_state *rsa, EVP_PKEY *key)
{
	EVP_PKEY_free(rsa->key);
	rsa->key = key;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeConfig(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	return OPENSSL_init_crypto(0, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeSetup(JNIEnv *env, jobject self)
{
	if (rsa_of(env, self) == NULL)
		set_state(env, self, "nativeRsa", calloc(1, sizeof(rsa_state)));
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeRelease(JNIEnv *env, jobject self)
{
	rsa_state *rsa = rsa_of(env, self);
	if (rsa != NULL) {
		rsa_replace(rsa, NULL);
		free(rsa);
		set_state(env, self, "nativeRsa", NULL);
	}
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeFinalize(JNIEnv *env, jobject self)
{
	Java_com_seldezo_platform_crypto_Rsa_nativeRelease(env, self);
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeGenerateKeyPair(JNIEnv *env, jobject self, jint keysize)
{
	rsa_state *rsa = rsa_of(env, self);
	if (rsa == NULL)
		return JNI_FALSE;
	EVP_PKEY *key = NULL;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL);
	int ok = ctx != NULL && EVP_PKEY_keygen_init(ctx) > 0
			&& EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, keysize) > 0
			&& EVP_PKEY_keygen(ctx, &key) > 0;
	EVP_PKEY_CTX_free(ctx);
	if (ok)
		rsa_replace(rsa, key);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeRestorePrivateKey(JNIEnv *env, jobject self, jstring der)
{
	rsa_state *rsa = rsa_of(env, self);
	int length = 0;
	unsigned char *bytes = rsa != NULL ? base64_decode(env, der, &length) : NULL;
	if (bytes == NULL)
		return JNI_FALSE;
	const unsigned char *p = bytes;
	EVP_PKEY *key = d2i_AutoPrivateKey(NULL, &p, length);
	free(bytes);
	if (key == NULL || EVP_PKEY_get_base_id(key) != EVP_PKEY_RSA) {
		EVP_PKEY_free(key);
		return JNI_FALSE;
	}
	rsa_replace(rsa, key);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeRestorePublicKey(JNIEnv *env, jobject self, jstring der)
{
	rsa_state *rsa = rsa_of(env, self);
	int length = 0;
	unsigned char *bytes = rsa != NULL ? base64_decode(env, der, &length) : NULL;
	if (bytes == NULL)
		return JNI_FALSE;
	const unsigned char *p = bytes;
	EVP_PKEY *key = d2i_PUBKEY(NULL, &p, length);
	if (key == NULL) {
		p = bytes;
		key = d2i_PublicKey(EVP_PKEY_RSA, NULL, &p, length);
	}
	free(bytes);
	if (key == NULL || EVP_PKEY_get_base_id(key) != EVP_PKEY_RSA) {
		EVP_PKEY_free(key);
		return JNI_FALSE;
	}
	rsa_replace(rsa, key);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeSerializePublicKey(JNIEnv *env, jobject self)
{
	rsa_state *rsa = rsa_of(env, self);
	unsigned char *der = NULL;
	int size = rsa != NULL && rsa->key != NULL ? i2d_PUBKEY(rsa->key, &der) : -1;
	if (size <= 0)
		return NULL;
	jstring text = base64_encode(env, der, size);
	OPENSSL_free(der);
	return text;
}

/* PKCS#1 v1.5 encryption with the public key, or decryption with the private key. */
static jbyteArray rsa_crypt(JNIEnv *env, jobject self, jbyteArray data, int encrypt)
{
	rsa_state *rsa = rsa_of(env, self);
	if (rsa == NULL || rsa->key == NULL || data == NULL)
		return NULL;
	int size = JNI(env)->GetArrayLength(env, data);
	unsigned char *input = copy_range(env, data, 0, size, 0);
	size_t out_size = EVP_PKEY_get_size(rsa->key);
	unsigned char *output = (unsigned char *)malloc(out_size);
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(rsa->key, NULL);
	int ok = input != NULL && output != NULL && ctx != NULL
			&& (encrypt ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
			&& (encrypt ? EVP_PKEY_encrypt(ctx, output, &out_size, input, size)
					: EVP_PKEY_decrypt(ctx, output, &out_size, input, size)) > 0;
	jbyteArray result = ok ? new_byte_array(env, output, (int)out_size) : NULL;
	EVP_PKEY_CTX_free(ctx);
	free(input);
	free(output);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeEncryptWithPublicKey(JNIEnv *env, jobject self, jbyteArray data)
{
	return rsa_crypt(env, self, data, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeDecryptWithPrivateKey(JNIEnv *env, jobject self, jbyteArray data)
{
	return rsa_crypt(env, self, data, 0);
}

JNIEXPORT jstring JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeSign(JNIEnv *env, jobject self, jbyteArray data)
{
	rsa_state *rsa = rsa_of(env, self);
	if (rsa == NULL || rsa->key == NULL || data == NULL)
		return NULL;
	int size = JNI(env)->GetArrayLength(env, data);
	unsigned char *input = copy_range(env, data, 0, size, 0);
	size_t sig_size = EVP_PKEY_get_size(rsa->key);
	unsigned char *sig = (unsigned char *)malloc(sig_size);
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int ok = input != NULL && sig != NULL && ctx != NULL
			&& EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, rsa->key) == 1
			&& EVP_DigestSign(ctx, sig, &sig_size, input, size) == 1;
	jstring result = ok ? base64_encode(env, sig, (int)sig_size) : NULL;
	EVP_MD_CTX_free(ctx);
	free(input);
	free(sig);
	return result;
}

/* Checks a Base64 PKCS#1 v1.5 signature of size bytes from offset, hashed as the signature names. */
JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeVerify(JNIEnv *env, jobject self,
		jbyteArray data, jint offset, jint size, jstring signature)
{
	rsa_state *rsa = rsa_of(env, self);
	int sig_size = 0;
	if (rsa == NULL || rsa->key == NULL || size < 0)
		return JNI_FALSE;
	unsigned char *sig = base64_decode(env, signature, &sig_size);
	unsigned char *input = sig != NULL ? copy_range(env, data, offset, size, 0) : NULL;
	size_t info_size = EVP_PKEY_get_size(rsa->key);
	unsigned char *info = (unsigned char *)malloc(info_size);
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(rsa->key, NULL);
	X509_SIG *digest_info = NULL;
	int ok = input != NULL && info != NULL && ctx != NULL
			&& EVP_PKEY_verify_recover_init(ctx) > 0
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
			&& EVP_PKEY_verify_recover(ctx, info, &info_size, sig, sig_size) > 0;
	if (ok) {
		const unsigned char *p = info;
		const X509_ALGOR *algorithm = NULL;
		const ASN1_OCTET_STRING *expected = NULL;
		const ASN1_OBJECT *oid = NULL;
		unsigned char hash[EVP_MAX_MD_SIZE];
		unsigned int hash_size = 0;
		digest_info = d2i_X509_SIG(NULL, &p, (long)info_size);
		if (digest_info != NULL) {
			X509_SIG_get0(digest_info, &algorithm, &expected);
			X509_ALGOR_get0(&oid, NULL, NULL, algorithm);
		}
		const EVP_MD *md = oid != NULL ? EVP_get_digestbyobj(oid) : NULL;
		ok = md != NULL && p == info + info_size
				&& EVP_Digest(input, size, hash, &hash_size, md, NULL) == 1
				&& (int)hash_size == ASN1_STRING_length(expected)
				&& CRYPTO_memcmp(hash, ASN1_STRING_get0_data(expected), hash_size) == 0;
	}
	X509_SIG_free(digest_info);
	EVP_PKEY_CTX_free(ctx);
	free(info);
	free(input);
	free(sig);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_seldezo_platform_crypto_Rsa_nativeIsValid(JNIEnv *env, jobject self)
{
	rsa_state *rsa = rsa_of(env, self);
	return rsa != NULL && rsa->key != NULL ? JNI_TRUE : JNI_FALSE;
}

/* The 16 byte MD5 digest of size bytes from offset. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_crypto_Md5_nativeGet(JNIEnv *env, jclass cls,
		jbyteArray data, jint offset, jint size)
{
	(void)cls;
	unsigned char *input = copy_range(env, data, offset, size, 0);
	unsigned char hash[EVP_MAX_MD_SIZE];
	unsigned int hash_size = 0;
	int ok = input != NULL && EVP_Digest(input, size, hash, &hash_size, EVP_md5(), NULL) == 1;
	free(input);
	return ok ? new_byte_array(env, hash, (int)hash_size) : NULL;
}
