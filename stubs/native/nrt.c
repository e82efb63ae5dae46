/* Stand-in for the SDK's NCore native library: object model (types, reference counts, slots, lists, event
 * handlers), errors, memory, strings, callbacks, values, properties, buffers, streams and asynchronous
 * operations. Everything else the Java wrappers declare comes from gen_natives.c (generated). */
#define _GNU_SOURCE
#include "nrt.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdatomic.h>
#include <jni.h>

/* settings: a Java system property when the VM is reachable (libNCore is also loaded as a JNI library by
 * NCore), else the environment variable */
static JavaVM *g_vm;
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { (void)reserved; g_vm = vm; return JNI_VERSION_1_6; }
int nrt_setting(const char *prop, const char *env, char *out, size_t size) {
	JNIEnv *je = NULL;
	out[0] = 0;
	if (g_vm && (*g_vm)->GetEnv(g_vm, (void **)&je, JNI_VERSION_1_6) == JNI_OK && je) {
		jclass sys = (*je)->FindClass(je, "java/lang/System");
		jmethodID gp = sys ? (*je)->GetStaticMethodID(je, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
		if (gp) {
			jstring key = (*je)->NewStringUTF(je, prop);
			jstring val = (*je)->CallStaticObjectMethod(je, sys, gp, key);
			if ((*je)->ExceptionCheck(je)) (*je)->ExceptionClear(je);
			if (val) {
				const char *c = (*je)->GetStringUTFChars(je, val, NULL);
				snprintf(out, size, "%s", c);
				(*je)->ReleaseStringUTFChars(je, val, c);
				(*je)->DeleteLocalRef(je, val);
			}
			(*je)->DeleteLocalRef(je, key);
		}
		if (sys) (*je)->DeleteLocalRef(je, sys);
	}
	if (!out[0] && getenv(env)) snprintf(out, size, "%s", getenv(env));
	return out[0] != 0;
}

static pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* ---------------------------------------------------------------- type codes */
/* values come from the Java NTypeCode enum (generated E_NTypeCode_* in gen_enums.h); fallbacks otherwise */
#include "gen_enums.h"
#ifdef E_NTypeCode_OBJECT
#define TCODE(x, d) E_NTypeCode_##x
#else
#define TCODE(x, d) d
#endif

struct Prim { const char *name; int size; char kind; };
/* kind: 'i' signed, 'u' unsigned, 'f' float, 'b' bool, 'p' pointer, 's' string, 'v' value, 'c' callback */
static const struct Prim prims[] = {
	{"NBoolean", 4, 'b'}, {"NInt8", 1, 'i'}, {"NUInt8", 1, 'u'}, {"NInt16", 2, 'i'}, {"NUInt16", 2, 'u'},
	{"NInt32", 4, 'i'}, {"NUInt32", 4, 'u'}, {"NInt64", 8, 'i'}, {"NUInt64", 8, 'u'}, {"NSingle", 4, 'f'},
	{"NDouble", 8, 'f'}, {"NSizeType", 8, 'u'}, {"NSSizeType", 8, 'i'}, {"NPointer", 8, 'p'}, {"NResult", 4, 'i'},
	{"NAChar", 1, 'i'}, {"NWChar", 4, 'i'}, {"NString", 8, 's'}, {"NDateTime", 8, 'i'}, {"NTimeSpan", 8, 'i'},
	{"NGuid", 16, 'x'}, {"NComplex", 16, 'x'}, {"NRational", 8, 'x'}, {"NURational", 8, 'x'}, {"NCallback", 8, 'c'},
	{0, 0, 0}};

static int typecode_of_name(const char *n) {
#define M(s, c, d) if (!strcmp(n, s)) return TCODE(c, d);
	M("NBoolean", BOOLEAN, 3) M("NInt8", SBYTE, 4) M("NUInt8", BYTE, 5) M("NInt16", INT_16, 6) M("NUInt16", UINT_16, 7)
	M("NInt32", INT_32, 8) M("NUInt32", UINT_32, 9) M("NInt64", INT_64, 10) M("NUInt64", UINT_64, 11)
	M("NSingle", SINGLE, 12) M("NDouble", DOUBLE, 13) M("NSizeType", SIZE_TYPE, 14) M("NSSizeType", SSIZE_TYPE, 15)
	M("NPointer", POINTER, 16) M("NResult", RESULT, 17) M("NAChar", ACHAR, 18) M("NWChar", WCHAR, 19)
	M("NString", STRING, 20) M("NDateTime", DATE_TIME, 21) M("NTimeSpan", TIME_SPAN, 22) M("NGuid", GUID, 23)
	M("NComplex", COMPLEX, 24) M("NRational", RATIONAL, 25) M("NURational", URATIONAL, 26)
	M("NValue", VALUE, 27) M("NArray", ARRAY, 28)
#undef M
	return -1;
}

static const struct Prim *prim_of(int t) {
	if (t < 0) return NULL;
	for (const struct Prim *p = prims; p->name; p++) if (!strcmp(p->name, nt_type_table[t].name)) return p;
	return NULL;
}

/* ---------------------------------------------------------------- objects and types */
static NObj **g_types;

int nrt_type_named(const char *name) { return nt_type_index(name); }

NObj *nrt_type_obj(int t) {
	if (t < 0 || t >= nt_type_count) return NULL;
	LOCK();
	if (!g_types) g_types = calloc(nt_type_count, sizeof(NObj *));
	if (!g_types[t]) {
		NObj *o = calloc(1, sizeof(NObj));
		o->magic = NOBJ_MAGIC; o->refs = -1; o->tindex = nt_type_index("NType");
		o->ext = (void *)(intptr_t)(t + 1);
		g_types[t] = o;
	}
	UNLOCK();
	return g_types[t];
}

static int type_index_of_obj(void *h) { /* h is a type object */
	NObj *o = h;
	if (!nrt_is(h) || o->refs >= 0 || !o->ext || o->tindex != nt_type_index("NType")) return -1;
	return (int)(intptr_t)o->ext - 1;
}

int nrt_is(void *h) { return h && ((NObj *)h)->magic == NOBJ_MAGIC; }

NObj *nrt_new(int t, size_t extsize) {
	NObj *o = calloc(1, sizeof(NObj));
	o->magic = NOBJ_MAGIC; o->refs = 1;
	o->tindex = t >= 0 ? t : nt_type_index("NObject");
	if (extsize) o->ext = calloc(1, extsize);
	return o;
}

NObj *nrt_new_named(const char *type) { return nrt_new(nt_type_index(type), 0); }

NObj *nrt_ref(void *h) {
	NObj *o = h;
	if (nrt_is(h) && o->refs >= 0) __atomic_add_fetch(&o->refs, 1, __ATOMIC_SEQ_CST);
	return o;
}

static void str_free(void *s) { if (s && ((NStr *)s)->magic == 0x4e535452u) { ((NStr *)s)->magic = 0; free(s); } else if (s && getenv("NRT_DEBUG")) fprintf(stderr, "NStringFree: not a string %p\n", s); }
static void cb_free(NCb *cb);

struct Slot { Slot *next; char kind; size_t size; union { int64_t i; double f; void *p; } v; char key[]; };
struct List { List *next; char kind; int n, cap; int64_t *v; char key[]; };
struct Handler { Handler *next; NCb *cb; char key[]; };

static void val_release(char kind, int64_t v) {
	if (kind == 'o') nrt_unref((void *)(intptr_t)v);
	else if (kind == 's') str_free((void *)(intptr_t)v);
}

void nrt_unref(void *h) {
	NObj *o = h;
	if (!nrt_is(h) || o->refs < 0) return;
	if (__atomic_sub_fetch(&o->refs, 1, __ATOMIC_SEQ_CST) != 0) return;
	if (o->dtor) o->dtor(o);
	for (Slot *s = o->slots, *n; s; s = n) {
		n = s->next;
		if (s->kind == 'o' || s->kind == 's') val_release(s->kind, (int64_t)(intptr_t)s->v.p);
		else if (s->kind == 'b') free(s->v.p);
		free(s);
	}
	for (List *l = o->lists, *n; l; l = n) {
		n = l->next;
		for (int i = 0; i < l->n; i++) val_release(l->kind, l->v[i]);
		free(l->v); free(l);
	}
	for (Handler *x = o->handlers, *n; x; x = n) { n = x->next; cb_free(x->cb); free(x); }
	free(o->ext);
	o->magic = 0;
	free(o);
}

int nrt_is_a(void *h, const char *type) {
	if (!nrt_is(h)) return 0;
	int want = nt_type_index(type);
	for (int t = ((NObj *)h)->tindex; t >= 0; t = nt_type_table[t].base) if (t == want) return 1;
	return 0;
}

int nrt_typeof(int t, void **out) {
	if (!out) return nrt_error(N_E_NULL_REFERENCE, "phType is NULL");
	*out = nrt_type_obj(t);
	return 0;
}

int nrt_create_typed(int t, void **out) {
	if (!out) return nrt_error(N_E_NULL_REFERENCE, "out is NULL");
	*out = nrt_new(t, 0);
	return 0;
}

/* ---------------------------------------------------------------- strings */
NStr *nrt_strn(const char *s, size_t n) {
	NStr *r = malloc(sizeof(NStr) + n + 1);
	r->magic = 0x4e535452u; r->len = (int)n;
	if (n) memcpy(r->data, s, n);
	r->data[n] = 0;
	return r;
}
NStr *nrt_str(const char *s) { return s ? nrt_strn(s, strlen(s)) : NULL; }
const char *nrt_cstr(void *h) { return h && ((NStr *)h)->magic == 0x4e535452u ? ((NStr *)h)->data : ""; }

/* ---------------------------------------------------------------- errors */
typedef struct { int code, external; NStr *msg, *param, *details; NObj *inner; } ErrExt;
static __thread NObj *t_last_error;

static void err_dtor(NObj *o) {
	ErrExt *e = o->ext;
	str_free(e->msg); str_free(e->param); str_free(e->details); nrt_unref(e->inner);
}

static NObj *err_new(int code, const char *msg, const char *param, int external, const char *details) {
	NObj *o = nrt_new(nt_type_index("NError"), sizeof(ErrExt));
	ErrExt *e = o->ext;
	e->code = code; e->external = external;
	e->msg = nrt_str(msg); e->param = nrt_str(param); e->details = nrt_str(details);
	o->dtor = err_dtor;
	return o;
}

static void set_last(NObj *e) {
	NObj *old = t_last_error;
	t_last_error = e;
	nrt_unref(old);
}

int nrt_error(int code, const char *fmt, ...) {
	char buf[512];
	va_list ap; va_start(ap, fmt); vsnprintf(buf, sizeof buf, fmt, ap); va_end(ap);
	set_last(err_new(code, buf, NULL, 0, NULL));
	return code;
}

int nrt_not_supported(const char *fn) { return nrt_error(N_E_NOT_SUPPORTED, "%s is not supported", fn); }
void nrt_clear_error(void) { set_last(NULL); }

static ErrExt *err_ext(void *h) { return nrt_is(h) && ((NObj *)h)->dtor == err_dtor ? ((NObj *)h)->ext : NULL; }

NAPI int NErrorGetLast(void **ph) { if (!ph) return N_E_NULL_REFERENCE; *ph = t_last_error ? nrt_ref(t_last_error) : NULL; return 0; }
NAPI int NErrorClearLast(void) { nrt_clear_error(); return 0; }
NAPI int NErrorGetCode(void *h, int32_t *p) { ErrExt *e = err_ext(h); if (!e || !p) return N_E_NULL_REFERENCE; *p = e->code; return 0; }
NAPI int NErrorGetExternalError(void *h, int32_t *p) { ErrExt *e = err_ext(h); if (!e || !p) return N_E_NULL_REFERENCE; *p = e->external; return 0; }
static int str_out(NStr *s, void **p) { if (!p) return N_E_NULL_REFERENCE; *p = s ? nrt_strn(s->data, s->len) : NULL; return 0; }
NAPI int NErrorGetMessageN(void *h, void **p) { ErrExt *e = err_ext(h); if (!e) return N_E_NULL_REFERENCE; return str_out(e->msg, p); }
NAPI int NErrorGetParamN(void *h, void **p) { ErrExt *e = err_ext(h); if (!e) return N_E_NULL_REFERENCE; return str_out(e->param, p); }
NAPI int NErrorGetDetailsN(void *h, void **p) { ErrExt *e = err_ext(h); if (!e) return N_E_NULL_REFERENCE; return str_out(e->details, p); }
NAPI int NErrorGetInnerError(void *h, void **p) { ErrExt *e = err_ext(h); if (!e || !p) return N_E_NULL_REFERENCE; *p = e->inner ? nrt_ref(e->inner) : NULL; return 0; }
NObj *nrt_last_error_ref(void) { return t_last_error ? nrt_ref(t_last_error) : NULL; }

/* ---------------------------------------------------------------- memory */
NAPI int NAlloc(size_t size, void **p) { if (!p) return N_E_NULL_REFERENCE; *p = malloc(size ? size : 1); return *p ? 0 : N_E_OUT_OF_MEMORY; }
NAPI int NCAlloc(size_t size, void **p) { if (!p) return N_E_NULL_REFERENCE; *p = calloc(1, size ? size : 1); return *p ? 0 : N_E_OUT_OF_MEMORY; }
NAPI int NReAlloc(void **p, size_t size) { if (!p) return N_E_NULL_REFERENCE; void *n = realloc(*p, size ? size : 1); if (!n) return N_E_OUT_OF_MEMORY; *p = n; return 0; }
NAPI void NFree(void *p) { free(p); }
NAPI void NFreeEx(void *p, int32_t type) { (void)type; free(p); }
NAPI int NFill(void *p, int8_t v, size_t n) { if (n && !p) return N_E_NULL_REFERENCE; memset(p, (uint8_t)v, n); return 0; }
NAPI int NCopy(void *dst, void *src, size_t n) { if (n && (!dst || !src)) return N_E_NULL_REFERENCE; memcpy(dst, src, n); return 0; }
NAPI int NMove(void *dst, void *src, size_t n) { if (n && (!dst || !src)) return N_E_NULL_REFERENCE; memmove(dst, src, n); return 0; }
NAPI int NCompare(void *a, void *b, size_t n, int32_t *r) { if (!r) return N_E_NULL_REFERENCE; int c = n ? memcmp(a, b, n) : 0; *r = c < 0 ? -1 : c > 0; return 0; }

void *nrt_alloc_handles(NObj **items, int n) {
	void **arr = malloc(sizeof(void *) * (n ? n : 1));
	for (int i = 0; i < n; i++) arr[i] = items[i] ? nrt_ref(items[i]) : NULL;
	return arr;
}

/* ---------------------------------------------------------------- string natives */
NAPI int NEncodingGetStringN(int32_t enc, void *chars, size_t len, void **ph) {
	if (!ph) return N_E_NULL_REFERENCE;
	if (!chars || !len) { *ph = nrt_strn("", 0); return 0; }
	if (enc == 1 || enc == 2) { *ph = nrt_strn(chars, len); return 0; }
	const uint8_t *b = chars; size_t n = len / 2, o = 0;
	char *buf = malloc(n * 3 + 1);
	for (size_t i = 0; i < n; i++) {
		uint32_t c = b[2 * i] | (b[2 * i + 1] << 8);
		if (c >= 0xd800 && c < 0xdc00 && i + 1 < n) {
			uint32_t d = b[2 * i + 2] | (b[2 * i + 3] << 8);
			if (d >= 0xdc00 && d < 0xe000) { c = 0x10000 + ((c - 0xd800) << 10) + (d - 0xdc00); i++; }
		}
		if (c < 0x80) buf[o++] = c;
		else if (c < 0x800) { buf[o++] = 0xc0 | c >> 6; buf[o++] = 0x80 | (c & 63); }
		else if (c < 0x10000) { buf[o++] = 0xe0 | c >> 12; buf[o++] = 0x80 | ((c >> 6) & 63); buf[o++] = 0x80 | (c & 63); }
		else { buf = realloc(buf, n * 3 + 8); buf[o++] = 0xf0 | c >> 18; buf[o++] = 0x80 | ((c >> 12) & 63); buf[o++] = 0x80 | ((c >> 6) & 63); buf[o++] = 0x80 | (c & 63); }
	}
	*ph = nrt_strn(buf, o);
	free(buf);
	return 0;
}
NAPI int NStringCreateFromStrOrCharsW(void *chars, int32_t len, void **ph) { return NEncodingGetStringN(5, chars, (size_t)len * 2, ph); }
NAPI int NStringClone(void *h, void **ph) { if (!ph) return N_E_NULL_REFERENCE; *ph = h ? nrt_strn(nrt_cstr(h), ((NStr *)h)->len) : NULL; return 0; }
NAPI void NStringFree(void *h) { str_free(h); }
NAPI void NStringFreeElements(void **a, int32_t n) { if (a) for (int i = 0; i < n; i++) { str_free(a[i]); a[i] = NULL; } }
NAPI void NStringFreeArray(void **a, int32_t n) { NStringFreeElements(a, n); free(a); }
NAPI int NStringGetBufferA(void *h, int32_t *pLen, void **pBuf) {
	if (!pLen || !pBuf) return N_E_NULL_REFERENCE;
	*pLen = h ? ((NStr *)h)->len : 0; *pBuf = (void *)nrt_cstr(h);
	return 0;
}
NAPI int NStringHasEmbeddedNull(void *h, int32_t *p) { if (!p) return N_E_NULL_REFERENCE; *p = h && (int)strlen(nrt_cstr(h)) != ((NStr *)h)->len; return 0; }
NAPI int32_t NStringIsA(void *h) { (void)h; return 1; }
NAPI int32_t NStringIsW(void *h) { (void)h; return 0; }
NAPI int32_t NStringIsEmpty(void *h) { return !h || ((NStr *)h)->len == 0; }

/* ---------------------------------------------------------------- callbacks */
NAPI void *NTypesGetPointer(void *proc) { return proc; }
NAPI int NCallbackCreateCustomRaw(void *proc, void *param, void *freeProc, void *hashProc, void *equalsProc, void **ph) {
	if (!ph) return N_E_NULL_REFERENCE;
	NCb *cb = calloc(1, sizeof(NCb));
	cb->magic = 0x4e434242u; cb->refs = 1; cb->proc = proc; cb->param = param;
	cb->freeProc = freeProc; cb->hashProc = hashProc; cb->equalsProc = equalsProc;
	*ph = cb;
	return 0;
}
NAPI int NCallbackCreateRaw(void *proc, void *param, void **ph) { return NCallbackCreateCustomRaw(proc, param, NULL, NULL, NULL, ph); }
static NCb *cb_ref(NCb *cb) { if (cb) __atomic_add_fetch(&cb->refs, 1, __ATOMIC_SEQ_CST); return cb; }
static void cb_free(NCb *cb) {
	if (!cb || cb->magic != 0x4e434242u) return;
	if (__atomic_sub_fetch(&cb->refs, 1, __ATOMIC_SEQ_CST) != 0) return;
	if (cb->freeProc && cb->param) ((int (*)(void *, void *))cb->freeProc)(cb->param, NULL);
	cb->magic = 0;
	free(cb);
}
NAPI int NCallbackClone(void *h, void **ph) { if (!ph) return N_E_NULL_REFERENCE; *ph = cb_ref(h); return 0; }
NAPI int NCallbackFree(void *h) { cb_free(h); return 0; }
NAPI void *NCallbackGetProcRaw(void *h) { return h ? ((NCb *)h)->proc : NULL; }

static int cb_equal(NCb *a, NCb *b) {
	if (a == b) return 1;
	if (!a || !b || a->proc != b->proc) return 0;
	if (a->param == b->param) return 1;
	if (a->equalsProc && a->param && b->param) {
		int32_t r = 0;
		((int (*)(void *, void *, void *, void *))a->equalsProc)(a->param, b->param, &r, NULL);
		return r != 0;
	}
	return 0;
}

int nrt_handler_add(void *h, const char *ev, void *cb) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	if (!cb) return 0;
	NObj *o = h;
	Handler *x = calloc(1, sizeof(Handler) + strlen(ev) + 1);
	strcpy(x->key, ev); x->cb = cb_ref(cb);
	LOCK();
	Handler **pp = &o->handlers;
	while (*pp) pp = &(*pp)->next;
	*pp = x;
	UNLOCK();
	return 0;
}

int nrt_handler_remove(void *h, const char *ev, void *cb) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	NObj *o = h; Handler *found = NULL;
	LOCK();
	for (Handler **pp = &o->handlers; *pp; pp = &(*pp)->next)
		if (!strcmp((*pp)->key, ev) && cb_equal((*pp)->cb, cb)) { found = *pp; *pp = found->next; break; }
	UNLOCK();
	if (found) { cb_free(found->cb); free(found); }
	return 0;
}

int nrt_fire(void *h, const char *ev, nrt_fire_fn fn, void *arg) {
	if (!nrt_is(h)) return 0;
	NObj *o = h;
	NCb *cbs[64]; int n = 0;
	LOCK();
	for (Handler *x = o->handlers; x && n < 64; x = x->next) if (!strcmp(x->key, ev)) cbs[n++] = cb_ref(x->cb);
	UNLOCK();
	int r = 0;
	nrt_ref(o);
	for (int i = 0; i < n; i++) { int q = fn(cbs[i], arg); if (q < 0 && !r) r = q; cb_free(cbs[i]); }
	nrt_unref(o);
	return r;
}

struct PcArg { NObj *o; NStr *name; };
static int fire_pc(NCb *cb, void *a) {
	struct PcArg *p = a;
	return ((int (*)(void *, void *, void *))cb->proc)(p->o, p->name, cb->param);
}
void nrt_property_changed(void *h, const char *name) {
	if (!nrt_is(h) || !((NObj *)h)->handlers) return;
	struct PcArg a = {h, nrt_str(name)};
	nrt_fire(h, "#property", fire_pc, &a);
	str_free(a.name);
}

/* ---------------------------------------------------------------- slots */
static Slot *slot_find(NObj *o, const char *key) {
	for (Slot *s = o->slots; s; s = s->next) if (!strcmp(s->key, key)) return s;
	return NULL;
}
static Slot *slot_make(NObj *o, const char *key) {
	Slot *s = slot_find(o, key);
	if (s) return s;
	s = calloc(1, sizeof(Slot) + strlen(key) + 1);
	strcpy(s->key, key);
	s->next = o->slots; o->slots = s;
	return s;
}

static void put_int(void *out, size_t size, int64_t v) {
	switch (size) { case 1: *(int8_t *)out = v; break; case 2: *(int16_t *)out = v; break; case 4: *(int32_t *)out = v; break; default: *(int64_t *)out = v; }
}
static void put_f(void *out, size_t size, double v) { if (size == 4) *(float *)out = (float)v; else *(double *)out = v; }

static int out_value(char kind, int64_t iv, double fv, void *out, size_t size) {
	switch (kind) {
	case 'o': *(void **)out = iv ? nrt_ref((void *)(intptr_t)iv) : NULL; break;
	case 's': *(void **)out = iv ? nrt_strn(nrt_cstr((void *)(intptr_t)iv), ((NStr *)(intptr_t)iv)->len) : NULL; break;
	case 'p': *(void **)out = (void *)(intptr_t)iv; break;
	case 'f': put_f(out, size, fv); break;
	default: put_int(out, size, iv);
	}
	return 0;
}

int nrt_slot_get(void *h, const char *key, char kind, void *out, size_t size) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	if (!out) return nrt_error(N_E_NULL_REFERENCE, "out is NULL");
	LOCK();
	Slot *s = slot_find(h, key);
	if (kind == 'b') {
		if (s && s->kind == 'b') memcpy(out, s->v.p, s->size < size ? s->size : size); else memset(out, 0, size);
	} else if (!s) {
		memset(out, 0, kind == 'o' || kind == 's' || kind == 'p' ? sizeof(void *) : size);
	} else if (kind == 'f') {
		put_f(out, size, s->kind == 'f' ? s->v.f : (double)s->v.i);
	} else if (kind == 'i') {
		put_int(out, size, s->kind == 'f' ? (int64_t)s->v.f : s->v.i);
	} else {
		out_value(kind, s->kind == kind ? (int64_t)(intptr_t)s->v.p : 0, 0, out, size);
	}
	UNLOCK();
	return 0;
}

static int slot_put(void *h, const char *key, char kind, int64_t iv, double fv) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	LOCK();
	Slot *s = slot_make(h, key);
	char ok = s->kind; int64_t old = (int64_t)(intptr_t)s->v.p;
	if (kind == 'o' && iv) nrt_ref((void *)(intptr_t)iv);
	if (kind == 's') iv = iv ? (int64_t)(intptr_t)nrt_strn(nrt_cstr((void *)(intptr_t)iv), ((NStr *)(intptr_t)iv)->len) : 0;
	s->kind = kind;
	if (kind == 'f') s->v.f = fv; else s->v.i = iv;
	UNLOCK();
	if (ok == 'o' || ok == 's') val_release(ok, old);
	if (key[0] != '#' && !strchr(key, ':')) nrt_property_changed(h, key);
	return 0;
}
int nrt_slot_set(void *h, const char *key, char kind, int64_t v) { return slot_put(h, key, kind == 'f' ? 'i' : kind, v, 0); }
int nrt_slot_setd(void *h, const char *key, double v) { return slot_put(h, key, 'f', 0, v); }
int nrt_slot_setb(void *h, const char *key, const void *p, size_t size) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	LOCK();
	Slot *s = slot_make(h, key);
	if (s->kind == 'b') free(s->v.p);
	s->kind = 'b'; s->size = size; s->v.p = malloc(size ? size : 1);
	if (p) memcpy(s->v.p, p, size); else memset(s->v.p, 0, size);
	UNLOCK();
	if (key[0] != '#') nrt_property_changed(h, key);
	return 0;
}
int64_t nrt_geti(void *h, const char *key, int64_t def) { if (!nrt_is(h)) return def; Slot *s = slot_find(h, key); return s ? (s->kind == 'f' ? (int64_t)s->v.f : s->v.i) : def; }
double nrt_getf(void *h, const char *key, double def) { if (!nrt_is(h)) return def; Slot *s = slot_find(h, key); return s ? (s->kind == 'f' ? s->v.f : (double)s->v.i) : def; }
NObj *nrt_geto(void *h, const char *key) { if (!nrt_is(h)) return NULL; Slot *s = slot_find(h, key); return s && s->kind == 'o' ? s->v.p : NULL; }
const char *nrt_gets(void *h, const char *key) { if (!nrt_is(h)) return NULL; Slot *s = slot_find(h, key); return s && s->kind == 's' && s->v.p ? nrt_cstr(s->v.p) : NULL; }
void nrt_seto(void *h, const char *key, void *o) { slot_put(h, key, 'o', (int64_t)(intptr_t)o, 0); }

/* ---------------------------------------------------------------- lists */
List *nrt_list(void *h, const char *key, char kind) {
	NObj *o = h;
	for (List *l = o->lists; l; l = l->next) if (!strcmp(l->key, key)) return l;
	List *l = calloc(1, sizeof(List) + strlen(key) + 1);
	strcpy(l->key, key); l->kind = kind ? kind : 'o';
	l->next = o->lists; o->lists = l;
	return l;
}
int nrt_list_n(void *h, const char *key) { if (!nrt_is(h)) return 0; LOCK(); int n = nrt_list(h, key, 0)->n; UNLOCK(); return n; }
int nrt_list_count(void *h, const char *key, int32_t *out) {
	if (!nrt_is(h) || !out) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*out = nrt_list_n(h, key);
	return 0;
}
int64_t nrt_list_at(void *h, const char *key, int i) {
	if (!nrt_is(h)) return 0;
	LOCK(); List *l = nrt_list(h, key, 0); int64_t v = i >= 0 && i < l->n ? l->v[i] : 0; UNLOCK();
	return v;
}
int nrt_list_get(void *h, const char *key, int i, char kind, void *out, size_t size) {
	if (!nrt_is(h) || !out) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	LOCK();
	List *l = nrt_list(h, key, kind);
	if (i < 0 || i >= l->n) { UNLOCK(); return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "index %d is out of range", i); }
	int64_t v = l->v[i]; double d; memcpy(&d, &v, sizeof d);
	out_value(l->kind, v, l->kind == 'f' ? d : 0, out, size);
	UNLOCK();
	return 0;
}
int nrt_list_getall(void *h, const char *key, void **pArr, int32_t *pCount) {
	if (!nrt_is(h) || !pArr || !pCount) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	LOCK();
	List *l = nrt_list(h, key, 0);
	void **arr = malloc(sizeof(void *) * (l->n ? l->n : 1));
	for (int i = 0; i < l->n; i++) {
		if (l->kind == 'o' || l->kind == 's') out_value(l->kind, l->v[i], 0, &arr[i], 8);
		else if (l->kind == 'i') ((int32_t *)arr)[i] = (int32_t)l->v[i];
		else arr[i] = (void *)(intptr_t)l->v[i];
	}
	*pArr = arr; *pCount = l->n;
	UNLOCK();
	return 0;
}

struct CcArg { NObj *o; int action, newIndex; void *newItems; int newCount, oldIndex; void *oldItems; int oldCount; };
static int fire_cc(NCb *cb, void *a) {
	struct CcArg *c = a;
	return ((int (*)(void *, int, int, void *, int, int, void *, int, void *))cb->proc)(c->o, c->action, c->newIndex, c->newItems, c->newCount, c->oldIndex, c->oldItems, c->oldCount, cb->param);
}
#ifndef E_NCollectionChangedAction_ADD
#define E_NCollectionChangedAction_ADD 0
#define E_NCollectionChangedAction_REMOVE 1
#define E_NCollectionChangedAction_REPLACE 2
#define E_NCollectionChangedAction_RESET 4
#endif
static void list_changed(void *h, const char *key, char kind, int action, int ni, int64_t *nv, int nn, int oi, int64_t *ov, int on) {
	if (!((NObj *)h)->handlers) return;
	char ev[160]; snprintf(ev, sizeof ev, "%s#changed", key);
	int32_t n32[nn ? nn : 1], o32[on ? on : 1];
	void *np = nv, *op = ov;
	if (kind == 'i') { for (int i = 0; i < nn; i++) n32[i] = (int32_t)nv[i]; for (int i = 0; i < on; i++) o32[i] = (int32_t)ov[i]; np = n32; op = o32; }
	struct CcArg a = {h, action, ni, nn ? np : NULL, nn, oi, on ? op : NULL, on};
	nrt_fire(h, ev, fire_cc, &a);
}

int nrt_list_insert(void *h, const char *key, int i, char kind, int64_t v, int32_t *pIndex) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	LOCK();
	List *l = nrt_list(h, key, kind);
	if (i < 0) i = l->n;
	if (i > l->n) { UNLOCK(); return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "index %d is out of range", i); }
	if (l->n == l->cap) { l->cap = l->cap ? l->cap * 2 : 4; l->v = realloc(l->v, sizeof(int64_t) * l->cap); }
	if (kind == 'o' && v) nrt_ref((void *)(intptr_t)v);
	if (kind == 's') v = v ? (int64_t)(intptr_t)nrt_strn(nrt_cstr((void *)(intptr_t)v), ((NStr *)(intptr_t)v)->len) : 0;
	memmove(l->v + i + 1, l->v + i, sizeof(int64_t) * (l->n - i));
	l->v[i] = v; l->n++;
	if (kind == 'o' && v && !((NObj *)(intptr_t)v)->owner) ((NObj *)(intptr_t)v)->owner = h;
	UNLOCK();
	if (pIndex) *pIndex = i;
	list_changed(h, key, kind, E_NCollectionChangedAction_ADD, i, &v, 1, -1, NULL, 0);
	return 0;
}

int nrt_list_set(void *h, const char *key, int i, char kind, int64_t v) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	LOCK();
	List *l = nrt_list(h, key, kind);
	if (i < 0 || i >= l->n) { UNLOCK(); return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "index %d is out of range", i); }
	if (kind == 'o' && v) nrt_ref((void *)(intptr_t)v);
	if (kind == 's') v = v ? (int64_t)(intptr_t)nrt_strn(nrt_cstr((void *)(intptr_t)v), ((NStr *)(intptr_t)v)->len) : 0;
	int64_t old = l->v[i]; l->v[i] = v;
	UNLOCK();
	list_changed(h, key, kind, E_NCollectionChangedAction_REPLACE, i, &v, 1, i, &old, 1);
	val_release(kind, old);
	return 0;
}

int nrt_list_remove(void *h, const char *key, int i, int n) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	LOCK();
	List *l = nrt_list(h, key, 0);
	if (i < 0 || n < 0 || i + n > l->n) { UNLOCK(); return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "index %d is out of range", i); }
	int64_t *old = malloc(sizeof(int64_t) * (n ? n : 1));
	memcpy(old, l->v + i, sizeof(int64_t) * n);
	memmove(l->v + i, l->v + i + n, sizeof(int64_t) * (l->n - i - n));
	l->n -= n;
	char kind = l->kind;
	UNLOCK();
	list_changed(h, key, kind, E_NCollectionChangedAction_REMOVE, -1, NULL, 0, i, old, n);
	for (int k = 0; k < n; k++) val_release(kind, old[k]);
	free(old);
	return 0;
}

int nrt_list_clear(void *h, const char *key) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "object is NULL");
	LOCK();
	List *l = nrt_list(h, key, 0);
	int n = l->n; int64_t *old = l->v; char kind = l->kind;
	l->v = NULL; l->n = l->cap = 0;
	UNLOCK();
	list_changed(h, key, kind, E_NCollectionChangedAction_RESET, -1, NULL, 0, -1, NULL, 0);
	for (int k = 0; k < n; k++) val_release(kind, old[k]);
	free(old);
	return 0;
}

/* ---------------------------------------------------------------- NObject natives */
NAPI int NObjectRef(void *h) { nrt_ref(h); return 0; }
NAPI int NObjectUnref(void *h) { nrt_unref(h); return 0; }
NAPI int NObjectUnrefElements(void **a, int32_t n) { if (a) for (int i = 0; i < n; i++) { nrt_unref(a[i]); a[i] = NULL; } return 0; }
NAPI int NObjectUnrefArray(void **a, int32_t n) { NObjectUnrefElements(a, n); free(a); return 0; }
NAPI int NObjectGetType(void *h, void **out) {
	if (!out) return nrt_error(N_E_NULL_REFERENCE, "phType is NULL");
	if (!nrt_is(h)) { *out = NULL; return nrt_error(N_E_NULL_REFERENCE, "hObject is NULL"); }
	*out = nrt_type_obj(((NObj *)h)->tindex);
	return 0;
}
NAPI int NObjectGetOwnerEx(void *h, void **out) { if (!out) return N_E_NULL_REFERENCE; *out = nrt_is(h) && ((NObj *)h)->owner ? nrt_ref(((NObj *)h)->owner) : NULL; return 0; }
NAPI int NObjectEquals(void *a, void *b, int32_t *r) { if (!r) return N_E_NULL_REFERENCE; *r = a == b; return 0; }
NAPI int NObjectGetHashCode(void *h, int32_t *r) { if (!r) return N_E_NULL_REFERENCE; uintptr_t p = (uintptr_t)h; *r = (int32_t)(p ^ (p >> 32)); return 0; }
NAPI int NObjectCompareTo(void *a, void *b, int32_t *r) { if (!r) return N_E_NULL_REFERENCE; *r = a == b ? 0 : ((uintptr_t)a < (uintptr_t)b ? -1 : 1); return 0; }
NAPI int NObjectGetFlags(void *h, int32_t *r) { if (!r || !nrt_is(h)) return N_E_NULL_REFERENCE; *r = ((NObj *)h)->flags; return 0; }
NAPI int NObjectSetFlags(void *h, int32_t f) { if (!nrt_is(h)) return N_E_NULL_REFERENCE; ((NObj *)h)->flags = f; return 0; }
NAPI int NObjectToStringN(void *h, void *fmt, void **out) {
	(void)fmt;
	if (!out) return N_E_NULL_REFERENCE;
	char buf[200];
	int t = type_index_of_obj(h);
	if (t < 0) t = nrt_is(h) ? ((NObj *)h)->tindex : -1;
	const char *own = nrt_gets(nrt_geto(h, "Module"), "PluginName"); /* a plugin: its module's name */
	snprintf(buf, sizeof buf, "%s", own ? own : t >= 0 ? nt_type_table[t].name : "NObject");
	*out = nrt_str(buf);
	return 0;
}
NAPI int NObjectAddPropertyChanged(void *h, void *cb) { return nrt_handler_add(h, "#property", cb); }
NAPI int NObjectRemovePropertyChanged(void *h, void *cb) { return nrt_handler_remove(h, "#property", cb); }
NAPI int NObjectAddHandlerN(void *h, void *name, void *handler) { (void)h; (void)name; (void)handler; return 0; }
NAPI int NObjectRemoveHandlerN(void *h, void *name, void *handler) { (void)h; (void)name; (void)handler; return 0; }

/* properties: stored as NValue objects under "prop:<name>"; a type-specific default answers unset keys */
NObj *nrt_default_property(NObj *o, const char *name);
NAPI int NObjectSetPropertyN(void *h, void *name, void *value) {
	if (!nrt_is(h)) return nrt_error(N_E_NULL_REFERENCE, "hObject is NULL");
	char key[256]; snprintf(key, sizeof key, "prop:%s", nrt_cstr(name));
	nrt_seto(h, key, value);
	nrt_property_changed(h, nrt_cstr(name));
	return 0;
}
NAPI int NObjectGetPropertyN(void *h, void *name, void **out) {
	if (!nrt_is(h) || !out) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	char key[256]; snprintf(key, sizeof key, "prop:%s", nrt_cstr(name));
	LOCK();
	NObj *v = nrt_geto(h, key);
	*out = v ? nrt_ref(v) : NULL;
	UNLOCK();
	if (!*out) *out = nrt_default_property(h, nrt_cstr(name));
	if (!*out) return nrt_error(N_E_ARGUMENT, "property '%s' not found", nrt_cstr(name));
	return 0;
}
NAPI int NObjectResetPropertyN(void *h, void *name) {
	char key[256]; snprintf(key, sizeof key, "prop:%s", nrt_cstr(name));
	return nrt_slot_set(h, key, 'o', 0);
}
NAPI int NObjectReset(void *h) { (void)h; return 0; }

/* ---------------------------------------------------------------- NType natives */
static int tix(void *hType) { return type_index_of_obj(hType); }
static int is_object_type(int t) { return t >= 0 && !(nt_type_table[t].traits & (NT_ENUM | NT_STRUCT | NT_CALLBACK)) && !prim_of(t) && typecode_of_name(nt_type_table[t].name) < 0; }
static int typecode(int t) {
	if (t < 0) return TCODE(OBJECT, 1);
	int c = typecode_of_name(nt_type_table[t].name);
	if (c >= 0) return c;
	if (nt_type_table[t].traits & NT_ENUM) return TCODE(INT_32, 8);
	if (nt_type_table[t].traits & NT_CALLBACK) return TCODE(POINTER, 16);
	return TCODE(OBJECT, 1); /* objects and structures */
}
#define BOOLQ(fn, expr) NAPI int fn(void *h, int32_t *r) { int t = tix(h); if (!r) return N_E_NULL_REFERENCE; if (t < 0) return nrt_error(N_E_ARGUMENT, #fn ": not a type"); *r = (expr); return 0; }
BOOLQ(NTypeIsEnum, (nt_type_table[t].traits & NT_ENUM) != 0)
BOOLQ(NTypeIsFlagsEnum, (nt_type_table[t].traits & NT_FLAGS) != 0)
BOOLQ(NTypeIsStruct, (nt_type_table[t].traits & NT_STRUCT) != 0)
BOOLQ(NTypeIsCallback, (nt_type_table[t].traits & NT_CALLBACK) != 0)
BOOLQ(NTypeIsHandle, is_object_type(t) || !strcmp(nt_type_table[t].name, "NValue") || !strcmp(nt_type_table[t].name, "NArray"))
BOOLQ(NTypeIsObject, is_object_type(t))
BOOLQ(NTypeIsPrimitive, prim_of(t) != NULL && prim_of(t)->kind != 's' && prim_of(t)->kind != 'x')
BOOLQ(NTypeIsBasic, prim_of(t) != NULL && prim_of(t)->kind != 'c')
BOOLQ(NTypeIsSignNeutral, 0)
BOOLQ(NTypeIsAbstract, 0)
BOOLQ(NTypeIsDisposable, is_object_type(t))
BOOLQ(NTypeIsCloneable, 0)
BOOLQ(NTypeIsEquatable, 1)
BOOLQ(NTypeIsComparable, 0)
BOOLQ(NTypeIsMemorySerializable, 0)
NAPI int NTypeGetTypeCode(void *h, int32_t *r) { if (!r) return N_E_NULL_REFERENCE; *r = typecode(tix(h)); return 0; }
NAPI int NTypeGetRootTypeCode(void *h, int32_t *r) { return NTypeGetTypeCode(h, r); }
NAPI int NTypeGetBaseType(void *h, void **r) { int t = tix(h); if (!r) return N_E_NULL_REFERENCE; *r = t >= 0 && nt_type_table[t].base >= 0 ? nrt_type_obj(nt_type_table[t].base) : NULL; return 0; }
NAPI int NTypeGetValueSize(void *h, size_t *r) {
	int t = tix(h); if (!r) return N_E_NULL_REFERENCE;
	const struct Prim *p = prim_of(t);
	*r = p ? p->size : t >= 0 && (nt_type_table[t].traits & NT_ENUM) ? 4 : t >= 0 && nt_type_table[t].size ? nt_type_table[t].size : sizeof(void *);
	return 0;
}
NAPI int NTypeIsAssignableFrom(void *h, void *other, int32_t *r) {
	int want = tix(h); if (!r) return N_E_NULL_REFERENCE;
	*r = 0;
	for (int t = tix(other); t >= 0; t = nt_type_table[t].base) if (t == want) { *r = 1; break; }
	return 0;
}
NAPI int NTypeIsInstanceOfType(void *h, void *obj, int32_t *r) {
	if (!r) return N_E_NULL_REFERENCE;
	*r = 0;
	if (nrt_is(obj)) for (int t = ((NObj *)obj)->tindex; t >= 0; t = nt_type_table[t].base) if (t == tix(h)) { *r = 1; break; }
	return 0;
}
NAPI int NTypeGetNameN(void *h, void **r) { int t = tix(h); if (!r) return N_E_NULL_REFERENCE; *r = nrt_str(t >= 0 ? nt_type_table[t].name : ""); return 0; }
NAPI int NTypeCreateInstance(void *h, int32_t attrs, void **r) { (void)attrs; int t = tix(h); if (!r) return N_E_NULL_REFERENCE; if (!is_object_type(t)) return nrt_not_supported(__func__); *r = nrt_new(t, 0); return 0; }

/* ---------------------------------------------------------------- values */
typedef struct { int vt, attrs; char kind; size_t size; void *data; NCb *free_, *hash, *eq; } Val;
/* kind: 'n' raw bytes, 'o' object, 's' string, 'c' callback, 'u' custom pointer */
static void val_dtor(NObj *o) {
	Val *v = o->ext;
	if (v->kind == 'o') nrt_unref(*(void **)v->data);
	else if (v->kind == 's') str_free(*(void **)v->data);
	else if (v->kind == 'c') cb_free(*(void **)v->data);
	else if (v->kind == 'u') { if (v->free_) ((int (*)(void *, void *))v->free_->proc)(*(void **)v->data, NULL); cb_free(v->free_); cb_free(v->hash); cb_free(v->eq); }
	free(v->data);
}
static NObj *val_new(int vt, char kind, const void *data, size_t size, int attrs) {
	NObj *o = nrt_new(nt_type_index("NValue"), sizeof(Val));
	Val *v = o->ext;
	v->vt = vt; v->kind = kind; v->size = size; v->attrs = attrs;
	v->data = calloc(1, size < 16 ? 16 : size);
	if (data) memcpy(v->data, data, size);
	o->dtor = val_dtor;
	return o;
}
static Val *val_of(void *h) { return nrt_is(h) && ((NObj *)h)->dtor == val_dtor ? ((NObj *)h)->ext : NULL; }

NObj *nrt_value_int(const char *type, int64_t x) {
	int t = nt_type_index(type);
	const struct Prim *p = prim_of(t);
	size_t size = p ? p->size : 4;
	char buf[8]; put_int(buf, size, x);
	return val_new(t, 'n', buf, size, 0);
}
NObj *nrt_value_double(const char *type, double x) {
	int t = nt_type_index(type);
	char buf[8]; size_t size = !strcmp(type, "NSingle") ? 4 : 8;
	put_f(buf, size, x);
	return val_new(t, 'n', buf, size, 0);
}
NObj *nrt_value_typed(const char *type, const void *data, size_t size) { return val_new(nt_type_index(type), 'n', data, size, 0); }
NObj *nrt_value_string(const char *s) { NStr *c = nrt_str(s); return val_new(nt_type_index("NString"), 's', &c, sizeof c, 0); }
NObj *nrt_value_object(void *obj) {
	NObj *v = val_new(nrt_is(obj) ? ((NObj *)obj)->tindex : nt_type_index("NObject"), 'o', &obj, sizeof obj, 0);
	nrt_ref(obj);
	return v;
}

/* numeric view of a value: returns 0 on success */
static int val_num(Val *v, int64_t *i, double *d) {
	if (v->kind == 's') {
		const char *s = nrt_cstr(*(void **)v->data);
		if (!strcasecmp(s, "true")) { *i = 1; *d = 1; return 0; }
		if (!strcasecmp(s, "false")) { *i = 0; *d = 0; return 0; }
		char *e; *d = strtod(s, &e); if (e == s) return N_E_INVALID_CAST;
		*i = (int64_t)*d; return 0;
	}
	if (v->kind != 'n') return N_E_INVALID_CAST;
	const struct Prim *p = prim_of(v->vt);
	char k = p ? p->kind : 'i';
	size_t sz = p ? (size_t)p->size : v->size;
	if (k == 'f') { *d = sz == 4 ? *(float *)v->data : *(double *)v->data; *i = (int64_t)*d; return 0; }
	switch (sz) {
	case 1: *i = k == 'u' ? (int64_t)*(uint8_t *)v->data : *(int8_t *)v->data; break;
	case 2: *i = k == 'u' ? (int64_t)*(uint16_t *)v->data : *(int16_t *)v->data; break;
	case 4: *i = k == 'u' ? (int64_t)*(uint32_t *)v->data : *(int32_t *)v->data; break;
	default: *i = *(int64_t *)v->data;
	}
	*d = (double)*i;
	return 0;
}

int nrt_value_num(void *h, int64_t *i, double *d) { Val *v = val_of(h); return v ? val_num(v, i, d) : N_E_NULL_REFERENCE; }

static int mkval(int vt, const void *data, size_t size, int attrs, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	*out = val_new(vt, 'n', data, size, attrs);
	return 0;
}
NAPI int NValueCreate(void *hType, void *ptr, size_t size, void *freeProc, int32_t attrs, void **out) {
	(void)freeProc;
	int t = tix(hType);
	if (t >= 0 && is_object_type(t) && size == sizeof(void *) && ptr) { if (!out) return N_E_NULL_REFERENCE; *out = nrt_value_object(*(void **)ptr); return 0; }
	return mkval(t, ptr, size, attrs, out);
}
#define VCREATE(fn, ctype, tname) NAPI int fn(ctype x, int32_t attrs, void **out) { return mkval(nt_type_index(tname), &x, sizeof x, attrs, out); }
VCREATE(NValueCreateFromBoolean, int32_t, "NBoolean")
VCREATE(NValueCreateFromChar, int32_t, "NWChar")
VCREATE(NValueCreateFromDouble, double, "NDouble")
VCREATE(NValueCreateFromSingle, float, "NSingle")
VCREATE(NValueCreateFromInt16, int16_t, "NInt16")
VCREATE(NValueCreateFromInt32, int32_t, "NInt32")
VCREATE(NValueCreateFromInt64, int64_t, "NInt64")
VCREATE(NValueCreateFromSByte, int8_t, "NInt8")
VCREATE(NValueCreateFromResult, int32_t, "NResult")
VCREATE(NValueCreateFromSSizeType, int64_t, "NSSizeType")
VCREATE(NValueCreateFromPointer, void *, "NPointer")
NAPI int NValueCreateFromStringN(void *s, int32_t attrs, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	void *c = s ? nrt_strn(nrt_cstr(s), ((NStr *)s)->len) : NULL;
	*out = val_new(nt_type_index("NString"), 's', &c, sizeof c, attrs);
	return 0;
}
NAPI int NValueCreateFromObject(void *hType, void *obj, int32_t attrs, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	int t = tix(hType);
	if (t < 0) t = nrt_is(obj) ? ((NObj *)obj)->tindex : nt_type_index("NObject");
	*out = val_new(t, 'o', &obj, sizeof obj, attrs);
	nrt_ref(obj);
	return 0;
}
NAPI int NValueCreateFromCallback(void *hType, void *cb, int32_t attrs, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	cb_ref(cb);
	*out = val_new(tix(hType), 'c', &cb, sizeof cb, attrs);
	return 0;
}
NAPI int NValueCreateCustomN(void *ptr, void *hFree, void *hHash, void *hEq, int32_t attrs, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	NObj *o = val_new(nt_type_index("NPointer"), 'u', &ptr, sizeof ptr, attrs);
	Val *v = o->ext;
	v->free_ = cb_ref(hFree); v->hash = cb_ref(hHash); v->eq = cb_ref(hEq);
	*out = o;
	return 0;
}
NAPI int NValueGetFree(void *h, void **out) { Val *v = val_of(h); if (!v || !out) return N_E_NULL_REFERENCE; *out = v->kind == 'u' ? cb_ref(v->free_) : NULL; return 0; }
NAPI int NValueGetAttributes(void *h, int32_t *out) { Val *v = val_of(h); if (!v || !out) return N_E_NULL_REFERENCE; *out = v->attrs; return 0; }
NAPI int NValueGetPtr(void *h, void **out) { Val *v = val_of(h); if (!v || !out) return N_E_NULL_REFERENCE; *out = v->kind == 'n' ? v->data : *(void **)v->data; return 0; }
NAPI int NValueGetSize(void *h, size_t *out) { Val *v = val_of(h); if (!v || !out) return N_E_NULL_REFERENCE; *out = v->size; return 0; }
NAPI int NValueGetTypeCode(void *h, int32_t *out) { Val *v = val_of(h); if (!v || !out) return N_E_NULL_REFERENCE; *out = typecode(v->vt); return 0; }
NAPI int NValueGetValueType(void *h, void **out) { Val *v = val_of(h); if (!v || !out) return N_E_NULL_REFERENCE; *out = nrt_type_obj(v->vt); return 0; }

#define VTO(fn, ctype, expr) NAPI int fn(void *h, int32_t attrs, void *pattern, ctype *out) { \
	(void)attrs; (void)pattern; Val *v = val_of(h); int64_t i = 0; double d = 0; \
	if (!v || !out) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL"); \
	if (val_num(v, &i, &d)) return nrt_error(N_E_INVALID_CAST, "value cannot be converted"); \
	*out = (expr); return 0; }
VTO(NValueToBoolean, int32_t, i != 0 || d != 0)
VTO(NValueToCharA, int8_t, (int8_t)i)
VTO(NValueToCharW, int32_t, (int32_t)i)
VTO(NValueToSByte, int8_t, (int8_t)i)
VTO(NValueToInt16, int16_t, (int16_t)i)
VTO(NValueToInt32, int32_t, (int32_t)i)
VTO(NValueToInt64, int64_t, i)
VTO(NValueToResult, int32_t, (int32_t)i)
VTO(NValueToSSizeType, int64_t, i)
VTO(NValueToSingle, float, (float)d)
VTO(NValueToDouble, double, d)
NAPI int NValueToPointer(void *h, int32_t attrs, void *pattern, void **out) {
	(void)attrs; (void)pattern; Val *v = val_of(h);
	if (!v || !out) return N_E_NULL_REFERENCE;
	*out = v->kind == 'n' ? (v->size >= 8 ? *(void **)v->data : NULL) : *(void **)v->data;
	return 0;
}
NAPI int NValueToString(void *h, int32_t attrs, void *pattern, void **out) {
	(void)attrs; (void)pattern; Val *v = val_of(h);
	if (!v || !out) return N_E_NULL_REFERENCE;
	if (v->kind == 's') return NStringClone(*(void **)v->data, out);
	if (v->kind == 'o') return NObjectToStringN(*(void **)v->data, NULL, out);
	int64_t i; double d; char buf[64];
	if (val_num(v, &i, &d)) return nrt_error(N_E_INVALID_CAST, "value cannot be converted to a string");
	const struct Prim *p = prim_of(v->vt);
	if (p && p->kind == 'f') snprintf(buf, sizeof buf, "%g", d);
	else if (p && p->kind == 'b') snprintf(buf, sizeof buf, "%s", i ? "True" : "False");
	else snprintf(buf, sizeof buf, "%lld", (long long)i);
	*out = nrt_str(buf);
	return 0;
}
NAPI int NValueToObject(void *h, void *hType, int32_t attrs, void *pattern, void **out) {
	(void)hType; (void)attrs; (void)pattern; Val *v = val_of(h);
	if (!out) return N_E_NULL_REFERENCE;
	if (!v) { *out = nrt_is(h) ? nrt_ref(h) : NULL; return 0; }
	if (v->kind == 'o') { *out = nrt_ref(*(void **)v->data); return 0; }
	*out = nrt_ref(h);
	return 0;
}
NAPI int NValueToValue(void *h, void *hType, int32_t attrs, void *pattern, void *ptr, size_t size) {
	(void)attrs; (void)pattern; Val *v = val_of(h);
	if (!v || !ptr) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	int t = tix(hType);
	const struct Prim *p = prim_of(t);
	if (v->kind == 'n' && (t == v->vt || !p || p->kind == 'x')) {
		memset(ptr, 0, size);
		memcpy(ptr, v->data, v->size < size ? v->size : size);
		return 0;
	}
	int64_t i; double d;
	if (val_num(v, &i, &d)) return nrt_error(N_E_INVALID_CAST, "value cannot be converted");
	if (p && p->kind == 'f') put_f(ptr, size, d); else put_int(ptr, size, i);
	return 0;
}
NAPI int NValueChangeType(void *h, void *hType, int32_t attrs, void *fmt, void **out) {
	(void)fmt; Val *v = val_of(h);
	if (!v || !out) return N_E_NULL_REFERENCE;
	int t = tix(hType);
	const struct Prim *p = prim_of(t);
	if (t == v->vt || !p) { *out = nrt_ref(h); return 0; }
	if (p->kind == 's') { void *s = NULL; int r = NValueToString(h, attrs, NULL, &s); if (r) return r; *out = val_new(t, 's', &s, sizeof s, attrs); return 0; }
	int64_t i; double d; char buf[16] = {0};
	if (val_num(v, &i, &d)) return nrt_error(N_E_INVALID_CAST, "value cannot be converted");
	if (p->kind == 'f') put_f(buf, p->size, d); else put_int(buf, p->size, i);
	*out = val_new(t, 'n', buf, p->size, attrs);
	return 0;
}

/* ---------------------------------------------------------------- buffers */
typedef struct { uint8_t *data; size_t size; int owns; } Buf;
static void buf_dtor(NObj *o) { Buf *b = o->ext; if (b->owns) free(b->data); }
static Buf *buf_of(void *h) { return nrt_is(h) && ((NObj *)h)->dtor == buf_dtor ? ((NObj *)h)->ext : NULL; }
NObj *nrt_buffer_new(const void *data, size_t size) {
	NObj *o = nrt_new(nt_type_index("NBuffer"), sizeof(Buf));
	Buf *b = o->ext;
	b->data = calloc(1, size ? size : 1); b->size = size; b->owns = 1;
	if (data) memcpy(b->data, data, size);
	o->dtor = buf_dtor;
	return o;
}
void *nrt_buffer_ptr(void *h, size_t *size) { Buf *b = buf_of(h); if (size) *size = b ? b->size : 0; return b ? b->data : NULL; }
static NObj *g_empty_buffer;
NAPI int NBufferGetEmpty(void **out) { if (!out) return N_E_NULL_REFERENCE; LOCK(); if (!g_empty_buffer) { g_empty_buffer = nrt_buffer_new(NULL, 0); g_empty_buffer->refs = -1; } UNLOCK(); *out = g_empty_buffer; return 0; }
NAPI int NBufferCreate(size_t size, void **out) { if (!out) return N_E_NULL_REFERENCE; *out = nrt_buffer_new(NULL, size); return 0; }
NAPI int NBufferCreateFromPtr(void *p, size_t size, int32_t freeMem, void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	NObj *o = nrt_buffer_new(NULL, 0); Buf *b = o->ext;
	free(b->data); b->data = p; b->size = size; b->owns = freeMem != 0;
	*out = o; return 0;
}
NAPI int NBufferCreateFromPtrEx(void *p, size_t size, int32_t memType, void **out) { (void)memType; return NBufferCreateFromPtr(p, size, 0, out); }
NAPI int NBufferCreateFromPtrWithFree(void *p, size_t size, void *freeProc, void **out) { (void)freeProc; return NBufferCreateFromPtr(p, size, 0, out); }
NAPI int NBufferCreateFromBuffer(void *src, size_t off, size_t size, void **out) {
	Buf *s = buf_of(src);
	if (!s || !out) return N_E_NULL_REFERENCE;
	if (off + size > s->size) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "range outside the buffer");
	*out = nrt_buffer_new(s->data + off, size);
	return 0;
}
NAPI int NBufferGetPtr(void *h, void **out) { Buf *b = buf_of(h); if (!b || !out) return N_E_NULL_REFERENCE; *out = b->data; return 0; }
NAPI int NBufferGetSize(void *h, size_t *out) { Buf *b = buf_of(h); if (!b || !out) return N_E_NULL_REFERENCE; *out = b->size; return 0; }
NAPI int NBufferCopy(void *src, size_t so, void *dst, size_t dof, size_t n) {
	Buf *s = buf_of(src), *d = buf_of(dst);
	if (!s || !d) return N_E_NULL_REFERENCE;
	if (so + n > s->size || dof + n > d->size) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "range outside the buffer");
	memmove(d->data + dof, s->data + so, n);
	return 0;
}
NAPI int NBufferCopyFromPtr(void *h, void *p, size_t n, size_t off) {
	Buf *b = buf_of(h); if (!b || (!p && n)) return N_E_NULL_REFERENCE;
	if (off + n > b->size) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "range outside the buffer");
	memcpy(b->data + off, p, n); return 0;
}
NAPI int NBufferCopyTo(void *h, void *dst, size_t dof) { Buf *b = buf_of(h); if (!b) return N_E_NULL_REFERENCE; return NBufferCopy(h, 0, dst, dof, b->size); }
NAPI int NBufferCopyToPtr(void *h, void *p, size_t n) {
	Buf *b = buf_of(h); if (!b || !p) return N_E_NULL_REFERENCE;
	if (n < b->size) return nrt_error(N_E_ARGUMENT, "destination too small");
	memcpy(p, b->data, b->size); return (int)b->size;
}
NAPI int NBufferCopyToPtrRange(void *h, size_t off, void *p, size_t n, size_t len) {
	Buf *b = buf_of(h); if (!b || !p) return N_E_NULL_REFERENCE;
	if (off + len > b->size || len > n) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "range outside the buffer");
	memcpy(p, b->data + off, len); return 0;
}

/* ---------------------------------------------------------------- streams */
typedef struct { int custom; Buf mem; size_t pos; NCb *procs[10]; } Stream;
enum { P_FLUSH, P_GETLEN, P_SETLEN, P_GETPOS, P_SETPOS, P_SEEK, P_READBYTE, P_READ, P_WRITEBYTE, P_WRITE };
static void stream_dtor(NObj *o) { Stream *s = o->ext; if (s->custom) for (int i = 0; i < 10; i++) cb_free(s->procs[i]); else free(s->mem.data); }
static Stream *stream_of(void *h) { return nrt_is(h) && ((NObj *)h)->dtor == stream_dtor ? ((NObj *)h)->ext : NULL; }
static NObj *memstream_new(const void *data, size_t size) {
	NObj *o = nrt_new(nt_type_index("NMemoryStream"), sizeof(Stream));
	Stream *s = o->ext;
	s->mem.data = malloc(size ? size : 1); s->mem.size = size;
	if (data) memcpy(s->mem.data, data, size);
	o->dtor = stream_dtor;
	return o;
}
NAPI int NMemoryStreamCreate(void **out) { if (!out) return N_E_NULL_REFERENCE; *out = memstream_new(NULL, 0); return 0; }
NAPI int NMemoryStreamCreateWithCapacity(size_t cap, void **out) { (void)cap; return NMemoryStreamCreate(out); }
NAPI int NMemoryStreamCreateFromBufferN(void *buf, int32_t access, int32_t own, void **out) {
	(void)access; (void)own; size_t n; void *p = nrt_buffer_ptr(buf, &n);
	if (!out) return N_E_NULL_REFERENCE;
	*out = memstream_new(p, n); return 0;
}
NAPI int NMemoryStreamGetBuffer(void *h, void **out) {
	Stream *s = stream_of(h); if (!s || s->custom || !out) return N_E_NULL_REFERENCE;
	*out = nrt_buffer_new(s->mem.data, s->mem.size); return 0;
}
NAPI int NCustomStreamCreateN(int32_t r, int32_t w, int32_t sk, void *p0, void *p1, void *p2, void *p3, void *p4, void *p5, void *p6, void *p7, void *p8, void *p9, void **out) {
	(void)r; (void)w; (void)sk;
	if (!out) return N_E_NULL_REFERENCE;
	NObj *o = nrt_new(nt_type_index("NCustomStream"), sizeof(Stream));
	Stream *s = o->ext; s->custom = 1;
	void *ps[10] = {p0, p1, p2, p3, p4, p5, p6, p7, p8, p9};
	for (int i = 0; i < 10; i++) s->procs[i] = cb_ref(ps[i]);
	o->dtor = stream_dtor;
	*out = o; return 0;
}
NAPI int NStreamRead(void *h, void *buf, size_t n, size_t *pCount) {
	Stream *s = stream_of(h); if (!s) return nrt_error(N_E_NULL_REFERENCE, "stream is NULL");
	size_t got = 0;
	if (s->custom) {
		NCb *cb = s->procs[P_READ]; if (!cb) return nrt_not_supported(__func__);
		int r = ((int (*)(void *, size_t, size_t *, void *))cb->proc)(buf, n, &got, cb->param);
		if (r < 0) return r;
	} else {
		got = s->pos < s->mem.size ? s->mem.size - s->pos : 0; if (got > n) got = n;
		memcpy(buf, s->mem.data + s->pos, got); s->pos += got;
	}
	if (pCount) *pCount = got;
	return 0;
}
NAPI int NStreamWrite(void *h, void *buf, size_t n) {
	Stream *s = stream_of(h); if (!s) return nrt_error(N_E_NULL_REFERENCE, "stream is NULL");
	if (s->custom) { NCb *cb = s->procs[P_WRITE]; if (!cb) return nrt_not_supported(__func__); return ((int (*)(void *, size_t, void *))cb->proc)(buf, n, cb->param); }
	if (s->pos + n > s->mem.size) { s->mem.data = realloc(s->mem.data, s->pos + n); s->mem.size = s->pos + n; }
	memcpy(s->mem.data + s->pos, buf, n); s->pos += n;
	return 0;
}
NAPI int NStreamGetLength(void *h, int64_t *p) {
	Stream *s = stream_of(h); if (!s || !p) return N_E_NULL_REFERENCE;
	if (s->custom) { NCb *cb = s->procs[P_GETLEN]; if (!cb) return nrt_not_supported(__func__); return ((int (*)(void *, void *))cb->proc)(p, cb->param); }
	*p = s->mem.size; return 0;
}
NAPI int NStreamGetPosition(void *h, int64_t *p) {
	Stream *s = stream_of(h); if (!s || !p) return N_E_NULL_REFERENCE;
	if (s->custom) { NCb *cb = s->procs[P_GETPOS]; if (!cb) return nrt_not_supported(__func__); return ((int (*)(void *, void *))cb->proc)(p, cb->param); }
	*p = s->pos; return 0;
}
NAPI int NStreamSetPosition(void *h, int64_t pos) {
	Stream *s = stream_of(h); if (!s) return N_E_NULL_REFERENCE;
	if (s->custom) { NCb *cb = s->procs[P_SETPOS]; if (!cb) return nrt_not_supported(__func__); return ((int (*)(int64_t, void *))cb->proc)(pos, cb->param); }
	s->pos = pos; return 0;
}
NAPI int NStreamFlush(void *h) { Stream *s = stream_of(h); if (!s) return N_E_NULL_REFERENCE; if (s->custom && s->procs[P_FLUSH]) return ((int (*)(void *))s->procs[P_FLUSH]->proc)(s->procs[P_FLUSH]->param); return 0; }
#define SCAN(fn, expr) NAPI int fn(void *h, int32_t *p) { Stream *s = stream_of(h); if (!s || !p) return N_E_NULL_REFERENCE; *p = (expr); return 0; }
SCAN(NStreamCanRead, !s->custom || s->procs[P_READ] != NULL)
SCAN(NStreamCanWrite, !s->custom || s->procs[P_WRITE] != NULL)
SCAN(NStreamCanSeek, !s->custom || s->procs[P_SETPOS] != NULL)
NAPI int NStreamWriteN(void *h, void *buf) { size_t n; void *p = nrt_buffer_ptr(buf, &n); return NStreamWrite(h, p, n); }

/* reads a whole stream (from its current position) into a malloc'd block */
uint8_t *nrt_stream_read_all(void *h, size_t *size) {
	size_t cap = 65536, n = 0, got;
	uint8_t *b = malloc(cap);
	for (;;) {
		if (n == cap) b = realloc(b, cap *= 2);
		if (NStreamRead(h, b + n, cap - n, &got) < 0) { free(b); return NULL; }
		if (!got) break;
		n += got;
	}
	*size = n;
	return b;
}

/* ---------------------------------------------------------------- asynchronous operations */
/* an operation's work runs on a thread of its own: STARTED until the work ends (COMPLETED with its result) or
 * until a cancel (CANCELED at once; the work, which sees it through NAsyncOperationIsCanceled, ends soon after);
 * the Completed handlers are called once, when it completes */
#ifndef E_NAsyncStatus_COMPLETED
#define E_NAsyncStatus_STARTED 1
#define E_NAsyncStatus_COMPLETED 2
#define E_NAsyncStatus_CANCELED 3
#endif
#ifndef E_NAsyncStatus_FAULTED
#define E_NAsyncStatus_FAULTED 4
#endif
static pthread_mutex_t g_async_mu = PTHREAD_MUTEX_INITIALIZER; /* with g_async_cv: a wait for any completion */
static pthread_cond_t g_async_cv = PTHREAD_COND_INITIALIZER;

static int async_done(void *h) { return nrt_geti(h, "Status", 0) != E_NAsyncStatus_STARTED; }

/* a started operation ends (once): its status and result, then the waiters and the Completed handlers hear it */
static void async_complete(NObj *o, int status, NObj *result) {
	NCb *cbs[64]; int n = 0;
	LOCK();
	int started = nrt_geti(o, "Status", 0) == E_NAsyncStatus_STARTED;
	if (started) {
		nrt_seto(o, "Result", result);
		nrt_slot_set(o, "Status", 'i', status);
		for (Handler *x = o->handlers; x && n < 64; x = x->next) if (!strcmp(x->key, "Completed")) cbs[n++] = cb_ref(x->cb);
	}
	UNLOCK();
	if (!started) return;
	pthread_mutex_lock(&g_async_mu);
	pthread_cond_broadcast(&g_async_cv);
	pthread_mutex_unlock(&g_async_mu);
	for (int i = 0; i < n; i++) { ((int (*)(void *, void *))cbs[i]->proc)(o, cbs[i]->param); cb_free(cbs[i]); }
}

struct AsyncRun { NObj *op; nrt_async_fn fn; void *arg; };
static void *async_thread(void *p) {
	struct AsyncRun *r = p;
	/* attached to the VM (when there is one) as a caller's thread is: settings and callbacks reach Java */
	JNIEnv *je = NULL;
	int attached = g_vm && (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&je, NULL) == JNI_OK;
	NObj *result = r->fn(r->op, r->arg);
	async_complete(r->op, E_NAsyncStatus_COMPLETED, result);
	nrt_unref(result);
	nrt_unref(r->op);
	free(r);
	nrt_clear_error();
	if (attached) (*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}
NObj *nrt_async_run(nrt_async_fn fn, void *arg) {
	NObj *o = nrt_new(nt_type_index("NAsyncOperation"), 0);
	nrt_seto(o, "Result", NULL);
	nrt_slot_set(o, "Status", 'i', E_NAsyncStatus_STARTED);
	struct AsyncRun *r = malloc(sizeof *r);
	r->op = nrt_ref(o); r->fn = fn; r->arg = arg;
	pthread_t t;
	pthread_attr_t a;
	pthread_attr_init(&a);
	pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
	pthread_create(&t, &a, async_thread, r);
	pthread_attr_destroy(&a);
	return o;
}
NAPI int NAsyncOperationAddCompleted(void *h, void *cb) {
	if (!nrt_is(h)) return N_E_NULL_REFERENCE;
	LOCK();
	int r = nrt_handler_add(h, "Completed", cb), done = async_done(h);
	UNLOCK();
	if (r || !cb || !done) return r;
	/* already complete: the new listener hears it at once */
	NCb *c = cb;
	((int (*)(void *, void *))c->proc)(h, c->param);
	return 0;
}
NAPI int NAsyncOperationRemoveCompleted(void *h, void *cb) { return nrt_handler_remove(h, "Completed", cb); }
NAPI int NAsyncOperationGetResult(void *h, void **p) { return nrt_slot_get(h, "Result", 'o', p, 8); }
NAPI int NAsyncOperationGetError(void *h, void **p) { return nrt_slot_get(h, "Error", 'o', p, 8); }
NAPI int NAsyncOperationGetStatus(void *h, int32_t *p) { return nrt_slot_get(h, "Status", 'i', p, 4); }
NAPI int NAsyncOperationIsCompleted(void *h, int32_t *p) { if (!p) return N_E_NULL_REFERENCE; *p = async_done(h); return 0; }
NAPI int NAsyncOperationIsCanceled(void *h, int32_t *p) { if (!p) return N_E_NULL_REFERENCE; *p = nrt_geti(h, "Status", 0) == E_NAsyncStatus_CANCELED; return 0; }
NAPI int NAsyncOperationIsFaulted(void *h, int32_t *p) { if (!p) return N_E_NULL_REFERENCE; *p = nrt_geto(h, "Error") != NULL; return 0; }
NAPI int NAsyncOperationCancel(void *h, int32_t stop) { (void)stop; async_complete(h, E_NAsyncStatus_CANCELED, NULL); return 0; }
/* the index of a completed operation of ops, or -1 when none completed within timeout ms (negative: no limit) */
NAPI int NAsyncOperationWaitAnyTimed(void **ops, int32_t n, int32_t t, int32_t *idx) {
	if (!idx) return N_E_NULL_REFERENCE;
	struct timespec end;
	int timedout = 0;
	clock_gettime(CLOCK_REALTIME, &end);
	end.tv_sec += t / 1000; end.tv_nsec += (t % 1000) * 1000000L;
	if (end.tv_nsec >= 1000000000L) { end.tv_sec++; end.tv_nsec -= 1000000000L; }
	pthread_mutex_lock(&g_async_mu);
	for (;;) {
		*idx = -1;
		for (int i = 0; i < n && *idx < 0; i++) if (async_done(ops[i])) *idx = i;
		if (*idx >= 0 || n <= 0 || timedout) break;
		if (t < 0) pthread_cond_wait(&g_async_cv, &g_async_mu);
		else timedout = pthread_cond_timedwait(&g_async_cv, &g_async_mu, &end) != 0;
	}
	pthread_mutex_unlock(&g_async_mu);
	return 0;
}
NAPI int NAsyncOperationWaitAny(void **ops, int32_t n, int32_t *idx) { return NAsyncOperationWaitAnyTimed(ops, n, -1, idx); }

/* ---------------------------------------------------------------- pair structures (two pointer-sized slots) */
NAPI int NNameValuePairCreateN(void *key, void *value, void **p) { if (!p) return N_E_NULL_REFERENCE; NStringClone(key, &p[0]); p[1] = value ? nrt_ref(value) : NULL; return 0; }
NAPI int NNameValuePairDispose(void **p) { if (p) { str_free(p[0]); nrt_unref(p[1]); p[0] = p[1] = NULL; } return 0; }
NAPI int NKeyValuePairCreate(void *key, void *value, void **p) { if (!p) return N_E_NULL_REFERENCE; p[0] = key ? nrt_ref(key) : NULL; p[1] = value ? nrt_ref(value) : NULL; return 0; }
NAPI int NKeyValuePairDispose(void **p) { if (p) { nrt_unref(p[0]); nrt_unref(p[1]); p[0] = p[1] = NULL; } return 0; }
NAPI int NNameStringPairCreateN(void *key, void *value, void **p) { if (!p) return N_E_NULL_REFERENCE; NStringClone(key, &p[0]); NStringClone(value, &p[1]); return 0; }
NAPI int NNameStringPairDispose(void **p) { if (p) { str_free(p[0]); str_free(p[1]); p[0] = p[1] = NULL; } return 0; }

/* plugins: the plug-in manager and module registration are in plugins.c */

/* ---------------------------------------------------------------- modules: one immortal object per library */
int nrt_module_of(const char *name, void **out) {
	static NObj *mods[16]; static const char *names[16];
	if (!out) return N_E_NULL_REFERENCE;
	LOCK();
	int i = 0;
	while (i < 16 && names[i] && strcmp(names[i], name)) i++;
	if (i < 16 && !names[i]) {
		NObj *m = nrt_new(nt_type_index("NModule"), 0);
		m->refs = -1;
		NStr *n = nrt_str(name), *c = nrt_str("stand-in");
		nrt_slot_set(m, "Name", 's', (int64_t)(intptr_t)n); nrt_slot_set(m, "Title", 's', (int64_t)(intptr_t)n);
		nrt_slot_set(m, "Product", 's', (int64_t)(intptr_t)n); nrt_slot_set(m, "Company", 's', (int64_t)(intptr_t)c);
		str_free(n); str_free(c);
		nrt_slot_set(m, "VersionMajor", 'i', 1);
		names[i] = name; mods[i] = m;
	}
	*out = i < 16 ? mods[i] : NULL;
	UNLOCK();
	return i < 16 ? 0 : nrt_not_supported(name);
}

/* ---------------------------------------------------------------- misc core */
NAPI int NCoreOnExitEx(int32_t flush) { (void)flush; return 0; }
NAPI int NCoreOnThreadExit(void) { nrt_clear_error(); return 0; }
NAPI int NCoreAddErrorSuppressed(void *cb) { (void)cb; return 0; }
NAPI int NCoreRemoveErrorSuppressed(void *cb) { (void)cb; return 0; }
