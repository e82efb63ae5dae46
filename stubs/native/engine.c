/* Stand-in for the SDK's biometric engine, device manager and licensing natives (NBiometrics,
 * NBiometricClient, NDevices, NLicensing). A plain engine: a record holds a 16x16 grayscale thumbnail of
 * the image, two records score by how alike their thumbnails are, a gallery of enrolled subjects answers
 * identify/verify. No licence is modelled here; the licensing calls always refuse. */
#include "nrt.h"
#include "gen_enums.h"
#include <math.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>

/* enum values come from the Java enums (gen_enums.h); these fallbacks only keep the build going */
#ifndef E_NBiometricStatus_OK
#define E_NBiometricStatus_NONE 0
#define E_NBiometricStatus_OK 1
#define E_NBiometricStatus_CANCELED 2
#define E_NBiometricStatus_TIMEOUT 3
#define E_NBiometricStatus_CAPTURE_ERROR 6
#define E_NBiometricStatus_MATCH_NOT_FOUND 8
#define E_NBiometricStatus_ID_NOT_FOUND 9
#define E_NBiometricStatus_OBJECT_NOT_FOUND 10
#define E_NBiometricStatus_BAD_OBJECT 34
#define E_NBiometricStatus_OBJECT_MISSING 35
#endif
#ifndef E_NBiometricOperation_DETECT
#define E_NBiometricOperation_CAPTURE 0x1
#define E_NBiometricOperation_DETECT 0x2
#define E_NBiometricOperation_CREATE_TEMPLATE 0x20
#define E_NBiometricOperation_ENROLL 0x40
#define E_NBiometricOperation_ENROLL_WITH_DUPLICATE_CHECK 0x80
#define E_NBiometricOperation_VERIFY_OFFLINE 0x200
#define E_NBiometricOperation_VERIFY 0x400
#define E_NBiometricOperation_IDENTIFY 0x800
#define E_NBiometricOperation_DELETE 0x2000
#define E_NBiometricOperation_CLEAR 0x8000
#endif
#ifndef E_NDeviceType_FSCANNER
#define E_NDeviceType_FSCANNER 0x04
#define E_NDeviceType_FINGER_SCANNER 0x08
#define E_NDeviceType_IRIS_SCANNER 0x20
#endif
#ifndef E_NEPosition_BOTH
#define E_NEPosition_UNKNOWN 0
#define E_NEPosition_RIGHT 1
#define E_NEPosition_LEFT 2
#define E_NEPosition_BOTH 3
#endif
#ifndef E_NBiometricType_FACE
#define E_NBiometricType_FACE 0x02
#define E_NBiometricType_FINGER 0x08
#define E_NBiometricType_IRIS 0x10
#endif
#ifndef E_NLivenessAction_NONE
#define E_NLivenessAction_NONE 0
#endif
#ifndef E_NLivenessAction_BLINK
#define E_NLivenessAction_BLINK 0x02
#endif
#ifndef E_NTemplateSize_MEDIUM
#define E_NTemplateSize_MEDIUM 128
#define E_NTemplateSize_LARGE 256
#endif
#ifndef E_NMatchingSpeed_LOW
#define E_NMatchingSpeed_LOW 0
#endif
#ifndef E_NLivenessMode_NONE
#define E_NLivenessMode_NONE 0
#define E_NLivenessMode_ACTIVE 2
#endif

typedef struct Img Img;
uint8_t *media_gray(void *h, int *pw, int *ph);
NObj *media_image_from_file(const char *path);
NObj *nrt_default_property(NObj *o, const char *name);

/* ---------------------------------------------------------------- records and templates */
#define TW 16
#define FN (TW * TW)
typedef struct { char mod; uint8_t quality; uint8_t feat[FN]; } Rec;
#define REC_BYTES (8 + FN)

static const char *rec_type(char mod) { return mod == 'F' ? "NFRecord" : mod == 'E' ? "NERecord" : "NLRecord"; }
static const char *part_type(char mod) { return mod == 'F' ? "NFTemplate" : mod == 'E' ? "NETemplate" : "NLTemplate"; }
static const char *part_slot(char mod) { return mod == 'F' ? "Fingers" : mod == 'E' ? "Irises" : "Faces"; }
static char mod_of_type(void *h) {
	if (nrt_is_a(h, "NFRecord") || nrt_is_a(h, "NFTemplate") || nrt_is_a(h, "NFinger") || nrt_is_a(h, "NFrictionRidge")) return 'F';
	if (nrt_is_a(h, "NERecord") || nrt_is_a(h, "NETemplate") || nrt_is_a(h, "NIris")) return 'E';
	if (nrt_is_a(h, "NLRecord") || nrt_is_a(h, "NLTemplate") || nrt_is_a(h, "NFace")) return 'L';
	return 0;
}
static void rec_dtor(NObj *o) { (void)o; }
static Rec *rec_of(void *h) { return nrt_is(h) && ((NObj *)h)->dtor == rec_dtor ? ((NObj *)h)->ext : NULL; }

static NObj *rec_new(char mod, const uint8_t *feat, int quality) {
	NObj *o = nrt_new(nt_type_index(rec_type(mod)), sizeof(Rec));
	Rec *r = o->ext;
	o->dtor = rec_dtor;
	r->mod = mod; r->quality = quality;
	memcpy(r->feat, feat, FN);
	nrt_slot_set(o, "Quality", 'i', quality);
	return o;
}

/* thumbnail of a grayscale image, normalised to mean 128 / deviation 40; returns the raw deviation */
static double features(const uint8_t *g, int w, int h, uint8_t *feat) {
	double t[FN], mean = 0, var = 0;
	for (int cy = 0; cy < TW; cy++) for (int cx = 0; cx < TW; cx++) {
		int x0 = cx * w / TW, x1 = (cx + 1) * w / TW, y0 = cy * h / TW, y1 = (cy + 1) * h / TW;
		if (x1 <= x0) x1 = x0 + 1;
		if (y1 <= y0) y1 = y0 + 1;
		double s = 0; int n = 0;
		for (int y = y0; y < y1 && y < h; y++) for (int x = x0; x < x1 && x < w; x++) { s += g[(size_t)y * w + x]; n++; }
		t[cy * TW + cx] = n ? s / n : 0;
		mean += t[cy * TW + cx];
	}
	mean /= FN;
	for (int i = 0; i < FN; i++) var += (t[i] - mean) * (t[i] - mean);
	double sd = sqrt(var / FN);
	for (int i = 0; i < FN; i++) {
		double v = sd > 0 ? 128 + (t[i] - mean) * 40 / sd : 128;
		feat[i] = v < 0 ? 0 : v > 255 ? 255 : (uint8_t)lround(v);
	}
	return sd;
}

/* the face's box {x, y, width, height}: the thumbnail cells that differ from the background (the median of the
 * border cells) by the thumbnail's deviation or more; the whole frame when none does */
static void object_box(const uint8_t *feat, int w, int h, int32_t *rect) {
	int hist[256] = {0}, bg = 0, n = 0, x0 = TW, y0 = TW, x1 = -1, y1 = -1;
	for (int i = 0; i < FN; i++) if (i % TW == 0 || i % TW == TW - 1 || i / TW == 0 || i / TW == TW - 1) hist[feat[i]]++;
	while ((n += hist[bg]) <= 2 * (TW - 1)) bg++;
	for (int i = 0; i < FN; i++) {
		if (abs(feat[i] - bg) < 40) continue;
		if (i % TW < x0) x0 = i % TW;
		if (i % TW > x1) x1 = i % TW;
		if (i / TW < y0) y0 = i / TW;
		if (i / TW > y1) y1 = i / TW;
	}
	if (x1 < 0) { x0 = y0 = 0; x1 = y1 = TW - 1; }
	rect[0] = x0 * w / TW; rect[1] = y0 * h / TW;
	rect[2] = (x1 + 1) * w / TW - rect[0]; rect[3] = (y1 + 1) * h / TW - rect[1];
}

/* score of two records: 1000 * r^8 for the correlation r of their thumbnails (0 if r <= 0) */
static int rec_score(Rec *a, Rec *b) {
	if (a->mod != b->mod) return 0;
	double ma = 0, mb = 0, sab = 0, saa = 0, sbb = 0;
	for (int i = 0; i < FN; i++) { ma += a->feat[i]; mb += b->feat[i]; }
	ma /= FN; mb /= FN;
	for (int i = 0; i < FN; i++) {
		double x = a->feat[i] - ma, y = b->feat[i] - mb;
		sab += x * y; saa += x * x; sbb += y * y;
	}
	if (saa <= 0 || sbb <= 0) return 0;
	double r = sab / sqrt(saa * sbb);
	return r <= 0 ? 0 : (int)lround(1000 * pow(r, 8));
}

/* serialisation: record "NSR1" mod quality 0 0 feat[256]; part "NSP1" mod count16 records; template "NST1" count parts */
static size_t rec_write(Rec *r, uint8_t *p) {
	memcpy(p, "NSR1", 4); p[4] = r->mod; p[5] = r->quality; p[6] = TW; p[7] = 0;
	memcpy(p + 8, r->feat, FN);
	return REC_BYTES;
}
static size_t part_write(void *part, uint8_t *p) {
	int n = nrt_list_n(part, "Record");
	size_t o = 7;
	if (p) { memcpy(p, "NSP1", 4); p[4] = mod_of_type(part); p[5] = n & 0xff; p[6] = n >> 8; }
	for (int i = 0; i < n; i++) {
		Rec *r = rec_of((void *)(intptr_t)nrt_list_at(part, "Record", i));
		if (r) { if (p) rec_write(r, p + o); o += REC_BYTES; }
	}
	return o;
}
static size_t tmpl_write(void *t, uint8_t *p) {
	static const char mods[] = {'F', 'L', 'E'};
	size_t o = 5; int n = 0;
	for (int k = 0; k < 3; k++) {
		NObj *part = nrt_geto(t, part_slot(mods[k]));
		if (part) { n++; o += part_write(part, p ? p + o : NULL); }
	}
	if (p) { memcpy(p, "NST1", 4); p[4] = n; }
	return o;
}

static NObj *rec_read(const uint8_t *p, size_t n, size_t *used) {
	if (n < REC_BYTES || memcmp(p, "NSR1", 4)) return NULL;
	*used = REC_BYTES;
	return rec_new(p[4], p + 8, p[5]);
}
static NObj *part_read(const uint8_t *p, size_t n, size_t *used) {
	if (n < 7 || memcmp(p, "NSP1", 4)) return NULL;
	char mod = p[4]; int cnt = p[5] | p[6] << 8;
	NObj *part = nrt_new(nt_type_index(part_type(mod)), 0);
	size_t o = 7, u;
	for (int i = 0; i < cnt; i++) {
		NObj *r = rec_read(p + o, n - o, &u);
		if (!r) { nrt_unref(part); return NULL; }
		nrt_list_insert(part, "Record", -1, 'o', (int64_t)(intptr_t)r, NULL);
		nrt_unref(r);
		o += u;
	}
	*used = o;
	return part;
}
static NObj *tmpl_read(const uint8_t *p, size_t n, size_t *used) {
	NObj *t = nrt_new(nt_type_index("NTemplate"), 0);
	size_t u;
	if (n >= 5 && !memcmp(p, "NST1", 4)) {
		size_t o = 5;
		for (int k = 0; k < p[4]; k++) {
			NObj *part = part_read(p + o, n - o, &u);
			if (!part) { nrt_unref(t); return NULL; }
			nrt_seto(t, part_slot(p[o + 4]), part);
			nrt_unref(part);
			o += u;
		}
		*used = o;
		return t;
	}
	NObj *part = part_read(p, n, &u);
	if (!part) {
		NObj *r = rec_read(p, n, &u);
		if (!r) { nrt_unref(t); return NULL; }
		part = nrt_new(nt_type_index(part_type(((Rec *)r->ext)->mod)), 0);
		nrt_list_insert(part, "Record", -1, 'o', (int64_t)(intptr_t)r, NULL);
		nrt_unref(r);
	}
	nrt_seto(t, part_slot(mod_of_type(part)), part);
	nrt_unref(part);
	*used = u;
	return t;
}

/* X from bytes: a template, a template part or a record; each accepts any of the three encodings */
static int from_memory(const char *type, const void *p, size_t n, size_t *used, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	*out = NULL;
	if (!p) return nrt_error(N_E_NULL_REFERENCE, "buffer is NULL");
	size_t u = 0;
	NObj *t = tmpl_read(p, n, &u);
	if (!t) return nrt_error(N_E_ARGUMENT, "%s: the data is not a template or record", type);
	if (used) *used = u;
	if (!strcmp(type, "NTemplate")) { *out = t; return 0; }
	char mod = type[1] == 'F' ? 'F' : type[1] == 'E' ? 'E' : 'L';
	NObj *part = nrt_geto(t, part_slot(mod));
	if (!part) { nrt_unref(t); return nrt_error(N_E_ARGUMENT, "%s: the data holds no record of this kind", type); }
	if (strstr(type, "Template")) *out = nrt_ref(part);
	else if (nrt_list_n(part, "Record")) *out = nrt_ref((void *)(intptr_t)nrt_list_at(part, "Record", 0));
	nrt_unref(t);
	return *out ? 0 : nrt_error(N_E_ARGUMENT, "%s: no record", type);
}
#define FROMMEM(fn, X) NAPI int fn(void *p, size_t n, int32_t flags, size_t *used, void **out) { (void)flags; return from_memory(X, p, n, used, out); }
#define FROMMEMN(fn, X) NAPI int fn(void *buf, int32_t flags, size_t *used, void **out) { (void)flags; size_t n; void *p = nrt_buffer_ptr(buf, &n); return from_memory(X, p, n, used, out); }
FROMMEM(NTemplateCreateFromMemory, "NTemplate")
FROMMEMN(NTemplateCreateFromMemoryN, "NTemplate")
FROMMEM(NFTemplateCreateFromMemory, "NFTemplate")
FROMMEMN(NFTemplateCreateFromMemoryN, "NFTemplate")
FROMMEM(NLTemplateCreateFromMemory, "NLTemplate")
FROMMEMN(NLTemplateCreateFromMemoryN, "NLTemplate")
FROMMEM(NETemplateCreateFromMemory, "NETemplate")
FROMMEMN(NETemplateCreateFromMemoryN, "NETemplate")
FROMMEM(NFRecordCreateFromMemory, "NFRecord")
FROMMEMN(NFRecordCreateFromMemoryN, "NFRecord")
FROMMEM(NLRecordCreateFromMemory, "NLRecord")
FROMMEMN(NLRecordCreateFromMemoryN, "NLRecord")
FROMMEM(NERecordCreateFromMemory, "NERecord")
FROMMEMN(NERecordCreateFromMemoryN, "NERecord")

NAPI int NObjectSaveToMemoryN(void *h, int32_t flags, void **out) {
	(void)flags;
	if (!out) return N_E_NULL_REFERENCE;
	*out = NULL;
	size_t n; uint8_t *b;
	if (rec_of(h)) { b = malloc(REC_BYTES); n = rec_write(rec_of(h), b); }
	else if (nrt_is_a(h, "NTemplate")) { n = tmpl_write(h, NULL); b = malloc(n); tmpl_write(h, b); }
	else if (mod_of_type(h) && nrt_list(h, "Record", 0)) { n = part_write(h, NULL); b = malloc(n); part_write(h, b); }
	else return nrt_not_supported(__func__);
	*out = nrt_buffer_new(b, n);
	free(b);
	return 0;
}
NAPI int NObjectGetSize(void *h, int32_t flags, size_t *out) {
	void *buf = NULL;
	int r = NObjectSaveToMemoryN(h, flags, &buf);
	if (r < 0) return r;
	nrt_buffer_ptr(buf, out);
	nrt_unref(buf);
	return 0;
}

/* ---------------------------------------------------------------- properties of the engine */
struct Def { const char *key; char kind; double v; };
static const struct Def defs[] = {
	{"Faces.ConfidenceThreshold", 'b', 50}, {"Faces.QualityThreshold", 'b', 50}, {"Faces.LivenessThreshold", 'b', 50},
	{"Faces.TokenQualityThreshold", 'b', 30}, {"Faces.MaximalRoll", 'f', 15}, {"Faces.MaximalYaw", 'f', 15},
	{"Faces.MinimalInterOcularDistance", 'i', 40}, {"Faces.LivenessBlinkTimeout", 'i', 5000},
	{"Faces.ThumbnailImageWidth", 'i', 90}, {"Faces.TokenImageWidth", 'i', 250},
	{"Faces.TemplateSize", 'e', E_NTemplateSize_MEDIUM}, {"Faces.MatchingSpeed", 'e', E_NMatchingSpeed_LOW},
	{"Faces.LivenessMode", 'e', E_NLivenessMode_NONE}, {"Faces.RollAngleBase", 'f', 0},
	{"Fingers.QualityThreshold", 'b', 39}, {"Fingers.MaximalRotation", 'f', 180}, {"Fingers.MinimalMinutiaCount", 'i', 8},
	{"Fingers.TemplateSize", 'e', E_NTemplateSize_LARGE}, {"Fingers.MatchingSpeed", 'e', E_NMatchingSpeed_LOW},
	{"Palms.QualityThreshold", 'b', 39}, {"Palms.MaximalRotation", 'f', 180},
	{"Palms.TemplateSize", 'e', E_NTemplateSize_LARGE}, {"Palms.MatchingSpeed", 'e', E_NMatchingSpeed_LOW},
	{"Irises.QualityThreshold", 'b', 30}, {"Irises.MaximalRotation", 'f', 11},
	{"Irises.TemplateSize", 'e', E_NTemplateSize_LARGE}, {"Irises.MatchingSpeed", 'e', E_NMatchingSpeed_LOW},
	{"Matching.Threshold", 'i', 48}, {"Matching.MaximalResultCount", 'i', 100},
	{"MaximalThreadCount", 'i', 0}, {"CurrentBiometricCompletedTimeout", 'i', 0}, {"Timeout", 'l', -1},
	{"Voices.MaximalLoadedFileSize", 'l', 0}, {"BiometricTemplateFormat", 'e', 0}, {"SelectedGalleryId", 's', 0},
	{0, 0, 0}};
NObj *nrt_default_property(NObj *o, const char *name) {
	if (!nrt_is_a(o, "NBiometricEngine")) return NULL;
	for (const struct Def *d = defs; d->key; d++) {
		if (strcmp(d->key, name)) continue;
		switch (d->kind) {
		case 'b': return nrt_value_int("NUInt8", (int64_t)d->v);
		case 'f': return nrt_value_double("NSingle", d->v);
		case 'l': return nrt_value_int("NInt64", (int64_t)d->v);
		case 's': return nrt_value_string("");
		default: return nrt_value_int("NInt32", (int64_t)d->v);
		}
	}
	/* the remaining documented switches (Faces.DetectProperties, Matching.WithDetails, ...) are off */
	if (strchr(name, '.')) return nrt_value_int("NBoolean", 0);
	return NULL;
}
static int64_t prop_int(void *eng, const char *name, int def) {
	void *v = NULL; int64_t i; double d;
	void *hn = nrt_str(name);
	extern int NObjectGetPropertyN(void *, void *, void **);
	int r = NObjectGetPropertyN(eng, hn, &v);
	free(hn);
	if (r < 0 || !v) { nrt_clear_error(); return def; }
	r = nrt_value_num(v, &i, &d);
	nrt_unref(v);
	return r ? def : i;
}

/* ---------------------------------------------------------------- devices */
static NObj *g_device_manager_plugins;
typedef struct { char path[1024]; int64_t presented; } Dev; /* presented: the file's time at the last capture */

static NObj *device_new(char kind, const char *path) {
	NObj *d = nrt_new(nt_type_index(kind == 'F' ? "NFingerScanner" : "NIrisScanner"), sizeof(Dev));
	snprintf(((Dev *)d->ext)->path, sizeof ((Dev *)d->ext)->path, "%s", path);
	nrt_slot_set(d, "DeviceType", 'i', kind == 'F' ? (E_NDeviceType_FINGER_SCANNER | E_NDeviceType_FSCANNER) : E_NDeviceType_IRIS_SCANNER);
	NStr *name = nrt_str(kind == 'F' ? "Stand-in finger scanner" : "Stand-in iris scanner");
	nrt_slot_set(d, "DisplayName", 's', (int64_t)(intptr_t)name);
	nrt_slot_set(d, "Id", 's', (int64_t)(intptr_t)name);
	free(name);
	nrt_slot_set(d, "Available", 'i', 1);
	nrt_slot_set(d, "BiometricType", 'i', kind == 'F' ? E_NBiometricType_FINGER : E_NBiometricType_IRIS);
	nrt_slot_set(d, "ScannerKind", 'i', kind);
	return d;
}

/* the stand-in scanners are listed while their setting names an image file */
void plugins_sync_devices(void *dm); /* plugins.c: the devices of the plugged modules */
static void dm_refresh(void *dm) {
	if (!nrt_is_a(dm, "NDeviceManager")) return;
	plugins_sync_devices(dm);
	static const struct { char kind; const char *prop, *env; int type; } S[] = {
		{'F', "ncheck.finger.image", "NCHECK_FINGER_IMAGE", E_NDeviceType_FINGER_SCANNER | E_NDeviceType_FSCANNER},
		{'E', "ncheck.iris.image", "NCHECK_IRIS_IMAGE", E_NDeviceType_IRIS_SCANNER}};
	int types = (int)nrt_geti(dm, "DeviceTypes", 0);
	for (int k = 0; k < 2; k++) {
		char path[1024];
		int want = nrt_setting(S[k].prop, S[k].env, path, sizeof path) && (!types || (types & S[k].type));
		int at = -1, n = nrt_list_n(dm, "Device");
		for (int i = 0; i < n; i++) if (nrt_geti((void *)(intptr_t)nrt_list_at(dm, "Device", i), "ScannerKind", 0) == S[k].kind) at = i;
		if (at >= 0 && (!want || strcmp(((Dev *)((NObj *)(intptr_t)nrt_list_at(dm, "Device", at))->ext)->path, path))) {
			nrt_list_remove(dm, "Device", at, 1);
			at = -1;
		}
		if (want && at < 0) {
			NObj *d = device_new(S[k].kind, path);
			nrt_list_insert(dm, "Device", -1, 'o', (int64_t)(intptr_t)d, NULL);
			nrt_unref(d);
		}
	}
}
NAPI int NDeviceManagerGetDeviceCount(void *dm, int32_t *n) { dm_refresh(dm); return nrt_list_count(dm, "Device", n); }
NAPI int NDeviceManagerGetDevice(void *dm, int32_t i, void **out) { dm_refresh(dm); return nrt_list_get(dm, "Device", i, 'o', out, 8); }
NAPI int NDeviceManagerGetDevices(void *dm, void **arr, int32_t *n) { dm_refresh(dm); return nrt_list_getall(dm, "Device", arr, n); }
NAPI int NDeviceManagerSetDeviceTypes(void *dm, int32_t types) { int r = nrt_slot_set(dm, "DeviceTypes", 'i', types); dm_refresh(dm); return r; }
NAPI int NDeviceManagerInitialize(void *dm) { dm_refresh(dm); return 0; }
NAPI int NDeviceManagerGetPluginManager(void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	if (!g_device_manager_plugins) { g_device_manager_plugins = nrt_new(nt_type_index("NPluginManager"), 0); g_device_manager_plugins->refs = -1; }
	*out = g_device_manager_plugins;
	return 0;
}
/* a cancel ends the capture that a device, or a client on it, waits for: one begun, or asked for
 * asynchronously, before the cancel (a cancel marks its object with the next number of g_cancels) */
static int64_t g_cancels;
static int64_t cancels(void *h) { int64_t n = 0; nrt_slot_get(h, "#cancels", 'i', &n, sizeof n); return n; }
static int cancel(void *h) { return nrt_slot_set(h, "#cancels", 'i', __atomic_add_fetch(&g_cancels, 1, __ATOMIC_SEQ_CST)); }
/* the asynchronous work that this thread runs (see the asynchronous forms below) */
struct Work { char kind; NObj *op, *eng, *a, *b; NStr *id; int64_t since; };
static __thread struct Work *t_work;
int NAsyncOperationIsCanceled(void *h, int32_t *p); /* nrt.c */
NAPI int NBiometricDeviceCancel(void *h) { return cancel(h); }
NAPI int NIrisScannerGetSupportedPositions(void *h, void **arr, int32_t *n) {
	(void)h;
	if (!arr || !n) return N_E_NULL_REFERENCE;
	int32_t *a = malloc(3 * sizeof(int32_t));
	a[0] = E_NEPosition_RIGHT; a[1] = E_NEPosition_LEFT; a[2] = E_NEPosition_BOTH;
	*arr = a; *n = 3;
	return 0;
}
NAPI int NBiometricClientGetDeviceManager(void *client, void **out) {
	if (!nrt_is(client) || !out) return N_E_NULL_REFERENCE;
	NObj *dm = nrt_geto(client, "DeviceManager");
	if (!dm) {
		dm = nrt_new(nt_type_index("NDeviceManager"), 0);
		nrt_seto(client, "DeviceManager", dm);
		nrt_unref(dm);
	}
	dm_refresh(dm);
	*out = nrt_ref(dm);
	return 0;
}

/* ---------------------------------------------------------------- engine operations */
static void set_status(void *h, int st) { nrt_slot_set(h, "Status", 'i', st); }
static const char *item_lists[] = {"Face", "Finger", "Iris", "Palm"};

/* a capture: the image of the client's scanner for this modality (or the first listed one), once for each
 * presentation (the file written anew since the device's last capture); till then it waits as a scanner with
 * nothing on it does, until the engine's Timeout (in 100 ns; negative: none) or a cancel (of the device, the
 * client or the asynchronous operation) */
static NObj *capture(void *eng, char mod, int *st) {
	NObj *dev = nrt_geto(eng, mod == 'F' ? "FingerScanner" : mod == 'E' ? "IrisScanner" : "");
	if (!dev && nrt_geti(eng, "UseDeviceManager", 0)) {
		NObj *dm = NULL;
		if (NBiometricClientGetDeviceManager(eng, (void **)&dm) == 0) {
			nrt_unref(dm);
			for (int i = 0; i < nrt_list_n(dm, "Device"); i++) {
				NObj *d = (void *)(intptr_t)nrt_list_at(dm, "Device", i);
				if (nrt_geti(d, "ScannerKind", 0) == mod) { dev = d; break; }
			}
		}
	}
	if (!dev || !dev->ext || !nrt_is_a(dev, "NDevice")) return NULL;
	Dev *d = dev->ext;
	int64_t timeout = prop_int(eng, "Timeout", -1), since = t_work ? t_work->since : __atomic_load_n(&g_cancels, __ATOMIC_SEQ_CST);
	for (int64_t waited = 0;; waited += 20) {
		int32_t dropped = 0;
		struct stat sb;
		int64_t written = stat(d->path, &sb) ? 0 : (int64_t)sb.st_mtim.tv_sec * 1000000000 + sb.st_mtim.tv_nsec;
		if (written > d->presented) { d->presented = written; return media_image_from_file(d->path); }
		if (t_work) NAsyncOperationIsCanceled(t_work->op, &dropped);
		if (cancels(dev) > since || cancels(eng) > since || dropped) { *st = E_NBiometricStatus_CANCELED; return NULL; }
		if (timeout >= 0 && waited * 10000 >= timeout) { *st = E_NBiometricStatus_TIMEOUT; return NULL; }
		usleep(20000);
	}
}

/* detection on one biometric: status, attributes (faces), the record */
static int extract(void *eng, void *bio, NObj **prec) {
	char mod = mod_of_type(bio);
	NObj *img = nrt_geto(bio, "Image");
	if (prec) *prec = NULL;
	if (!img) {
		int st = mod == 'L' ? E_NBiometricStatus_OBJECT_MISSING : E_NBiometricStatus_CAPTURE_ERROR;
		NObj *cap = mod == 'L' ? NULL : capture(eng, mod, &st);
		if (!cap) { set_status(bio, st); return st; }
		nrt_seto(bio, "Image", cap);
		nrt_unref(cap);
		img = cap;
	}
	int w, h;
	uint8_t *g = media_gray(img, &w, &h), feat[FN];
	if (!g) { set_status(bio, E_NBiometricStatus_BAD_OBJECT); return E_NBiometricStatus_BAD_OBJECT; }
	double sd = features(g, w, h, feat);
	free(g);
	if (sd < 2) { set_status(bio, E_NBiometricStatus_OBJECT_NOT_FOUND); return E_NBiometricStatus_OBJECT_NOT_FOUND; }
	int quality = sd * 2 > 100 ? 100 : (int)(sd * 2);
	/* a template is made of a sample of at least the modality's quality threshold */
	int st = prec && quality < prop_int(eng, mod == 'F' ? "Fingers.QualityThreshold" : mod == 'E' ? "Irises.QualityThreshold" : "Faces.QualityThreshold", 0)
		? E_NBiometricStatus_BAD_OBJECT : E_NBiometricStatus_OK;
	if (mod == 'L') {
		/* one face object: the part of the frame that differs from its background; liveness from the change since the last frame */
		NObj *a = nrt_new(nt_type_index("NLAttributes"), 0);
		int32_t rect[4];
		object_box(feat, w, h, rect);
		nrt_slot_setb(a, "BoundingRect", rect, sizeof rect);
		nrt_slot_set(a, "Quality", 'i', quality);
		nrt_slot_set(a, "DetectionConfidence", 'i', quality);
		NObj *prev = nrt_geto(bio, "#lastFeatures");
		int live = 0;
		if (prev) { size_t n; uint8_t *pf = nrt_buffer_ptr(prev, &n); int d = 0; for (int i = 0; i < FN; i++) d += abs(pf[i] - feat[i]); live = d / FN * 10; }
		NObj *fb = nrt_buffer_new(feat, FN);
		nrt_seto(bio, "#lastFeatures", fb);
		nrt_unref(fb);
		nrt_slot_set(a, "LivenessScore", 'i', live > 100 ? 100 : live);
		/* active liveness on a stream of frames: a blink is asked for until a frame has changed enough */
		int ask = st == E_NBiometricStatus_OK && prec && nrt_geti(bio, "HasMoreSamples", 0)
			&& prop_int(eng, "Faces.LivenessMode", E_NLivenessMode_NONE) == E_NLivenessMode_ACTIVE && live < prop_int(eng, "Faces.LivenessThreshold", 50);
		if (ask) st = E_NBiometricStatus_NONE;
		nrt_slot_set(a, "LivenessAction", 'i', ask ? E_NLivenessAction_BLINK : E_NLivenessAction_NONE);
		nrt_slot_set(a, "Status", 'i', E_NBiometricStatus_OK);
		a->owner = bio;
		nrt_list_clear(bio, "Object");
		nrt_list_insert(bio, "Object", -1, 'o', (int64_t)(intptr_t)a, NULL);
		nrt_unref(a);
	}
	if (prec && st == E_NBiometricStatus_OK) *prec = rec_new(mod, feat, quality);
	set_status(bio, st);
	return st;
}

static int detect_subject(void *eng, void *s) {
	int st = E_NBiometricStatus_OBJECT_MISSING, any = 0;
	for (int k = 0; k < 4; k++) for (int i = 0; i < nrt_list_n(s, item_lists[k]); i++) {
		int r = extract(eng, (void *)(intptr_t)nrt_list_at(s, item_lists[k], i), NULL);
		if (!any || r != E_NBiometricStatus_OK) st = r;
		any = 1;
	}
	set_status(s, st);
	return st;
}

static int create_template(void *eng, void *s) {
	NObj *t = nrt_new(nt_type_index("NTemplate"), 0);
	int st = E_NBiometricStatus_OBJECT_MISSING, any = 0;
	for (int k = 0; k < 3; k++) for (int i = 0; i < nrt_list_n(s, item_lists[k]); i++) {
		void *bio = (void *)(intptr_t)nrt_list_at(s, item_lists[k], i);
		NObj *rec;
		int r = extract(eng, bio, &rec);
		if (!any || r != E_NBiometricStatus_OK) st = r;
		any = 1;
		if (!rec) continue;
		char mod = ((Rec *)rec->ext)->mod;
		NObj *part = nrt_geto(t, part_slot(mod));
		if (!part) { part = nrt_new(nt_type_index(part_type(mod)), 0); nrt_seto(t, part_slot(mod), part); nrt_unref(part); }
		nrt_list_insert(part, "Record", -1, 'o', (int64_t)(intptr_t)rec, NULL);
		nrt_unref(rec);
	}
	if (st == E_NBiometricStatus_OK) nrt_seto(s, "Template", t);
	nrt_unref(t);
	set_status(s, st);
	return st;
}

/* the subject's template, made from its images when it has none */
static NObj *template_of(void *eng, void *s) {
	NObj *t = nrt_geto(s, "Template");
	if (!t && create_template(eng, s) == E_NBiometricStatus_OK) t = nrt_geto(s, "Template");
	return t;
}

static int match_templates(NObj *a, NObj *b) {
	static const char mods[] = {'F', 'L', 'E'};
	int best = 0;
	for (int k = 0; k < 3; k++) {
		NObj *pa = nrt_geto(a, part_slot(mods[k])), *pb = nrt_geto(b, part_slot(mods[k]));
		if (!pa || !pb) continue;
		for (int i = 0; i < nrt_list_n(pa, "Record"); i++) for (int j = 0; j < nrt_list_n(pb, "Record"); j++) {
			Rec *ra = rec_of((void *)(intptr_t)nrt_list_at(pa, "Record", i)), *rb = rec_of((void *)(intptr_t)nrt_list_at(pb, "Record", j));
			if (ra && rb) { int sc = rec_score(ra, rb); if (sc > best) best = sc; }
		}
	}
	return best;
}

static void add_result(void *s, const char *id, int score) {
	NObj *m = nrt_new(nt_type_index("NMatchingResult"), 0);
	NStr *hid = nrt_str(id ? id : "");
	nrt_slot_set(m, "Id", 's', (int64_t)(intptr_t)hid);
	free(hid);
	nrt_slot_set(m, "Score", 'i', score);
	int at = nrt_list_n(s, "MatchingResult");
	while (at > 0 && nrt_geti((void *)(intptr_t)nrt_list_at(s, "MatchingResult", at - 1), "Score", 0) < score) at--;
	nrt_list_insert(s, "MatchingResult", at, 'o', (int64_t)(intptr_t)m, NULL);
	nrt_unref(m);
}

static int gallery_find(void *eng, const char *id) {
	for (int i = 0; id && i < nrt_list_n(eng, "#gallery"); i++) {
		const char *g = nrt_gets((void *)(intptr_t)nrt_list_at(eng, "#gallery", i), "Id");
		if (g && !strcmp(g, id)) return i;
	}
	return -1;
}

static int enroll(void *eng, void *s) {
	NObj *t = template_of(eng, s);
	if (!t) return (int)nrt_geti(s, "Status", E_NBiometricStatus_OBJECT_MISSING);
	/* the gallery keeps its own subject: id and template */
	NObj *g = nrt_new(nt_type_index("NSubject"), 0);
	const char *id = nrt_gets(s, "Id");
	NStr *hid = nrt_str(id ? id : "");
	nrt_slot_set(g, "Id", 's', (int64_t)(intptr_t)hid);
	free(hid);
	nrt_seto(g, "Template", t);
	nrt_list_insert(eng, "#gallery", -1, 'o', (int64_t)(intptr_t)g, NULL);
	nrt_unref(g);
	set_status(s, E_NBiometricStatus_OK);
	return E_NBiometricStatus_OK;
}

static int identify(void *eng, void *s) {
	NObj *t = template_of(eng, s);
	if (!t) return (int)nrt_geti(s, "Status", E_NBiometricStatus_OBJECT_MISSING);
	int th = prop_int(eng, "Matching.Threshold", 48), found = 0;
	nrt_list_clear(s, "MatchingResult");
	for (int i = 0; i < nrt_list_n(eng, "#gallery"); i++) {
		NObj *g = (void *)(intptr_t)nrt_list_at(eng, "#gallery", i);
		int sc = match_templates(t, nrt_geto(g, "Template"));
		if (sc >= th) { add_result(s, nrt_gets(g, "Id"), sc); found = 1; }
	}
	int st = found ? E_NBiometricStatus_OK : E_NBiometricStatus_MATCH_NOT_FOUND;
	set_status(s, st);
	return st;
}

static int verify_pair(void *eng, void *s, NObj *other, const char *id) {
	NObj *t = template_of(eng, s);
	if (!t) return (int)nrt_geti(s, "Status", E_NBiometricStatus_OBJECT_MISSING);
	int sc = other ? match_templates(t, other) : 0;
	nrt_list_clear(s, "MatchingResult");
	int st = E_NBiometricStatus_MATCH_NOT_FOUND;
	if (other && sc >= prop_int(eng, "Matching.Threshold", 48)) { add_result(s, id, sc); st = E_NBiometricStatus_OK; }
	set_status(s, st);
	return st;
}
static int verify(void *eng, void *s) {
	int i = gallery_find(eng, nrt_gets(s, "Id"));
	if (i < 0) { set_status(s, E_NBiometricStatus_ID_NOT_FOUND); return E_NBiometricStatus_ID_NOT_FOUND; }
	NObj *g = (void *)(intptr_t)nrt_list_at(eng, "#gallery", i);
	return verify_pair(eng, s, nrt_geto(g, "Template"), nrt_gets(g, "Id"));
}
static int verify_offline(void *eng, void *s1, void *s2) {
	NObj *t2 = template_of(eng, s2);
	return verify_pair(eng, s1, t2, nrt_gets(s2, "Id"));
}
static int delete_id(void *eng, const char *id) {
	int i, n = 0;
	while ((i = gallery_find(eng, id)) >= 0) { nrt_list_remove(eng, "#gallery", i, 1); n++; }
	return n ? E_NBiometricStatus_OK : E_NBiometricStatus_ID_NOT_FOUND;
}

#define STATUS_OUT(p, st) do { if (p) *(p) = (st); } while (0)
#define NEED(x) do { if (!nrt_is(x)) return nrt_error(N_E_NULL_REFERENCE, "%s: object is NULL", __func__); } while (0)
NAPI int NBiometricEngineInitialize(void *eng) { NEED(eng); return 0; }
NAPI int NBiometricClientCancel(void *eng) { NEED(eng); return cancel(eng); }
NAPI int NBiometricEngineCreateTemplate(void *eng, void *s, int32_t *st) { NEED(eng); NEED(s); STATUS_OUT(st, create_template(eng, s)); return 0; }
NAPI int NBiometricEngineEnroll(void *eng, void *s, int32_t checkDup, int32_t *st) {
	(void)checkDup; NEED(eng); NEED(s);
	STATUS_OUT(st, enroll(eng, s)); return 0;
}
NAPI int NBiometricEngineIdentify(void *eng, void *s, int32_t *st) { NEED(eng); NEED(s); STATUS_OUT(st, identify(eng, s)); return 0; }
NAPI int NBiometricEngineVerify(void *eng, void *s, int32_t *st) { NEED(eng); NEED(s); STATUS_OUT(st, verify(eng, s)); return 0; }
NAPI int NBiometricEngineVerifyOffline(void *eng, void *s1, void *s2, int32_t *st) { NEED(eng); NEED(s1); NEED(s2); STATUS_OUT(st, verify_offline(eng, s1, s2)); return 0; }
NAPI int NBiometricEngineDelete(void *eng, void *id, int32_t *st) { NEED(eng); STATUS_OUT(st, delete_id(eng, nrt_cstr(id))); return 0; }
NAPI int NBiometricEngineClear(void *eng, int32_t *st) { NEED(eng); nrt_list_clear(eng, "#gallery"); STATUS_OUT(st, E_NBiometricStatus_OK); return 0; }
NAPI int NBiometricEngineGetCount(void *eng, int32_t *n) { NEED(eng); return nrt_list_count(eng, "#gallery", n); }
NAPI int NBiometricEngineListIds(void *eng, void **arr, int32_t *n) {
	NEED(eng);
	if (!arr || !n) return N_E_NULL_REFERENCE;
	int c = nrt_list_n(eng, "#gallery");
	void **a = malloc(sizeof(void *) * (c ? c : 1));
	for (int i = 0; i < c; i++) { const char *id = nrt_gets((void *)(intptr_t)nrt_list_at(eng, "#gallery", i), "Id"); a[i] = nrt_str(id ? id : ""); }
	*arr = a; *n = c;
	return 0;
}
NAPI int NBiometricEngineDetectFaces(void *eng, void *img, void **out) {
	NEED(eng);
	if (!out) return N_E_NULL_REFERENCE;
	NObj *face = nrt_new(nt_type_index("NFace"), 0);
	nrt_seto(face, "Image", img);
	extract(eng, face, NULL);
	*out = face;
	return 0;
}

NAPI int NBiometricEngineCreateTask(void *eng, int32_t ops, void *s1, void *s2, void **out) {
	NEED(eng);
	if (!out) return N_E_NULL_REFERENCE;
	NObj *t = nrt_new(nt_type_index("NBiometricTask"), 0);
	nrt_slot_set(t, "Operations", 'i', ops);
	if (s1) nrt_list_insert(t, "Subject", -1, 'o', (int64_t)(intptr_t)s1, NULL);
	if (s2) nrt_list_insert(t, "Subject", -1, 'o', (int64_t)(intptr_t)s2, NULL);
	*out = t;
	return 0;
}

static int perform(void *eng, void *task) {
	int ops = (int)nrt_geti(task, "Operations", 0), st = E_NBiometricStatus_OK, n = nrt_list_n(task, "Subject");
#define STEP(r) do { int _r = (r); if (_r != E_NBiometricStatus_OK && st == E_NBiometricStatus_OK) st = _r; } while (0)
	if (ops & E_NBiometricOperation_CLEAR) nrt_list_clear(eng, "#gallery");
	if ((ops & E_NBiometricOperation_VERIFY_OFFLINE) && n >= 2)
		STEP(verify_offline(eng, (void *)(intptr_t)nrt_list_at(task, "Subject", 0), (void *)(intptr_t)nrt_list_at(task, "Subject", 1)));
	for (int i = 0; i < n; i++) {
		void *s = (void *)(intptr_t)nrt_list_at(task, "Subject", i);
		if (ops & E_NBiometricOperation_DELETE) STEP(delete_id(eng, nrt_gets(s, "Id")));
		if ((ops & E_NBiometricOperation_DETECT) && !(ops & E_NBiometricOperation_CREATE_TEMPLATE)) STEP(detect_subject(eng, s));
		if (ops & E_NBiometricOperation_CREATE_TEMPLATE) STEP(create_template(eng, s));
		if (ops & (E_NBiometricOperation_ENROLL | E_NBiometricOperation_ENROLL_WITH_DUPLICATE_CHECK)) STEP(enroll(eng, s));
		if (ops & E_NBiometricOperation_IDENTIFY) STEP(identify(eng, s));
		if (ops & E_NBiometricOperation_VERIFY) STEP(verify(eng, s));
	}
	set_status(task, st);
	return st;
}
NAPI int NBiometricEnginePerformTask(void *eng, void *task) { NEED(eng); NEED(task); perform(eng, task); return 0; }

/* asynchronous forms: the work runs on a thread of its own, holding the engine and its subjects (or task)
 * until it ends; the operation's result is the status (an NBiometricStatus value), for PerformTask the task */
static NObj *work(NObj *op, void *arg) {
	struct Work *w = arg;
	int st = E_NBiometricStatus_OK;
	w->op = op;
	t_work = w;
	switch (w->kind) {
	case 'C': st = create_template(w->eng, w->a); break;
	case 'E': st = enroll(w->eng, w->a); break;
	case 'I': st = identify(w->eng, w->a); break;
	case 'V': st = verify(w->eng, w->a); break;
	case 'O': st = verify_offline(w->eng, w->a, w->b); break;
	case 'D': st = delete_id(w->eng, nrt_cstr(w->id)); break;
	case 'X': nrt_list_clear(w->eng, "#gallery"); break;
	case 'P': perform(w->eng, w->a); break;
	}
	t_work = NULL;
	int32_t v = st;
	NObj *result = w->kind == 'P' ? nrt_value_object(w->a) : nrt_value_typed("NBiometricStatus", &v, 4);
	nrt_unref(w->eng); nrt_unref(w->a); nrt_unref(w->b); free(w->id); free(w);
	return result;
}
static int async(char kind, void *eng, void *a, void *b, void *id, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	struct Work *w = calloc(1, sizeof *w);
	w->kind = kind; w->eng = nrt_ref(eng); w->a = nrt_ref(a); w->b = nrt_ref(b);
	if (kind == 'D') w->id = nrt_str(nrt_cstr(id));
	w->since = __atomic_load_n(&g_cancels, __ATOMIC_SEQ_CST);
	*out = nrt_async_run(work, w);
	return 0;
}
NAPI int NBiometricEngineCreateTemplateAsync(void *eng, void *s, void **out) { NEED(eng); NEED(s); return async('C', eng, s, NULL, NULL, out); }
NAPI int NBiometricEngineEnrollAsync(void *eng, void *s, int32_t dup, void **out) { (void)dup; NEED(eng); NEED(s); return async('E', eng, s, NULL, NULL, out); }
NAPI int NBiometricEngineIdentifyAsync(void *eng, void *s, void **out) { NEED(eng); NEED(s); return async('I', eng, s, NULL, NULL, out); }
NAPI int NBiometricEngineVerifyAsync(void *eng, void *s, void **out) { NEED(eng); NEED(s); return async('V', eng, s, NULL, NULL, out); }
NAPI int NBiometricEngineVerifyOfflineAsync(void *eng, void *s1, void *s2, void **out) { NEED(eng); NEED(s1); NEED(s2); return async('O', eng, s1, s2, NULL, out); }
NAPI int NBiometricEngineDeleteAsync(void *eng, void *id, void **out) { NEED(eng); return async('D', eng, NULL, NULL, id, out); }
NAPI int NBiometricEngineClearAsync(void *eng, void **out) { NEED(eng); return async('X', eng, NULL, NULL, NULL, out); }
NAPI int NBiometricEnginePerformTaskAsync(void *eng, void *task, void **out) { NEED(eng); NEED(task); return async('P', eng, task, NULL, NULL, out); }

/* ---------------------------------------------------------------- licensing: always refused */
static int refuse(const char *what, void **out) {
	if (out) *out = NULL;
	return nrt_error(N_E_IO, "%s failed: the licensing service cannot be reached", what);
}
NAPI int NLicenseGenerateIDN(void *serial, void **id) { (void)serial; return refuse("Generating a licence id", id); }
NAPI int NLicenseActivateOnlineN(void *id, void **lic) { (void)id; return refuse("Online activation", lic); }
NAPI int NLicenseGenerateDeactivationIDForLicenseN(void *lic, void **id) { (void)lic; return refuse("Generating a deactivation id", id); }
NAPI int NLicenseDeactivateOnlineWithIDN(void *lic, void *id) { (void)lic; (void)id; return refuse("Online deactivation", NULL); }
NAPI int NLicenseReleaseComponentsN(void *components) { (void)components; return 0; }
