/*
 * Stand-in for the plotter maker's native library Stella (System.loadLibrary("Stella") in
 * com.dalsanex.StellaJNI). Only the native methods that the app calls are here; they do the real
 * work on this file's own layout, written below. Plain C, libc only; every number in a file is
 * written byte by byte, little-endian, so files read the same on Arm and x86.
 *
 * Waypoint file (.mrk):
 *   header 12 bytes: "SWPT", u32 datum (0 WGS-84, 1 Tokyo), u32 count of records
 *   then count records of 68 bytes, one per used slot (slots 0..99999, the slot is the number):
 *     0 u32 number   4 s32 we   8 s32 ns (both 1/600000 degree)   12 s32 depth
 *     16 u16 year   18 u8 month, day, hour, min, sec, xx   24 u8 shape, color, hide, 0
 *     28 s32 route   32 name, 30 bytes (EUC-KR, NUL padded)   62 two zero bytes
 *     64 f32 water temperature (IEEE-754 bits)
 * Track file (.dat):
 *   header 12 bytes: "STRK", u32 datum, u32 count of points
 *   then count points of 10 bytes: s32 we, s32 ns, u8 colour, u8 segment flag
 * Encoded waypoint file (as the plotter sends one): every byte of the file XORed with
 *   KEY[offset % 4], KEY = 5A A5 3C C3. WptFileEncNDec(path, 1) decodes it in place, 0 encodes.
 * FileCheckSum: the sum of all the file's bytes, modulo 256.
 * ConvertDatum: Tokyo to WGS-84 by the published simple approximation (degrees)
 *   lat' = lat - 0.00010695 lat + 0.000017464 lon + 0.0046017
 *   lon' = lon - 0.000046038 lat - 0.000083043 lon + 0.010040
 * A waypoint added with no name is named by its number ("%06d"); a new file is WGS-84; a combined
 * file keeps the first file's datum. WptFileEncNDec returns 1 when done, 0 when the file was not
 * in the form to convert.
 * State: one loaded waypoint file, one loaded track, the info of the last FindLoadData. The
 * editing calls (add, update, delete, set name) change the loaded waypoints and write the file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WPT_MAX 100000
#define TRK_MAX 100000
#define NAME_LEN 30
#define HDR 12
#define WREC 68
#define TREC 10

typedef struct {
    int used, number, we, ns, depth, route, year;
    unsigned char month, day, hour, min, sec, xx, shape, color, hide;
    unsigned char name[NAME_LEN];
    float temp;
} Wpt;

static Wpt wpts[WPT_MAX];
static int wptCount, wptDatum;
static char wptPath[4096];
static int *trk, trkCount;
static int infoDatum, infoCount;
static const unsigned char KEY[4] = { 0x5A, 0xA5, 0x3C, 0xC3 };

static unsigned int rd32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static void wr32(unsigned char *p, unsigned int v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* Reads a whole file; NULL when it can't be read. */
static unsigned char *readFile(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    unsigned char *buf;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    buf = malloc(*len + 1);
    if (buf && fread(buf, 1, *len, f) != (size_t) *len) { free(buf); buf = NULL; }
    fclose(f);
    return buf;
}

static int writeFile(const char *path, const unsigned char *buf, long len) {
    FILE *f = fopen(path, "wb");
    int ok;
    if (!f) return 0;
    ok = fwrite(buf, 1, len, f) == (size_t) len;
    return fclose(f) == 0 && ok;
}

/* The header's record count when buf holds data with this magic, else -1. */
static int header(const unsigned char *buf, long len, const char *magic, int rec, int *datum) {
    int n;
    if (!buf || len < HDR || memcmp(buf, magic, 4)) return -1;
    n = rd32(buf + 8);
    if (n < 0 || n > (len - HDR) / rec) return -1;
    *datum = rd32(buf + 4);
    return n;
}

static void loadWpt(const char *path) {
    long len;
    unsigned char *buf = readFile(path, &len), *p;
    int i, n = header(buf, len, "SWPT", WREC, &wptDatum);
    unsigned int bits;
    Wpt *w;
    memset(wpts, 0, sizeof wpts);
    wptCount = 0;
    if (n < 0) wptDatum = 0;
    for (i = 0; i < n; i++) {
        p = buf + HDR + i * WREC;
        if (rd32(p) >= WPT_MAX || wpts[rd32(p)].used) continue;
        w = &wpts[rd32(p)];
        w->used = 1;
        w->number = rd32(p);
        w->we = rd32(p + 4);
        w->ns = rd32(p + 8);
        w->depth = rd32(p + 12);
        w->year = p[16] | (p[17] << 8);
        w->month = p[18]; w->day = p[19]; w->hour = p[20];
        w->min = p[21]; w->sec = p[22]; w->xx = p[23];
        w->shape = p[24]; w->color = p[25]; w->hide = p[26];
        w->route = rd32(p + 28);
        memcpy(w->name, p + 32, NAME_LEN);
        bits = rd32(p + 64);
        memcpy(&w->temp, &bits, 4);
        wptCount++;
    }
    free(buf);
    snprintf(wptPath, sizeof wptPath, "%s", path);
}

static int saveWpt(const char *path) {
    unsigned char *buf = calloc(HDR + (long) wptCount * WREC, 1), *p;
    unsigned int bits;
    int i, ok;
    if (!buf) return 0;
    memcpy(buf, "SWPT", 4);
    wr32(buf + 4, wptDatum);
    wr32(buf + 8, wptCount);
    p = buf + HDR;
    for (i = 0; i < WPT_MAX; i++) {
        Wpt *w = &wpts[i];
        if (!w->used) continue;
        wr32(p, w->number);
        wr32(p + 4, w->we);
        wr32(p + 8, w->ns);
        wr32(p + 12, w->depth);
        p[16] = w->year; p[17] = w->year >> 8;
        p[18] = w->month; p[19] = w->day; p[20] = w->hour;
        p[21] = w->min; p[22] = w->sec; p[23] = w->xx;
        p[24] = w->shape; p[25] = w->color; p[26] = w->hide;
        wr32(p + 28, w->route);
        memcpy(p + 32, w->name, NAME_LEN);
        memcpy(&bits, &w->temp, 4);
        wr32(p + 64, bits);
        p += WREC;
    }
    ok = writeFile(path, buf, p - buf);
    free(buf);
    return ok;
}

/* Runs body with the C string of a Java path. */
#define WITH_PATH(js, c, ...) do { const char *c = (*env)->GetStringUTFChars(env, js, NULL); \
    if (c) { __VA_ARGS__; (*env)->ReleaseStringUTFChars(env, js, c); } } while (0)

/* The file the editing calls name: the loaded one, or loaded now. */
static void useWpt(const char *path) {
    if (strcmp(path, wptPath)) loadWpt(path);
}

/* The held waypoint in a slot, or NULL for an empty slot or another store than 0. */
static Wpt *slot(jint idx, jint store) {
    return (store == 0 && idx >= 0 && idx < WPT_MAX && wpts[idx].used) ? &wpts[idx] : NULL;
}

static void setTime(JNIEnv *env, Wpt *w, jobject t) {
    jclass c = (*env)->GetObjectClass(env, t);
    w->year = (unsigned short) (*env)->GetShortField(env, t, (*env)->GetFieldID(env, c, "year", "S"));
    w->month = (*env)->GetByteField(env, t, (*env)->GetFieldID(env, c, "month", "B"));
    w->day = (*env)->GetByteField(env, t, (*env)->GetFieldID(env, c, "day", "B"));
    w->hour = (*env)->GetByteField(env, t, (*env)->GetFieldID(env, c, "hour", "B"));
    w->min = (*env)->GetByteField(env, t, (*env)->GetFieldID(env, c, "min", "B"));
    w->sec = (*env)->GetByteField(env, t, (*env)->GetFieldID(env, c, "sec", "B"));
    w->xx = (*env)->GetByteField(env, t, (*env)->GetFieldID(env, c, "xx", "B"));
}

/* Name from a char array, each char's low byte, NUL after the last. */
static void setName(JNIEnv *env, Wpt *w, jcharArray a) {
    jchar buf[NAME_LEN];
    jsize i, n = (*env)->GetArrayLength(env, a);
    if (n > NAME_LEN) n = NAME_LEN;
    (*env)->GetCharArrayRegion(env, a, 0, n, buf);
    memset(w->name, 0, NAME_LEN);
    for (i = 0; i < n; i++) w->name[i] = (unsigned char) buf[i];
}

JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_InitWayPoint(JNIEnv *env, jobject o, jstring path) {
    WITH_PATH(path, p, loadWpt(p));
}

JNIEXPORT jint JNICALL Java_com_dalsanex_StellaJNI_GetWptStructData_1I(JNIEnv *env, jobject o, jint field, jint idx, jint store) {
    Wpt *w = slot(idx, store);
    if (!w) return 0;
    switch (field) {
    case 0: return w->number;
    case 1: return w->we;
    case 2: return w->ns;
    case 3: return w->depth;
    case 4: return w->year;
    case 5: return w->month;
    case 6: return w->day;
    case 7: return w->hour;
    case 8: return w->min;
    case 9: return w->sec;
    case 10: return w->xx;
    case 11: return w->shape;
    case 12: return w->color;
    case 13: return w->route;
    case 14: return w->hide;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_GetWPTName(JNIEnv *env, jobject o, jint idx, jcharArray a, jint store) {
    Wpt *w = slot(idx, store);
    jchar buf[64];
    jsize i, k, j, n = (*env)->GetArrayLength(env, a);
    for (i = 0; i < n; i += k) {
        k = n - i < 64 ? n - i : 64;
        for (j = 0; j < k; j++) buf[j] = (w && i + j < NAME_LEN) ? w->name[i + j] : 0;
        (*env)->SetCharArrayRegion(env, a, i, k, buf);
    }
}

JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_GetWPTNameByte(JNIEnv *env, jobject o, jint idx, jbyteArray a, jint store) {
    Wpt *w = slot(idx, store);
    jbyte buf[64];
    jsize i, k, j, n = (*env)->GetArrayLength(env, a);
    for (i = 0; i < n; i += k) {
        k = n - i < 64 ? n - i : 64;
        for (j = 0; j < k; j++) buf[j] = (w && i + j < NAME_LEN) ? w->name[i + j] : 0;
        (*env)->SetByteArrayRegion(env, a, i, k, buf);
    }
}

JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_SetWPTName(JNIEnv *env, jobject o, jint idx, jcharArray a, jint store) {
    Wpt *w = slot(idx, store);
    if (!w) return;
    setName(env, w, a);
    saveWpt(wptPath);
}

JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_SetWPTNameByte(JNIEnv *env, jobject o, jint idx, jbyteArray a, jint store) {
    Wpt *w = slot(idx, store);
    jsize n = (*env)->GetArrayLength(env, a);
    if (!w) return;
    memset(w->name, 0, NAME_LEN);
    (*env)->GetByteArrayRegion(env, a, 0, n < NAME_LEN ? n : NAME_LEN, (jbyte *) w->name);
    saveWpt(wptPath);
}

JNIEXPORT jfloat JNICALL Java_com_dalsanex_StellaJNI_ftemp(JNIEnv *env, jobject o, jint idx, jint store) {
    Wpt *w = slot(idx, store);
    return w ? w->temp : 0;
}

JNIEXPORT jint JNICALL Java_com_dalsanex_StellaJNI_GetWPTintField(JNIEnv *env, jobject o, jint n) {
    return n == 0 ? wptCount : 0;
}

JNIEXPORT jint JNICALL Java_com_dalsanex_StellaJNI_Get_1m_1nWptCount(JNIEnv *env, jobject o) {
    return wptCount;
}

/* (file, we, ns, name or null, color, shape, route, struct_time, checkPlace): the new slot or -1. */
JNIEXPORT jint JNICALL Java_com_dalsanex_StellaJNI_PegasusAddWpt(JNIEnv *env, jobject o, jstring file, jint we, jint ns,
        jcharArray name, jint color, jint shape, jint route, jobject time, jboolean checkPlace) {
    int i = -1;
    WITH_PATH(file, p, {
        useWpt(p);
        for (i = 0; i < WPT_MAX && wpts[i].used; i++);
        if (i == WPT_MAX) i = -1;
        else {
            Wpt *w = &wpts[i];
            memset(w, 0, sizeof *w);
            w->used = 1;
            w->number = i;
            w->we = we; w->ns = ns; w->color = color; w->shape = shape; w->route = route;
            setTime(env, w, time);
            if (name) setName(env, w, name);
            else snprintf((char *) w->name, NAME_LEN, "%06d", i);
            wptCount++;
            saveWpt(p);
        }
    });
    return i;
}

/* (file, number, we, ns, name, color, shape, struct_time) */
JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_PegasusUpdateWpt(JNIEnv *env, jobject o, jstring file, jint number,
        jint we, jint ns, jcharArray name, jint color, jint shape, jobject time) {
    WITH_PATH(file, p, {
        Wpt *w;
        useWpt(p);
        if ((w = slot(number, 0)) != NULL) {
            w->we = we; w->ns = ns; w->color = color; w->shape = shape;
            setName(env, w, name);
            setTime(env, w, time);
            saveWpt(p);
        }
    });
}

JNIEXPORT jboolean JNICALL Java_com_dalsanex_StellaJNI_PegasusDeleteWpt(JNIEnv *env, jobject o, jstring file, jint number) {
    jboolean ok = JNI_FALSE;
    WITH_PATH(file, p, {
        Wpt *w;
        useWpt(p);
        if ((w = slot(number, 0)) != NULL) {
            memset(w, 0, sizeof *w);
            wptCount--;
            ok = saveWpt(p) ? JNI_TRUE : JNI_FALSE;
        }
    });
    return ok;
}

/* The waypoints of path2 are added to those of path1, in free slots, and path1 is written. The
 * datum stays path1's. */
JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_PegasusCombineWpt(JNIEnv *env, jobject o, jstring path1, jstring path2) {
    Wpt *add = NULL;
    int i, j = 0, n = 0;
    WITH_PATH(path2, p, {
        loadWpt(p);
        add = malloc(sizeof(Wpt) * (wptCount ? wptCount : 1));
        for (i = 0; add && i < WPT_MAX; i++) if (wpts[i].used) add[n++] = wpts[i];
    });
    WITH_PATH(path1, p, {
        loadWpt(p);
        for (i = 0; i < WPT_MAX && j < n; i++) {
            if (wpts[i].used) continue;
            wpts[i] = add[j++];
            wpts[i].number = i;
            wptCount++;
        }
        saveWpt(p);
    });
    free(add);
}

JNIEXPORT jboolean JNICALL Java_com_dalsanex_StellaJNI_FindLoadData(JNIEnv *env, jobject o, jint type, jstring path) {
    int n = -1;
    long len;
    unsigned char *buf;
    if (type != 0 && type != 2) return JNI_FALSE;
    WITH_PATH(path, p, {
        buf = readFile(p, &len);
        n = header(buf, len, type == 0 ? "SWPT" : "STRK", type == 0 ? WREC : TREC, &infoDatum);
        free(buf);
    });
    if (n < 0) return JNI_FALSE;
    infoCount = n;
    return JNI_TRUE;
}

/* Sets the item's String datum ("WGS84" or "TOKYO") and int count from the last FindLoadData. */
JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_GetLoadDataInfo(JNIEnv *env, jobject o, jobject item) {
    jclass c = (*env)->GetObjectClass(env, item);
    (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, c, "datum", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, infoDatum == 1 ? "TOKYO" : "WGS84"));
    (*env)->SetIntField(env, item, (*env)->GetFieldID(env, c, "count", "I"), infoCount);
}

JNIEXPORT jint JNICALL Java_com_dalsanex_StellaJNI_WptFileEncNDec(JNIEnv *env, jobject o, jstring path, jint type) {
    int done = 0;
    long i, len;
    unsigned char *buf, m[4];
    WITH_PATH(path, p, {
        buf = readFile(p, &len);
        for (i = 0; buf && len >= 4 && i < 4; i++) m[i] = buf[i] ^ (type == 1 ? KEY[i] : 0);
        if (i == 4 && (type == 0 || type == 1) && !memcmp(m, "SWPT", 4)) {
            for (i = 0; i < len; i++) buf[i] ^= KEY[i % 4];
            done = writeFile(p, buf, len);
        }
        free(buf);
    });
    return done;
}

JNIEXPORT jbyte JNICALL Java_com_dalsanex_StellaJNI_FileCheckSum(JNIEnv *env, jobject o, jstring path) {
    unsigned int sum = 0;
    int c;
    FILE *f;
    WITH_PATH(path, p, {
        if ((f = fopen(p, "rb")) != NULL) {
            while ((c = fgetc(f)) != EOF) sum += c;
            fclose(f);
        }
    });
    return (jbyte) (sum & 0xFF);
}

JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_InitTrack(JNIEnv *env, jobject o, jstring path) {
    long len;
    int i, n = -1, datum;
    unsigned char *buf = NULL, *q;
    WITH_PATH(path, p, {
        buf = readFile(p, &len);
        n = header(buf, len, "STRK", TREC, &datum);
    });
    free(trk);
    trk = NULL;
    trkCount = 0;
    if (n > TRK_MAX) n = TRK_MAX;
    if (n > 0 && (trk = malloc(sizeof(int) * 4 * n)) != NULL) {
        for (i = 0; i < n; i++) {
            q = buf + HDR + i * TREC;
            trk[i * 4] = rd32(q);
            trk[i * 4 + 1] = rd32(q + 4);
            trk[i * 4 + 2] = q[8];
            trk[i * 4 + 3] = q[9];
        }
        trkCount = n;
    }
    free(buf);
}

/* field 0 we, 1 ns, 2 colour, 3 segment flag; -1 past the last point. */
JNIEXPORT jint JNICALL Java_com_dalsanex_StellaJNI_GetTrackData_1I(JNIEnv *env, jobject o, jint field, jint idx) {
    if (idx < 0 || idx >= trkCount || field < 0 || field > 3) return -1;
    return trk[idx * 4 + field];
}

static jlong roundTo(double v) {
    return (jlong) (v < 0 ? v - 0.5 : v + 0.5);
}

/* (longitude, latitude) on the Tokyo datum, 1/600000 degree; results into cdWe and cdNs. */
JNIEXPORT void JNICALL Java_com_dalsanex_StellaJNI_ConvertDatum(JNIEnv *env, jobject o, jlong we, jlong ns) {
    double lon = we / 600000.0, lat = ns / 600000.0;
    double lat2 = lat - 0.00010695 * lat + 0.000017464 * lon + 0.0046017;
    double lon2 = lon - 0.000046038 * lat - 0.000083043 * lon + 0.010040;
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "cdWe", "J"), roundTo(lon2 * 600000.0));
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "cdNs", "J"), roundTo(lat2 * 600000.0));
}
