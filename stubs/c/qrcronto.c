/* Stand-in for the native library QRCronto (libQRCronto.so) of the QR code scanner: DecodeQRImage hands the grey
   image on to zxing's QRCodeReader; PredecodeCrontoImage reads the Cronto layout that ImageGeneratorSDK draws
   (written down in com.cyvevex.image.obfuscated.CrontoLayout) and returns its encrypted bytes and its number of code points. */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>

#define WRAPPER(name) Java_com_cyvevex_digipass_sdk_utils_qrcodescanner_QRCodeScannerSDKJNIWrapper_##name

/* True when a Java exception is pending. zxing's ReaderException (no code found, or a damaged one) is cleared;
   any other exception is left for the Java caller. */
static int pending(JNIEnv *env) {
    jthrowable e = (*env)->ExceptionOccurred(env);
    if (e == NULL) return 0;
    (*env)->ExceptionClear(env);
    jclass readerException = (*env)->FindClass(env, "com/google/zxing/ReaderException");
    if (readerException == NULL || !(*env)->IsInstanceOf(env, e, readerException)) {
        (*env)->ExceptionClear(env);
        (*env)->Throw(env, e);
    }
    return 1;
}

static jobject create(JNIEnv *env, const char *className, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, className);
    jmethodID init = cls == NULL ? NULL : (*env)->GetMethodID(env, cls, "<init>", signature);
    if (init == NULL) return NULL;
    va_list args;
    va_start(args, signature);
    jobject object = (*env)->NewObjectV(env, cls, init, args);
    va_end(args);
    return object;
}

static jobject call(JNIEnv *env, jobject target, const char *name, const char *signature, jobject arg) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, signature);
    return method == NULL ? NULL : (*env)->CallObjectMethod(env, target, method, arg);
}

/* pixels: one grey byte per pixel, row by row. Returns the content as UTF-8, or null when no QR code is found. */
JNIEXPORT jbyteArray JNICALL WRAPPER(DecodeQRImage)(JNIEnv *env, jobject self, jbyteArray pixels, jint width, jint height) {
    if (pixels == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, pixels) < (jlong) width * height) return NULL;
    jobject source = create(env, "com/google/zxing/PlanarYUVLuminanceSource", "([BIIIIIIZ)V",
                            pixels, width, height, 0, 0, width, height, JNI_FALSE);
    jobject binarizer = source == NULL ? NULL : create(env, "com/google/zxing/common/HybridBinarizer", "(Lcom/google/zxing/LuminanceSource;)V", source);
    jobject bitmap = binarizer == NULL ? NULL : create(env, "com/google/zxing/BinaryBitmap", "(Lcom/google/zxing/Binarizer;)V", binarizer);
    jobject reader = bitmap == NULL ? NULL : create(env, "com/google/zxing/qrcode/QRCodeReader", "()V");
    jobject result = reader == NULL ? NULL : call(env, reader, "decode", "(Lcom/google/zxing/BinaryBitmap;)Lcom/google/zxing/Result;", bitmap);
    jobject text = result == NULL ? NULL : call(env, result, "getText", "()Ljava/lang/String;", NULL);
    jobject utf8 = text == NULL ? NULL : call(env, text, "getBytes", "(Ljava/lang/String;)[B", (*env)->NewStringUTF(env, "UTF-8"));
    return pending(env) ? NULL : (jbyteArray) utf8;
}

/* Reed-Solomon over GF(256) with polynomial 0x11D, as zxing's QR field. */
static int gfExp[512], gfLog[256];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    for (int i = 0, x = 1; i < 255; i++, x = x << 1 & 0x100 ? (x << 1) ^ 0x11D : x << 1) { gfExp[i] = x; gfLog[x] = i; }
    for (int i = 255; i < 512; i++) gfExp[i] = gfExp[i - 255];
    return JNI_VERSION_1_6;
}

static int gfMul(int a, int b) { return a == 0 || b == 0 ? 0 : gfExp[gfLog[a] + gfLog[b]]; }

/* A block is whole when its polynomial (data bytes, then check bytes) is zero at the roots alpha^0 .. alpha^(checkCount-1). */
static int blockWhole(const unsigned char *data, int dataCount, const unsigned char *check, int checkCount) {
    for (int i = 0; i < checkCount; i++) {
        int s = 0;
        for (int j = 0; j < dataCount; j++) s = gfMul(s, gfExp[i]) ^ data[j];
        for (int j = 0; j < checkCount; j++) s = gfMul(s, gfExp[i]) ^ check[j];
        if (s != 0) return 0;
    }
    return 1;
}

static const struct { int side, higher, data, check; } LAYOUTS[] = {
    { 25, 1, 89, 50 }, { 25, 0, 101, 38 }, { 35, 0, 201, 88 }, { 45, 0, 353, 136 }, { 55, 1, 403, 336 }, { 55, 0, 541, 198 } };
#define LAYOUT_COUNT (int) (sizeof LAYOUTS / sizeof LAYOUTS[0])

typedef struct { const unsigned char *rgba; int width, left, top, w, h, side; } Sign;

/* Colour of a pixel as 3 bits: red, green, blue, each set when the channel is over half. */
static int colour(const unsigned char *p) { return (p[0] > 127) << 2 | (p[1] > 127) << 1 | (p[2] > 127); }

/* Colour at the centre of code point (row, column). */
static int point(const Sign *s, int row, int column) {
    int x = s->left + (2 * column + 1) * s->w / (2 * s->side), y = s->top + (2 * row + 1) * s->h / (2 * s->side);
    return colour(s->rgba + 4 * ((long) y * s->width + x));
}

static int marksMatch(const Sign *s, int frame) {
    int last = s->side - 1;
    for (int i = 0; i <= last; i++) {
        if (point(s, 0, i) != frame || point(s, last, i) != frame || point(s, i, 0) != frame || point(s, i, last) != frame) return 0;
        int timing = i % 2 == 1 ? 7 - frame : frame;
        if (i > 0 && i < last && (point(s, 1, i) != timing || point(s, i, 1) != timing)) return 0;
    }
    return 1;
}

/* The message bytes (data, then check bytes) of a sign whose marks match, or NULL when its check bytes disagree. */
static unsigned char *readMessage(const Sign *s, int data, int check) {
    int total = data + check, last = s->side - 1, bit = 0;
    unsigned char *message = calloc(total, 1);
    for (int r = 2; r < last; r++)
        for (int c = 2; c < last; c++) {
            if (r == last - 1 && c == last - 1) continue;
            int value = point(s, r, c);
            for (int i = 2; i >= 0 && bit < total * 8; i--, bit++) message[bit / 8] |= (value >> i & 1) << (7 - bit % 8);
        }
    int blocks = (total + 254) / 255, checkStart = data;
    for (int k = 0; k < blocks; k++) {
        int dataStart = k * data / blocks, checkCount = (k + 1) * check / blocks - k * check / blocks;
        if (!blockWhole(message + dataStart, (k + 1) * data / blocks - dataStart, message + checkStart, checkCount)) {
            free(message);
            return NULL;
        }
        checkStart += checkCount;
    }
    return message;
}

/* pixels: red, green, blue and alpha bytes per pixel, row by row. Returns the sign's encrypted data bytes and its
   side in code points, or null when no sign is found. */
JNIEXPORT jobject JNICALL WRAPPER(PredecodeCrontoImage)(JNIEnv *env, jobject self, jbyteArray pixels, jint width, jint height) {
    if (pixels == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, pixels) < 4L * width * height) return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, pixels, NULL);
    Sign s = { (const unsigned char *) bytes, width, width, height, -1, -1, 0 };
    /* The quiet zone has the colour of the first pixel; the sign is the box of all other pixels. */
    int quiet = colour(s.rgba), right = -1, bottom = -1;
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            if (colour(s.rgba + 4 * ((long) y * width + x)) != quiet) {
                if (x < s.left) s.left = x;
                if (y < s.top) s.top = y;
                if (x > right) right = x;
                if (y > bottom) bottom = y;
            }
    s.w = right - s.left + 1;
    s.h = bottom - s.top + 1;
    jobject result = NULL;
    for (int i = 0; (quiet == 0 || quiet == 7) && right >= 0 && i < LAYOUT_COUNT; i++) {
        s.side = LAYOUTS[i].side;
        int last = s.side - 1, frame = 7 - quiet;
        if (s.w < s.side || s.h < s.side || !marksMatch(&s, frame) || (point(&s, last - 1, last - 1) == frame) != LAYOUTS[i].higher) continue;
        unsigned char *message = readMessage(&s, LAYOUTS[i].data, LAYOUTS[i].check);
        if (message == NULL) break;
        jbyteArray data = (*env)->NewByteArray(env, LAYOUTS[i].data);
        if (data != NULL) (*env)->SetByteArrayRegion(env, data, 0, LAYOUTS[i].data, (const jbyte *) message);
        free(message);
        result = data == NULL ? NULL : create(env, "com/cyvevex/digipass/sdk/utils/qrcodescanner/QRCodeScannerSDKJNIResult", "()V");
        if (result != NULL) {
            jclass cls = (*env)->GetObjectClass(env, result);
            (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setCodePoints", "(I)V"), s.side);
            (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setProcessedCrontoImage", "([B)V"), data);
        }
        break;
    }
    (*env)->ReleaseByteArrayElements(env, pixels, bytes, JNI_ABORT);
    return result;
}
