/* Stand-in for the SDK's NPropertyBag natives (NCore): an ordered list of name -> value pairs (values are
 * NObjects, usually NValues), names compared case-insensitively, kept in the object's "Key"/"Value" lists. */
#include "nrt.h"
#include <strings.h>

int NNameValuePairCreateN(void *key, void *value, void **p);
int NObjectSetPropertyN(void *h, void *name, void *value);

static int find(void *bag, void *name) {
	for (int i = nrt_list_n(bag, "Key") - 1; i >= 0; i--)
		if (!strcasecmp(nrt_cstr((void *)(intptr_t)nrt_list_at(bag, "Key", i)), nrt_cstr(name))) return i;
	return -1;
}
static int add(void *bag, void *name, void *value) {
	int r = nrt_list_insert(bag, "Key", -1, 's', (int64_t)(intptr_t)name, NULL);
	return r < 0 ? r : nrt_list_insert(bag, "Value", -1, 'o', (int64_t)(intptr_t)value, NULL);
}
NAPI int NPropertyBagAddN(void *bag, void *name, void *value) {
	if (!nrt_is(bag) || !name) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	return find(bag, name) >= 0 ? nrt_error(N_E_ARGUMENT, "'%s' is already in the bag", nrt_cstr(name)) : add(bag, name, value);
}
NAPI int NPropertyBagAddPair(void *bag, void **pair) {
	if (!pair) return nrt_error(N_E_NULL_REFERENCE, "pair is NULL");
	return NPropertyBagAddN(bag, pair[0], pair[1]);
}
NAPI int NPropertyBagSetN(void *bag, void *name, void *value) {
	if (!nrt_is(bag) || !name) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	int i = find(bag, name);
	return i >= 0 ? nrt_list_set(bag, "Value", i, 'o', (int64_t)(intptr_t)value) : add(bag, name, value);
}
NAPI int NPropertyBagTryGetN(void *bag, void *name, void **value, int32_t *found) {
	if (!value || !found) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	int i = find(bag, name);
	*value = NULL;
	*found = i >= 0;
	return i >= 0 ? nrt_list_get(bag, "Value", i, 'o', value, sizeof *value) : 0;
}
NAPI int NPropertyBagGetN(void *bag, void *name, void **value) {
	int32_t found = 0;
	int r = NPropertyBagTryGetN(bag, name, value, &found);
	return r < 0 || found ? r : nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "'%s' is not in the bag", nrt_cstr(name));
}
NAPI int NPropertyBagContainsN(void *bag, void *name, int32_t *found) {
	if (!found) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*found = find(bag, name) >= 0;
	return 0;
}
NAPI int NPropertyBagRemoveAt(void *bag, int32_t i) {
	int r = nrt_list_remove(bag, "Key", i, 1);
	return r < 0 ? r : nrt_list_remove(bag, "Value", i, 1);
}
NAPI int NPropertyBagRemoveN(void *bag, void *name, int32_t *removed) {
	if (!removed) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	int i = find(bag, name);
	*removed = i >= 0;
	return i >= 0 ? NPropertyBagRemoveAt(bag, i) : 0;
}
NAPI int NPropertyBagClear(void *bag) {
	int r = nrt_list_clear(bag, "Key");
	return r < 0 ? r : nrt_list_clear(bag, "Value");
}
NAPI int NPropertyBagGetCount(void *bag, int32_t *n) { return nrt_list_count(bag, "Key", n); }
NAPI int NPropertyBagGetKey(void *bag, int32_t i, void **name) { return nrt_list_get(bag, "Key", i, 's', name, sizeof *name); }
NAPI int NPropertyBagGetKeys(void *bag, void **arr, int32_t *n) { return nrt_list_getall(bag, "Key", arr, n); }
NAPI int NPropertyBagGetValue(void *bag, int32_t i, void **value) { return nrt_list_get(bag, "Value", i, 'o', value, sizeof *value); }
NAPI int NPropertyBagGetValues(void *bag, void **arr, int32_t *n) { return nrt_list_getall(bag, "Value", arr, n); }
NAPI int NPropertyBagGetAt(void *bag, int32_t i, void **pair) {
	if (i < 0 || i >= nrt_list_n(bag, "Key")) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "index %d is out of range", i);
	return NNameValuePairCreateN((void *)(intptr_t)nrt_list_at(bag, "Key", i), (void *)(intptr_t)nrt_list_at(bag, "Value", i), pair);
}
NAPI int NPropertyBagToArray(void *bag, void **arr, int32_t *n) {
	if (!nrt_is(bag) || !arr || !n) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*n = nrt_list_n(bag, "Key");
	void **pairs = malloc(2 * sizeof(void *) * (*n ? *n : 1));
	for (int i = 0; i < *n; i++) NPropertyBagGetAt(bag, i, pairs + 2 * i);
	*arr = pairs;
	return 0;
}
NAPI int NPropertyBagCopyTo(void *bag, void *other) {
	int r = 0;
	for (int i = 0; r >= 0 && i < nrt_list_n(bag, "Key"); i++)
		r = NPropertyBagSetN(other, (void *)(intptr_t)nrt_list_at(bag, "Key", i), (void *)(intptr_t)nrt_list_at(bag, "Value", i));
	return r;
}
NAPI int NPropertyBagApplyTo(void *bag, void *target) {
	int r = 0;
	for (int i = 0; r >= 0 && i < nrt_list_n(bag, "Key"); i++)
		r = NObjectSetPropertyN(target, (void *)(intptr_t)nrt_list_at(bag, "Key", i), (void *)(intptr_t)nrt_list_at(bag, "Value", i));
	return r;
}
