/*
 * Stand-in for the native speech engine "hhrecReader" (libhhrecReader.so), which com.fennolor.AsrEngine
 * loads with System.loadLibrary and calls through its eight native methods. The real engine is a
 * closed recogniser that cannot be had; this plain stand-in lets AsrEngine's own code run unchanged.
 * It does not understand speech. It finds the voiced stretches of the 16-bit PCM it is fed (frame
 * energy against the recording's noise floor), lines them up in order with the comma-separated
 * entries of the grammar it was given, and reports for each entry the stretch's time span and a
 * confidence of 0..100 taken from the stretch's loudness over the floor and its length. An entry
 * left without a stretch is not reported. Its parameters come from the engine data file (asset
 * asr.dat, "key=value" lines) when initEngine or createEngine gets that file's path.
 *
 * getDetail(handle, 1) returns the bytes com.fennolor.ByteArrayReader parses, little-endian:
 *   int32 count, then per word: int32 start, int32 end (both in 1/10000 s), int32 wordId,
 *   int32 flags, the entry's text (UTF-8) and a 0 byte.
 * wordId carries the word's confidence (EvaluateActivity reads it as the word's score); flags is the
 * index of the grammar entry. getIntResult: 1 overall score and 2 speech quality (both 1/10000),
 * 3 status (0 idle, 1 taking audio, 2 results ready), 8 number of result words.
 * Built by the Maven build (pom: antrun, gcc) into target/native; tests load it via java.library.path.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENGINES 16
#define MAX_OPTIONS 16

static struct {
    int sample_rate, frame_ms, min_rms, snr_full_db, gap_ms, min_seg_ms, min_word_ms;
} P = {8000, 20, 100, 30, 150, 60, 150};

typedef struct { int begin, end; } Seg; /* frames [begin, end) */

typedef struct {
    int used, state, dirty, flag;
    char **words;
    int nwords;
    short *pcm;
    size_t npcm, cap;
    int options[MAX_OPTIONS];
    int nres, score, quality;
    int *rstart, *rend, *rscore, *rword;
} Engine;

static Engine engines[MAX_ENGINES];

static Engine *get(jint h) {
    return (h >= 1 && h <= MAX_ENGINES && engines[h - 1].used) ? &engines[h - 1] : NULL;
}

static int read_params(const char *path) {
    FILE *f;
    char line[256], key[64];
    int v;
    if (path == NULL || *path == 0 || (f = fopen(path, "r")) == NULL)
        return -1;
    while (fgets(line, sizeof line, f)) {
        if (sscanf(line, " %63[a-z_] = %d", key, &v) != 2 || v <= 0)
            continue;
        if (!strcmp(key, "sample_rate")) P.sample_rate = v;
        else if (!strcmp(key, "frame_ms")) P.frame_ms = v;
        else if (!strcmp(key, "min_rms")) P.min_rms = v;
        else if (!strcmp(key, "snr_full_db")) P.snr_full_db = v;
        else if (!strcmp(key, "gap_ms")) P.gap_ms = v;
        else if (!strcmp(key, "min_seg_ms")) P.min_seg_ms = v;
        else if (!strcmp(key, "min_word_ms")) P.min_word_ms = v;
    }
    fclose(f);
    return 0;
}

static int read_params_j(JNIEnv *env, jstring s) {
    const char *c;
    int r;
    if (s == NULL) return -1;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = read_params(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void clear_results(Engine *e) {
    free(e->rstart); free(e->rend); free(e->rscore); free(e->rword);
    e->rstart = e->rend = e->rscore = e->rword = NULL;
    e->nres = e->score = e->quality = 0;
    e->dirty = 1;
}

static void clear_words(Engine *e) {
    int i;
    for (i = 0; i < e->nwords; i++) free(e->words[i]);
    free(e->words);
    e->words = NULL;
    e->nwords = 0;
}

static int cmp_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return x < y ? -1 : x > y;
}

static double mean_rms(const double *rms, Seg s) {
    double sum = 0;
    int i;
    for (i = s.begin; i < s.end; i++) sum += rms[i];
    return s.end > s.begin ? sum / (s.end - s.begin) : 0;
}

/* Finds the voiced stretches, fits their number to the grammar and scores each entry. */
static void recognize(Engine *e) {
    int flen = P.sample_rate * P.frame_ms / 1000, nf, i, j, m = 0, voiced = 0;
    int gap_f = P.gap_ms / P.frame_ms, min_f = P.min_seg_ms / P.frame_ms;
    double *rms, *sorted, floor_rms, thr, total = 0, voiced_sum = 0;
    Seg *seg;

    clear_results(e);
    e->dirty = 0;
    e->state = 2;
    if (flen <= 0) flen = 1;
    if (min_f < 1) min_f = 1;
    nf = (int) (e->npcm / flen);
    if (nf == 0 || e->nwords == 0) return;

    rms = malloc(nf * sizeof *rms);
    sorted = malloc(nf * sizeof *sorted);
    seg = malloc((nf + 1) * sizeof *seg);
    for (i = 0; i < nf; i++) {
        double s = 0;
        for (j = 0; j < flen; j++) {
            double x = e->pcm[(size_t) i * flen + j];
            s += x * x;
        }
        rms[i] = sorted[i] = sqrt(s / flen);
    }
    qsort(sorted, nf, sizeof *sorted, cmp_double);
    floor_rms = sorted[nf / 10] < 1.0 ? 1.0 : sorted[nf / 10]; /* the quietest tenth is the floor */
    thr = floor_rms * 3 > P.min_rms ? floor_rms * 3 : P.min_rms;

    /* runs of voiced frames; short pauses inside a run are bridged, short blips dropped */
    for (i = 0; i < nf; i++) {
        if (rms[i] <= thr) continue;
        voiced++;
        voiced_sum += rms[i];
        if (m > 0 && i - seg[m - 1].end < gap_f) seg[m - 1].end = i + 1;
        else { seg[m].begin = i; seg[m].end = i + 1; m++; }
    }
    for (i = 0, j = 0; i < m; i++)
        if (seg[i].end - seg[i].begin >= min_f) seg[j++] = seg[i];
    m = j;

    /* more stretches than entries: join the neighbours with the shortest pause between them */
    while (m > e->nwords) {
        int best = 0;
        for (i = 1; i < m - 1; i++)
            if (seg[i + 1].begin - seg[i].end < seg[best + 1].begin - seg[best].end) best = i;
        seg[best].end = seg[best + 1].end;
        memmove(&seg[best + 1], &seg[best + 2], (m - best - 2) * sizeof *seg);
        m--;
    }
    /* fewer: split the longest stretch at its quietest frame while it is long enough */
    while (m > 0 && m < e->nwords) {
        int longest = 0, cut = -1;
        for (i = 1; i < m; i++)
            if (seg[i].end - seg[i].begin > seg[longest].end - seg[longest].begin) longest = i;
        if (seg[longest].end - seg[longest].begin < 2 * min_f) break;
        for (i = seg[longest].begin + min_f; i <= seg[longest].end - min_f; i++)
            if (cut < 0 || rms[i] < rms[cut]) cut = i;
        memmove(&seg[longest + 1], &seg[longest], (m - longest) * sizeof *seg);
        seg[longest].end = cut;
        seg[longest + 1].begin = cut;
        m++;
    }

    e->nres = m;
    e->rstart = malloc((m + 1) * sizeof(int));
    e->rend = malloc((m + 1) * sizeof(int));
    e->rscore = malloc((m + 1) * sizeof(int));
    e->rword = malloc((m + 1) * sizeof(int));
    for (i = 0; i < m; i++) {
        double snr = 20 * log10(mean_rms(rms, seg[i]) / floor_rms);
        double dur_ms = (double) (seg[i].end - seg[i].begin) * P.frame_ms;
        double s = 100 * fmin(1, fmax(0, snr / P.snr_full_db)) * fmin(1, dur_ms / P.min_word_ms);
        e->rstart[i] = (int) ((double) seg[i].begin * P.frame_ms * 10);
        e->rend[i] = (int) ((double) seg[i].end * P.frame_ms * 10);
        e->rscore[i] = (int) lround(s);
        e->rword[i] = i;
        total += e->rscore[i];
    }
    e->score = (int) lround(total * 100 / e->nwords);
    e->quality = voiced == 0 ? 0 : (int) lround(10000 * fmin(1, fmax(0,
            20 * log10(voiced_sum / voiced / floor_rms) / P.snr_full_db)));
    free(rms); free(sorted); free(seg);
}

static Engine *ready(jint h) {
    Engine *e = get(h);
    if (e != NULL && e->dirty) recognize(e);
    return e;
}

static void put_int(unsigned char *p, int v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_initEngine(JNIEnv *env, jclass c, jstring config) {
    return read_params_j(env, config) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_createEngine(JNIEnv *env, jclass c, jstring model, jstring config) {
    int i;
    if (model == NULL || (*env)->GetStringUTFLength(env, model) == 0) return 0;
    read_params_j(env, config);
    for (i = 0; i < MAX_ENGINES; i++) {
        if (!engines[i].used) {
            memset(&engines[i], 0, sizeof engines[i]);
            engines[i].used = 1;
            engines[i].dirty = 1;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_loadGrammar(JNIEnv *env, jclass c, jint h, jstring grammar, jint flag) {
    Engine *e = get(h);
    const char *g;
    char *copy, *tok, *save = NULL;
    if (e == NULL || grammar == NULL) return -1;
    clear_words(e);
    g = (*env)->GetStringUTFChars(env, grammar, NULL);
    copy = strdup(g);
    (*env)->ReleaseStringUTFChars(env, grammar, g);
    e->words = malloc((strlen(copy) / 2 + 2) * sizeof(char *));
    for (tok = strtok_r(copy, ",", &save); tok != NULL; tok = strtok_r(NULL, ",", &save)) {
        size_t n;
        while (*tok == ' ') tok++;
        n = strlen(tok);
        while (n > 0 && tok[n - 1] == ' ') tok[--n] = 0;
        if (n > 0) e->words[e->nwords++] = strdup(tok);
    }
    free(copy);
    e->flag = flag;
    clear_results(e);
    return e->nwords > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_doEngine(JNIEnv *env, jclass c, jint h, jint method) {
    Engine *e = get(h);
    if (e == NULL) return -1;
    switch (method) {
    case 0: /* release */
        clear_results(e);
        clear_words(e);
        free(e->pcm);
        memset(e, 0, sizeof *e);
        return 0;
    case 1: /* begin recognition: a new utterance */
        e->npcm = 0;
        e->state = 1;
        clear_results(e);
        return 0;
    case 2: /* end recognition */
        e->state = 0;
        return 0;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_processData(JNIEnv *env, jclass c, jint h, jshortArray audio) {
    Engine *e = get(h);
    jsize n;
    if (e == NULL || audio == NULL) return -1;
    n = (*env)->GetArrayLength(env, audio);
    if (e->npcm + n > e->cap) {
        size_t cap = (e->npcm + n) * 2;
        short *p = realloc(e->pcm, cap * sizeof(short));
        if (p == NULL) return -1;
        e->pcm = p;
        e->cap = cap;
    }
    (*env)->GetShortArrayRegion(env, audio, 0, n, (jshort *) e->pcm + e->npcm);
    e->npcm += n;
    e->state = 1;
    clear_results(e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_getIntResult(JNIEnv *env, jclass c, jint h, jint type) {
    Engine *e = get(h);
    if (e == NULL) return -1;
    if (type == 3) return e->state;
    if (e->npcm > 0) ready(h);
    switch (type) {
    case 1: return e->score;
    case 2: return e->quality;
    case 8: return e->nres;
    }
    return -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_fennolor_AsrEngine_getDetail(JNIEnv *env, jclass c, jint h, jint id) {
    Engine *e = ready(h);
    unsigned char *buf, *p;
    size_t size = 4;
    int i;
    jbyteArray out;
    if (e == NULL || id != 1) return NULL;
    for (i = 0; i < e->nres; i++) size += 16 + strlen(e->words[e->rword[i]]) + 1;
    p = buf = malloc(size);
    put_int(p, e->nres);
    p += 4;
    for (i = 0; i < e->nres; i++) {
        const char *w = e->words[e->rword[i]];
        put_int(p, e->rstart[i]);
        put_int(p + 4, e->rend[i]);
        put_int(p + 8, e->rscore[i]);
        put_int(p + 12, e->rword[i]);
        memcpy(p + 16, w, strlen(w) + 1);
        p += 16 + strlen(w) + 1;
    }
    out = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) size, (const jbyte *) buf);
    free(buf);
    return out;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_setOption(JNIEnv *env, jclass c, jint h, jint key, jint value, jstring s) {
    Engine *e = get(h);
    int type = (key >> 16) & 0xffff;
    if (e == NULL || (key & 0xffff) != 2 || type >= MAX_OPTIONS) return -1;
    e->options[type] = value;
    return 0;
}
