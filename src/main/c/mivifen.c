/*
 * libmivifen: the native engine behind MivifenEngine. nativeInit reads a model file in the format
 * that MivifenPureEngine.fromInputStream reads and keeps the weights, the RoPE tables, per-layer K
 * and V caches and scratch buffers behind one handle. nativeGenerate runs the same algorithm as
 * MivifenPureEngine.generate, writing the caches from position 0 on every call. The float
 * arithmetic follows the JVM's: sums in the same order, no fused multiply-add (built with
 * -ffp-contract=off), and exp, cos, sin, sqrt and pow taken in double and rounded to float.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    float *norm1, *qProj, *kProj, *vProj, *outProj, *norm2, *wGate, *wUp, *wDown;
} Layer;

typedef struct {
    int vocabSize, dModel, nLayers, nHeads, dFfn, maxSeqLen, headDim;
    float *tokEmbeddings, *normFinal, *cosTable, *sinTable;
    Layer *layers;
    float **kCache, **vCache;
    float *x, *xNorm, *q, *k, *v, *attnOut, *ffnGate, *ffnUp, *ffnDown, *logits, *stepLogits, *scores;
    int *candidates;
    unsigned char *seen;
    uint64_t rng;
} Model;

/* Reads little-endian values from the file's bytes; ok turns 0 once a read runs past the end. */
typedef struct {
    const unsigned char *data;
    size_t size, pos;
    int ok;
} Reader;

static uint32_t read_u32(Reader *r) {
    if (r->size - r->pos < 4) {
        r->ok = 0;
        return 0;
    }
    const unsigned char *p = r->data + r->pos;
    r->pos += 4;
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static float read_f32(Reader *r) {
    uint32_t bits = read_u32(r);
    float f;
    memcpy(&f, &bits, sizeof f);
    return f;
}

static float *read_vector(Reader *r, long n) {
    float *out = malloc((size_t) n * sizeof(float));
    if (!out) return NULL;
    for (long i = 0; i < n; i++) out[i] = read_f32(r);
    return out;
}

/* A rows x cols matrix: int8 values times one float scale, or raw float32. */
static float *read_proj(Reader *r, long rows, long cols, int isInt8) {
    if (!isInt8) return read_vector(r, rows * cols);
    float scale = read_f32(r);
    long n = rows * cols;
    if (r->size - r->pos < (size_t) n) {
        r->ok = 0;
        return NULL;
    }
    float *out = malloc((size_t) n * sizeof(float));
    if (!out) return NULL;
    for (long i = 0; i < n; i++) out[i] = (float) (int8_t) r->data[r->pos + i] * scale;
    r->pos += n;
    return out;
}

static void free_model(Model *m) {
    if (!m) return;
    if (m->layers) {
        for (int l = 0; l < m->nLayers; l++) {
            Layer *lw = &m->layers[l];
            free(lw->norm1); free(lw->qProj); free(lw->kProj); free(lw->vProj); free(lw->outProj);
            free(lw->norm2); free(lw->wGate); free(lw->wUp); free(lw->wDown);
        }
    }
    for (int l = 0; m->kCache && l < m->nLayers; l++) free(m->kCache[l]);
    for (int l = 0; m->vCache && l < m->nLayers; l++) free(m->vCache[l]);
    free(m->kCache); free(m->vCache); free(m->layers);
    free(m->tokEmbeddings); free(m->normFinal); free(m->cosTable); free(m->sinTable);
    free(m->x); free(m->xNorm); free(m->q); free(m->k); free(m->v); free(m->attnOut);
    free(m->ffnGate); free(m->ffnUp); free(m->ffnDown); free(m->logits); free(m->stepLogits);
    free(m->scores); free(m->candidates); free(m->seen);
    free(m);
}

static Model *parse_model(const unsigned char *data, size_t size) {
    Reader r = {data, size, 0, 1};
    if (size < 8) return NULL;
    int isInt8 = memcmp(data, "MIVIFEN8", 8) == 0;
    r.pos = 8;
    Model *m = calloc(1, sizeof(Model));
    if (!m) return NULL;
    m->vocabSize = (int32_t) read_u32(&r);
    m->dModel = (int32_t) read_u32(&r);
    m->nLayers = (int32_t) read_u32(&r);
    m->nHeads = (int32_t) read_u32(&r);
    m->dFfn = (int32_t) read_u32(&r);
    m->maxSeqLen = (int32_t) read_u32(&r);
    long v = m->vocabSize, d = m->dModel, f = m->dFfn, nl = m->nLayers;
    if (!r.ok || v <= 0 || d <= 0 || nl < 0 || m->nHeads <= 0 || f <= 0 || m->maxSeqLen <= 0) goto fail;
    /* The weights must all fit in the file before anything is allocated for them. */
    double matBytes = isInt8 ? 1.0 : 4.0, scaleBytes = isInt8 ? 4.0 : 0.0;
    double need = 32.0 + (double) v * d * matBytes + scaleBytes
        + (double) nl * (8.0 * d + (4.0 * d * d + 3.0 * f * d) * matBytes + 7 * scaleBytes) + 4.0 * d;
    if (need > (double) size) goto fail;
    m->headDim = m->dModel / m->nHeads;
    m->tokEmbeddings = read_proj(&r, v, d, isInt8);
    m->layers = calloc((size_t) nl + 1, sizeof(Layer));
    if (!m->layers) goto fail;
    for (long l = 0; l < nl; l++) {
        Layer *lw = &m->layers[l];
        lw->norm1 = read_vector(&r, d);
        lw->qProj = read_proj(&r, d, d, isInt8);
        lw->kProj = read_proj(&r, d, d, isInt8);
        lw->vProj = read_proj(&r, d, d, isInt8);
        lw->outProj = read_proj(&r, d, d, isInt8);
        lw->norm2 = read_vector(&r, d);
        lw->wGate = read_proj(&r, f, d, isInt8);
        lw->wUp = read_proj(&r, f, d, isInt8);
        lw->wDown = read_proj(&r, d, f, isInt8);
        if (!lw->norm1 || !lw->qProj || !lw->kProj || !lw->vProj || !lw->outProj || !lw->norm2
            || !lw->wGate || !lw->wUp || !lw->wDown) r.ok = 0;
    }
    m->normFinal = read_vector(&r, d);

    int halfDim = m->headDim / 2;
    size_t cacheLen = (size_t) m->maxSeqLen * (size_t) d;
    m->cosTable = calloc((size_t) m->maxSeqLen * halfDim + 1, sizeof(float));
    m->sinTable = calloc((size_t) m->maxSeqLen * halfDim + 1, sizeof(float));
    m->kCache = calloc((size_t) nl + 1, sizeof(float *));
    m->vCache = calloc((size_t) nl + 1, sizeof(float *));
    for (long l = 0; m->kCache && m->vCache && l < nl; l++) {
        m->kCache[l] = calloc(cacheLen, sizeof(float));
        m->vCache[l] = calloc(cacheLen, sizeof(float));
        if (!m->kCache[l] || !m->vCache[l]) r.ok = 0;
    }
    m->x = calloc(d, sizeof(float));
    m->xNorm = calloc(d, sizeof(float));
    m->q = calloc(d, sizeof(float));
    m->k = calloc(d, sizeof(float));
    m->v = calloc(d, sizeof(float));
    m->attnOut = calloc(d, sizeof(float));
    m->ffnGate = calloc(f, sizeof(float));
    m->ffnUp = calloc(f, sizeof(float));
    m->ffnDown = calloc(d, sizeof(float));
    m->logits = calloc(v, sizeof(float));
    m->stepLogits = calloc(v, sizeof(float));
    m->scores = calloc(m->maxSeqLen, sizeof(float));
    m->candidates = calloc(v, sizeof(int));
    m->seen = calloc(v, 1);
    if (!r.ok || !m->tokEmbeddings || !m->normFinal || !m->cosTable || !m->sinTable || !m->kCache
        || !m->vCache || !m->x || !m->xNorm || !m->q || !m->k || !m->v || !m->attnOut || !m->ffnGate
        || !m->ffnUp || !m->ffnDown || !m->logits || !m->stepLogits || !m->scores || !m->candidates
        || !m->seen) goto fail;

    const float theta = 10000.0f;
    for (int pos = 0; pos < m->maxSeqLen; pos++) {
        for (int i = 0; i < halfDim; i++) {
            float freq = 1.0f / (float) pow((double) theta, 2.0 * i / m->headDim);
            float angle = (float) pos * freq;
            m->cosTable[(size_t) pos * halfDim + i] = (float) cos((double) angle);
            m->sinTable[(size_t) pos * halfDim + i] = (float) sin((double) angle);
        }
    }
    m->rng = (uint64_t) time(NULL) ^ (uint64_t) (uintptr_t) m ^ 0x9E3779B97F4A7C15ULL;
    return m;

fail:
    free_model(m);
    return NULL;
}

static void rmsnorm(float *out, const float *x, const float *weight, int dim) {
    float sumSq = 0.0f;
    for (int i = 0; i < dim; i++) sumSq += x[i] * x[i];
    float scale = 1.0f / (float) sqrt((double) (sumSq / (float) dim + 1e-6f));
    for (int i = 0; i < dim; i++) out[i] = x[i] * scale * weight[i];
}

static void matvec(float *out, const float *w, const float *x, int rows, int cols) {
    for (int r = 0; r < rows; r++) {
        float sum = 0.0f;
        const float *row = w + (size_t) r * cols;
        for (int c = 0; c < cols; c++) sum += row[c] * x[c];
        out[r] = sum;
    }
}

static void apply_rope(const Model *m, float *vec, int pos) {
    int halfDim = m->headDim / 2;
    size_t offset = (size_t) pos * halfDim;
    for (int h = 0; h < m->nHeads; h++) {
        int hOffset = h * m->headDim;
        for (int i = 0; i < halfDim; i++) {
            float x0 = vec[hOffset + i * 2];
            float x1 = vec[hOffset + i * 2 + 1];
            float c = m->cosTable[offset + i];
            float s = m->sinTable[offset + i];
            vec[hOffset + i * 2] = x0 * c - x1 * s;
            vec[hOffset + i * 2 + 1] = x0 * s + x1 * c;
        }
    }
}

static float expf_jvm(float x) {
    return (float) exp((double) x);
}

static void forward_token(Model *m, int tokenId, int pos) {
    int d = m->dModel, f = m->dFfn;
    memcpy(m->x, m->tokEmbeddings + (size_t) tokenId * d, (size_t) d * sizeof(float));
    for (int l = 0; l < m->nLayers; l++) {
        Layer *lw = &m->layers[l];
        float *kCache = m->kCache[l], *vCache = m->vCache[l];
        rmsnorm(m->xNorm, m->x, lw->norm1, d);
        matvec(m->q, lw->qProj, m->xNorm, d, d);
        matvec(m->k, lw->kProj, m->xNorm, d, d);
        matvec(m->v, lw->vProj, m->xNorm, d, d);
        apply_rope(m, m->q, pos);
        apply_rope(m, m->k, pos);
        memcpy(kCache + (size_t) pos * d, m->k, (size_t) d * sizeof(float));
        memcpy(vCache + (size_t) pos * d, m->v, (size_t) d * sizeof(float));

        float scale = 1.0f / (float) sqrt((double) (float) m->headDim);
        float *scores = m->scores;
        for (int h = 0; h < m->nHeads; h++) {
            int hOffset = h * m->headDim;
            float maxScore = -1e9f;
            for (int t = 0; t <= pos; t++) {
                float dot = 0.0f;
                const float *kt = kCache + (size_t) t * d + hOffset;
                for (int i = 0; i < m->headDim; i++) dot += m->q[hOffset + i] * kt[i];
                scores[t] = dot * scale;
                if (scores[t] > maxScore) maxScore = scores[t];
            }
            float sumExp = 0.0f;
            for (int t = 0; t <= pos; t++) {
                scores[t] = expf_jvm(scores[t] - maxScore);
                sumExp += scores[t];
            }
            float invSum = 1.0f / sumExp;
            for (int i = 0; i < m->headDim; i++) {
                float sum = 0.0f;
                for (int t = 0; t <= pos; t++) sum += scores[t] * invSum * vCache[(size_t) t * d + hOffset + i];
                m->attnOut[hOffset + i] = sum;
            }
        }
        matvec(m->xNorm, lw->outProj, m->attnOut, d, d);
        for (int i = 0; i < d; i++) m->x[i] += m->xNorm[i];

        rmsnorm(m->xNorm, m->x, lw->norm2, d);
        matvec(m->ffnGate, lw->wGate, m->xNorm, f, d);
        matvec(m->ffnUp, lw->wUp, m->xNorm, f, d);
        for (int i = 0; i < f; i++) {
            float silu = m->ffnGate[i] / (1.0f + expf_jvm(-m->ffnGate[i]));
            m->ffnGate[i] = silu * m->ffnUp[i];
        }
        matvec(m->ffnDown, lw->wDown, m->ffnGate, d, f);
        for (int i = 0; i < d; i++) m->x[i] += m->ffnDown[i];
    }
    rmsnorm(m->xNorm, m->x, m->normFinal, d);
    matvec(m->logits, m->tokEmbeddings, m->xNorm, m->vocabSize, d);
}

/* A float in [0, 1) from 24 random bits, as kotlin.random.Random.nextFloat gives. */
static float next_float(Model *m) {
    m->rng ^= m->rng >> 12;
    m->rng ^= m->rng << 25;
    m->rng ^= m->rng >> 27;
    return (float) ((m->rng * 0x2545F4914F6CDD1DULL) >> 40) / 16777216.0f;
}

/* Sorts candidate ids by probability, highest first; equal ones keep their index order. */
static void sort_candidates(int *ids, int n, const float *probs) {
    for (int i = 1; i < n; i++) {
        int id = ids[i], j = i - 1;
        while (j >= 0 && probs[ids[j]] < probs[id]) {
            ids[j + 1] = ids[j];
            j--;
        }
        ids[j + 1] = id;
    }
}

static int sample_token(Model *m, float *stepLogits, float temperature, float topP) {
    int vocab = m->vocabSize;
    float maxVal = -1e9f;
    for (int i = 0; i < vocab; i++) {
        stepLogits[i] /= temperature;
        if (stepLogits[i] > maxVal) maxVal = stepLogits[i];
    }
    float sumExp = 0.0f;
    for (int i = 0; i < vocab; i++) {
        float e = expf_jvm(stepLogits[i] - maxVal);
        stepLogits[i] = e;
        sumExp += e;
    }
    float invSum = 1.0f / sumExp;
    for (int i = 0; i < vocab; i++) stepLogits[i] *= invSum;

    int n = 0;
    for (int i = 0; i < vocab; i++) {
        if (stepLogits[i] > 0.0005f) m->candidates[n++] = i;
    }
    if (n > 1) sort_candidates(m->candidates, n, stepLogits);

    float cum = 0.0f;
    int nucleus = 0;
    while (nucleus < n) {
        cum += stepLogits[m->candidates[nucleus]];
        nucleus++;
        if (cum >= topP) break;
    }
    if (nucleus == 0) return 0;
    float totalMass = 0.0f;
    for (int i = 0; i < nucleus; i++) totalMass += stepLogits[m->candidates[i]];
    float sample = next_float(m) * totalMass;
    float runSum = 0.0f;
    for (int i = 0; i < nucleus; i++) {
        runSum += stepLogits[m->candidates[i]];
        if (sample <= runSum) return m->candidates[i];
    }
    return 0;
}

static void throw_java(JNIEnv *env, const char *className, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls) (*env)->ThrowNew(env, cls, message);
}

JNIEXPORT jlong JNICALL Java_com_mivifen_digital_MivifenEngine_nativeInit(JNIEnv *env, jclass cls, jstring modelPath) {
    (void) cls;
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    if (!path) return 0;
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (!file) return 0;
    unsigned char *data = NULL;
    size_t size = 0, capacity = 0, got;
    do {
        if (size == capacity) {
            capacity = capacity ? capacity * 2 : 1 << 16;
            unsigned char *grown = realloc(data, capacity);
            if (!grown) {
                free(data);
                fclose(file);
                return 0;
            }
            data = grown;
        }
        got = fread(data + size, 1, capacity - size, file);
        size += got;
    } while (got > 0);
    int failed = ferror(file);
    fclose(file);
    Model *m = failed ? NULL : parse_model(data, size);
    free(data);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jintArray JNICALL Java_com_mivifen_digital_MivifenEngine_nativeGenerate(
    JNIEnv *env, jclass cls, jlong handle, jintArray promptTokens, jint maxNewTokens, jint eosId,
    jfloat temperature, jfloat topP, jfloat repPenalty) {
    (void) cls;
    Model *m = (Model *) (intptr_t) handle;
    jsize promptLen = (*env)->GetArrayLength(env, promptTokens);
    jint *prompt = (*env)->GetIntArrayElements(env, promptTokens, NULL);
    if (!prompt) return NULL;
    char message[96];
    if (promptLen > m->maxSeqLen) {
        snprintf(message, sizeof message, "Prompt of %d tokens exceeds maxSeqLen %d", (int) promptLen, m->maxSeqLen);
        (*env)->ReleaseIntArrayElements(env, promptTokens, prompt, JNI_ABORT);
        throw_java(env, "java/lang/ArrayIndexOutOfBoundsException", message);
        return NULL;
    }
    for (jsize i = 0; i < promptLen; i++) {
        if (prompt[i] < 0 || prompt[i] >= m->vocabSize) {
            snprintf(message, sizeof message, "Token id %d outside vocabulary of %d", (int) prompt[i], m->vocabSize);
            (*env)->ReleaseIntArrayElements(env, promptTokens, prompt, JNI_ABORT);
            throw_java(env, "java/lang/ArrayIndexOutOfBoundsException", message);
            return NULL;
        }
    }

    /* Fresh per call, as in MivifenPureEngine: an empty prompt leaves all-zero logits. */
    memset(m->logits, 0, (size_t) m->vocabSize * sizeof(float));
    memset(m->attnOut, 0, (size_t) m->dModel * sizeof(float));
    memset(m->seen, 0, (size_t) m->vocabSize);
    int pos = 0;
    for (jsize i = 0; i < promptLen; i++) {
        m->seen[prompt[i]] = 1;
        forward_token(m, prompt[i], pos);
        pos++;
    }
    (*env)->ReleaseIntArrayElements(env, promptTokens, prompt, JNI_ABORT);

    int *generated = malloc(((size_t) (maxNewTokens > 0 ? maxNewTokens : 0) + 1) * sizeof(int));
    if (!generated) {
        throw_java(env, "java/lang/OutOfMemoryError", "nativeGenerate");
        return NULL;
    }
    int count = 0;
    float *stepLogits = m->stepLogits;
    for (int step = 0; step < maxNewTokens; step++) {
        if (pos >= m->maxSeqLen) break;
        memcpy(stepLogits, m->logits, (size_t) m->vocabSize * sizeof(float));
        if (repPenalty != 1.0f) {
            for (int t = 0; t < m->vocabSize; t++) {
                if (!m->seen[t]) continue;
                if (stepLogits[t] > 0.0f) stepLogits[t] /= repPenalty;
                else stepLogits[t] *= repPenalty;
            }
        }
        int nextToken = 0;
        if (temperature <= 0.0f) {
            float maxVal = stepLogits[0];
            for (int i = 1; i < m->vocabSize; i++) {
                if (stepLogits[i] > maxVal) {
                    maxVal = stepLogits[i];
                    nextToken = i;
                }
            }
        } else {
            nextToken = sample_token(m, stepLogits, temperature, topP);
        }
        generated[count++] = nextToken;
        m->seen[nextToken] = 1;
        if (nextToken == eosId) break;
        forward_token(m, nextToken, pos);
        pos++;
    }

    jintArray result = (*env)->NewIntArray(env, count);
    if (result) (*env)->SetIntArrayRegion(env, result, 0, count, generated);
    free(generated);
    return result;
}

JNIEXPORT void JNICALL Java_com_mivifen_digital_MivifenEngine_nativeResetCache(JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    Model *m = (Model *) (intptr_t) handle;
    size_t cacheLen = (size_t) m->maxSeqLen * (size_t) m->dModel;
    for (int l = 0; l < m->nLayers; l++) {
        memset(m->kCache[l], 0, cacheLen * sizeof(float));
        memset(m->vCache[l], 0, cacheLen * sizeof(float));
    }
}

JNIEXPORT void JNICALL Java_com_mivifen_digital_MivifenEngine_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    free_model((Model *) (intptr_t) handle);
}
