/* Stand-in for the SDK's native libraries (NCore and the libraries built on it): the shared object model
 * used by the hand-written parts (nrt.c, media.c, engine.c) and by the generated defaults (gen_natives.c). */
#ifndef NRT_H
#define NRT_H
#include <stdint.h>
#include <stddef.h>
#include <string.h>
#include <stdlib.h>

#define EXPORT __attribute__((visibility("default")))
#define NAPI EXPORT

/* error codes */
#define N_E_FAILED -1
#define N_E_NULL_REFERENCE -2
#define N_E_OUT_OF_MEMORY -3
#define N_E_NOT_IMPLEMENTED -5
#define N_E_NOT_SUPPORTED -6
#define N_E_ARGUMENT -7
#define N_E_ARGUMENT_OUT_OF_RANGE -8
#define N_E_INVALID_OPERATION -9
#define N_E_INVALID_CAST -10
#define N_E_IO -14
#define N_E_END_OF_STREAM -15
#define N_E_FILE_NOT_FOUND -19
#define N_E_TIMEOUT -30
#define N_E_OPERATION_CANCELED -34

#define NT_ENUM 1
#define NT_FLAGS 2
#define NT_STRUCT 4
#define NT_CALLBACK 8

typedef struct { const char *name; int base; int traits; int size; } NTypeInfo;
extern const NTypeInfo nt_type_table[];
extern const int nt_type_count;
int nt_type_index(const char *name);

typedef struct NObj NObj;
typedef struct Slot Slot;
typedef struct List List;
typedef struct Handler Handler;
struct NObj {
	uint32_t magic;
	int tindex;              /* index in nt_type_table, -1 unknown */
	int refs;                /* < 0: immortal */
	int flags;
	Slot *slots;
	List *lists;
	Handler *handlers;
	void *ext;               /* type-specific data */
	void (*dtor)(NObj *);    /* frees ext */
	NObj *owner;             /* weak */
};
#define NOBJ_MAGIC 0x4e4f424au

typedef struct NCb {
	uint32_t magic; int refs;
	void *proc, *param, *freeProc, *hashProc, *equalsProc;
} NCb;

typedef struct NStr { uint32_t magic; int len; char data[]; } NStr;

/* objects */
NObj *nrt_new(int tindex, size_t extsize);
NObj *nrt_new_named(const char *type);
int nrt_is(void *h);
NObj *nrt_ref(void *h);
void nrt_unref(void *h);
int nrt_type_named(const char *name);
NObj *nrt_type_obj(int tindex);
int nrt_is_a(void *h, const char *type);
int nrt_typeof(int tindex, void **out);
int nrt_create_typed(int tindex, void **out);
int nrt_module_of(const char *name, void **out);
/* errors */
int nrt_error(int code, const char *fmt, ...);
int nrt_not_supported(const char *fn);
void nrt_clear_error(void);
/* strings */
NStr *nrt_str(const char *s);
NStr *nrt_strn(const char *s, size_t n);
const char *nrt_cstr(void *h);
/* slots */
int nrt_slot_get(void *h, const char *key, char kind, void *out, size_t size);
int nrt_slot_set(void *h, const char *key, char kind, int64_t value);
int nrt_slot_setd(void *h, const char *key, double value);
int nrt_slot_setb(void *h, const char *key, const void *p, size_t size);
int64_t nrt_geti(void *h, const char *key, int64_t def);
double nrt_getf(void *h, const char *key, double def);
NObj *nrt_geto(void *h, const char *key);   /* borrowed */
const char *nrt_gets(void *h, const char *key);
void nrt_seto(void *h, const char *key, void *o); /* refs o */
/* lists */
List *nrt_list(void *h, const char *key, char kind);
int nrt_list_count(void *h, const char *key, int32_t *out);
int nrt_list_n(void *h, const char *key);
int64_t nrt_list_at(void *h, const char *key, int i); /* raw element, borrowed */
int nrt_list_get(void *h, const char *key, int i, char kind, void *out, size_t size);
int nrt_list_getall(void *h, const char *key, void **pArr, int32_t *pCount);
int nrt_list_insert(void *h, const char *key, int i, char kind, int64_t v, int32_t *pIndex);
int nrt_list_set(void *h, const char *key, int i, char kind, int64_t v);
int nrt_list_remove(void *h, const char *key, int i, int n);
int nrt_list_clear(void *h, const char *key);
/* handlers and callbacks */
int nrt_handler_add(void *h, const char *ev, void *cb);
int nrt_handler_remove(void *h, const char *ev, void *cb);
typedef int (*nrt_fire_fn)(NCb *cb, void *arg);
int nrt_fire(void *h, const char *ev, nrt_fire_fn fn, void *arg);
void nrt_property_changed(void *h, const char *name);
/* values */
NObj *nrt_value_int(const char *type, int64_t v);
NObj *nrt_value_object(void *o);
NObj *nrt_value_typed(const char *type, const void *data, size_t size);
NObj *nrt_value_double(const char *type, double x);
NObj *nrt_value_string(const char *s);
int nrt_value_num(void *h, int64_t *i, double *d);
/* settings: Java system property, else environment variable; returns 1 if set */
int nrt_setting(const char *prop, const char *env, char *out, size_t size);
NObj *nrt_last_error_ref(void);
uint8_t *nrt_stream_read_all(void *h, size_t *size);
/* buffers */
NObj *nrt_buffer_new(const void *data, size_t size);
void *nrt_buffer_ptr(void *h, size_t *size);
/* async: fn(op, arg) runs on a thread of its own; its result (+1, or NULL) completes the operation */
typedef NObj *(*nrt_async_fn)(NObj *op, void *arg);
NObj *nrt_async_run(nrt_async_fn fn, void *arg);
/* memory */
void *nrt_alloc_handles(NObj **items, int n); /* NAlloc'd array of +1 refs */
#endif
