/*
 * The native library "aes" behind com.iot.aes: AES-128 in ECB mode through libcrypto.
 * The 16-byte key is key0's 8 bytes then key1's 8 bytes, least significant byte first.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

static void make_key(jlong key0, jlong key1, unsigned char key[16])
{
    for (int i = 0; i < 8; i++) {
        key[i] = (unsigned char)(key0 >> (8 * i));
        key[8 + i] = (unsigned char)(key1 >> (8 * i));
    }
}

/* Runs len bytes (a multiple of 16) of in through AES-128-ECB into out. */
static void aes_ecb(const unsigned char *in, unsigned char *out, int len, jlong key0, jlong key1, int encrypt)
{
    unsigned char key[16];
    int outl;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    make_key(key0, key1, key);
    EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL, encrypt);
    EVP_CIPHER_CTX_set_padding(ctx, 0);
    EVP_CipherUpdate(ctx, out, &outl, in, len);
    EVP_CIPHER_CTX_free(ctx);
}

/* Pads buf_size bytes with zeros to a multiple of 16, encrypts them into buf_out and returns that count. */
JNIEXPORT jint JNICALL Java_com_iot_aes_enc(JNIEnv *env, jclass cls, jbyteArray buf_in, jbyteArray buf_out,
                                            jint buf_size, jlong key0, jlong key1)
{
    int len = (buf_size + 15) / 16 * 16;
    unsigned char in[len + 1], out[len + 1];

    memset(in, 0, len);
    (*env)->GetByteArrayRegion(env, buf_in, 0, buf_size, (jbyte *)in);
    aes_ecb(in, out, len, key0, key1, 1);
    (*env)->SetByteArrayRegion(env, buf_out, 0, len, (jbyte *)out);
    return len;
}

/* Decrypts the whole blocks of buf_size bytes into buf_out and returns buf_size. */
JNIEXPORT jint JNICALL Java_com_iot_aes_dec(JNIEnv *env, jclass cls, jbyteArray buf_in, jbyteArray buf_out,
                                            jint buf_size, jlong key0, jlong key1)
{
    int len = buf_size / 16 * 16;
    unsigned char in[len + 1], out[len + 1];

    (*env)->GetByteArrayRegion(env, buf_in, 0, len, (jbyte *)in);
    aes_ecb(in, out, len, key0, key1, 0);
    (*env)->SetByteArrayRegion(env, buf_out, 0, len, (jbyte *)out);
    return buf_size;
}
