/* Stand-in for the SDK's native plug-in host (NCore, NDevices): NModuleRegister obtains a module from its
 * create callback; the device manager's plug-in manager plugs each module Java adds, handing it the device
 * manager's host interface 1.4 (six callbacks); the devices a module adds through it are listed by every
 * device manager (engine.c's dm_refresh calls plugins_sync_devices), and connecting to a device goes to
 * the module's own interface (NDMInterfaceV1, whose pointer follows the version range the module set).
 * Also the connect parameters: the descriptors a module builds and the parameter bag made from them. */
#include "nrt.h"
#include "gen_enums.h"
#include <stdio.h>
#include <strings.h>

#ifndef E_NPluginState_PLUGGED
#define E_NPluginState_PLUGGED 1
#define E_NPluginState_UNPLUGGED 2
#endif
#define HOST_VERSION 0x0104 /* NVersion 1.4: major << 8 | minor */
/* slots of the module interface table (NDMInterfaceV1Data.getFieldOrder) */
enum { DM_GET_DEVICE_TYPE = 6, DM_GET_DEVICE_ID = 8, DM_GET_DEVICE_DISPLAY_NAME = 9,
	DM_IS_CONNECT_TO_DEVICE_SUPPORTED = 36, DM_GET_CONNECT_TO_DEVICE_PARAMETERS = 37, DM_CONNECT_TO_DEVICE = 38 };
int NDeviceManagerGetPluginManager(void **out);
void NStringFree(void *h);

NAPI int NModuleRegister(void *createProc, void **phModule) {
	if (!createProc || !phModule) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*phModule = NULL;
	return ((int (*)(void **))createProc)(phModule);
}

/* each version entry is two pointer-sized slots: the NVersionRange (an int) and the interface table */
NAPI int NPluginModuleSetInterfaceVersions(void *module, void *versions, int32_t count) {
	if (count < 0 || (count && !versions)) return nrt_error(N_E_ARGUMENT, "interface versions");
	return nrt_slot_setb(module, "InterfaceVersions", versions, (size_t)count * 2 * sizeof(void *));
}

static void **plugin_interface(void *plugin, int32_t *range) {
	void *entry[2] = {0, 0};
	nrt_slot_get(nrt_geto(plugin, "Module"), "InterfaceVersions", 'b', entry, sizeof entry);
	if (range) *range = *(int32_t *)&entry[0];
	return entry[1];
}

static int index_of(void *h, const char *list, void *item) {
	for (int i = nrt_list_n(h, list) - 1; i >= 0; i--) if ((void *)(intptr_t)nrt_list_at(h, list, i) == item) return i;
	return -1;
}
static NObj *device_of(void *plugin, void *hDevice) {
	for (int i = 0; i < nrt_list_n(plugin, "Device"); i++) {
		NObj *d = (NObj *)(intptr_t)nrt_list_at(plugin, "Device", i);
		if ((void *)(intptr_t)nrt_geti(d, "Handle", 0) == hDevice) return d;
	}
	return NULL;
}
static NObj *plugin_at(int i) {
	void *pm; NDeviceManagerGetPluginManager(&pm);
	return (NObj *)(intptr_t)nrt_list_at(pm, "Plugin", i);
}
static int plugin_count(void) { void *pm; NDeviceManagerGetPluginManager(&pm); return nrt_list_n(pm, "Plugin"); }

/* ---------------------------------------------------------------- host interface V1 (NDMHostInterfaceV1Data) */
static int host_is_driver_loaded(void *name, int32_t *loaded) {
	if (!loaded) return N_E_NULL_REFERENCE;
	*loaded = 0;
	for (int i = 0; i < plugin_count(); i++) {
		const char *n = nrt_gets(nrt_geto(plugin_at(i), "Module"), "PluginName");
		if (n && !strcmp(n, nrt_cstr(name)) && nrt_geti(plugin_at(i), "State", 0) == E_NPluginState_PLUGGED) *loaded = 1;
	}
	return 0;
}
static int host_add_device(void *hDevice, void *plugin, void *cookie) {
	(void)cookie;
	void **itf = plugin_interface(plugin, NULL), *id = NULL, *name = NULL;
	int32_t types = 0;
	int r = ((int (*)(void *, int32_t *))itf[DM_GET_DEVICE_TYPE])(hDevice, &types);
	if (r >= 0) r = ((int (*)(void *, void **))itf[DM_GET_DEVICE_ID])(hDevice, &id);
	if (r >= 0) r = ((int (*)(void *, void **))itf[DM_GET_DEVICE_DISPLAY_NAME])(hDevice, &name);
	if (r >= 0) {
		NObj *d = nrt_new(nt_type_index(types & E_NDeviceType_IRIS_SCANNER ? "NIrisScanner" : types & E_NDeviceType_FINGER_SCANNER ? "NFingerScanner"
			: types & E_NDeviceType_PALM_SCANNER ? "NPalmScanner" : types & E_NDeviceType_FSCANNER ? "NFScanner"
			: types & E_NDeviceType_CAMERA ? "NCamera" : types & E_NDeviceType_MICROPHONE ? "NMicrophone" : "NDevice"), 0);
		nrt_slot_set(d, "Handle", 'p', (int64_t)(intptr_t)hDevice);
		nrt_slot_set(d, "Plugin", 'p', (int64_t)(intptr_t)plugin);
		nrt_slot_set(d, "DeviceType", 'i', types);
		nrt_slot_set(d, "Id", 's', (int64_t)(intptr_t)id);
		nrt_slot_set(d, "DisplayName", 's', (int64_t)(intptr_t)name);
		nrt_slot_set(d, "Available", 'i', 1);
		nrt_list_insert(plugin, "Device", -1, 'o', (int64_t)(intptr_t)d, NULL);
		nrt_unref(d);
	}
	NStringFree(id); NStringFree(name);
	return r;
}
static int host_lose_device(void *hDevice, void *plugin, void *cookie) {
	(void)cookie;
	NObj *d = device_of(plugin, hDevice);
	return d ? nrt_slot_set(d, "Available", 'i', 0) : nrt_error(N_E_ARGUMENT, "device not found");
}
static int host_remove_device(void *hDevice, void *plugin, void *cookie) {
	(void)cookie;
	NObj *d = device_of(plugin, hDevice);
	return d ? nrt_list_remove(plugin, "Device", index_of(plugin, "Device", d), 1) : nrt_error(N_E_ARGUMENT, "device not found");
}
static int host_device_property_changed(void *hDevice, void *plugin, void *name, void *value) {
	(void)value;
	NObj *d = device_of(plugin, hDevice);
	if (!d) return nrt_error(N_E_ARGUMENT, "device not found");
	nrt_property_changed(d, nrt_cstr(name));
	return 0;
}
static int host_is_device_present(void *driver, void *deviceId, void *parentId, int32_t *present) {
	(void)driver; (void)parentId;
	if (!present) return N_E_NULL_REFERENCE;
	*present = 0;
	for (int i = 0; i < plugin_count(); i++)
		for (int k = 0; k < nrt_list_n(plugin_at(i), "Device"); k++) {
			const char *id = nrt_gets((void *)(intptr_t)nrt_list_at(plugin_at(i), "Device", k), "Id");
			if (id && !strcmp(id, nrt_cstr(deviceId))) *present = 1;
		}
	return 0;
}
static void *host_interface[6] = {host_is_driver_loaded, host_add_device, host_lose_device, host_remove_device,
	host_device_property_changed, host_is_device_present};

/* ---------------------------------------------------------------- the plug-in manager plugs what Java adds */
NAPI int NPluginManagerAddPluginWithModuleN(void *manager, void *module, void *fileName, void **out) {
	if (!manager) NDeviceManagerGetPluginManager(&manager);
	if (!nrt_is(manager) || !nrt_is(module) || !out) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	NObj *plugin = nrt_new(nt_type_index("NPlugin"), 0);
	nrt_seto(plugin, "Module", module);
	nrt_slot_set(plugin, "FileName", 's', (int64_t)(intptr_t)fileName);
	int32_t range = 0;
	void *plug = (void *)(intptr_t)nrt_geti(module, "Plug", 0);
	plugin_interface(plugin, &range);
	int version = (range & 0xffff) < HOST_VERSION ? range & 0xffff : HOST_VERSION;
	int r = plug && (range >> 16) <= version && version >> 8 == HOST_VERSION >> 8
		? ((int (*)(void *, int16_t, void *, void *))plug)(fileName, (int16_t)version, host_interface, plugin)
		: nrt_error(N_E_NOT_SUPPORTED, "no common interface version");
	if (r < 0 && getenv("NRT_DEBUG")) fprintf(stderr, "plug %s: %d\n", nrt_gets(module, "PluginName"), r);
	nrt_clear_error();
	nrt_slot_set(plugin, "State", 'i', r < 0 ? E_NPluginState_UNPLUGGED : E_NPluginState_PLUGGED);
	nrt_list_insert(manager, "Plugin", -1, 'o', (int64_t)(intptr_t)plugin, NULL);
	*out = plugin;
	return 0;
}

/* every device manager lists the devices of the plugged modules (of its device types) */
void plugins_sync_devices(void *dm) {
	int types = (int)nrt_geti(dm, "DeviceTypes", 0);
	for (int i = nrt_list_n(dm, "Device") - 1; i >= 0; i--) {
		NObj *d = (NObj *)(intptr_t)nrt_list_at(dm, "Device", i);
		void *plugin = (void *)(intptr_t)nrt_geti(d, "Plugin", 0);
		if (plugin && (index_of(plugin, "Device", d) < 0 || (types && !(nrt_geti(d, "DeviceType", 0) & types))))
			nrt_list_remove(dm, "Device", i, 1);
	}
	for (int i = 0; i < plugin_count(); i++)
		for (int k = 0; nrt_geti(plugin_at(i), "State", 0) == E_NPluginState_PLUGGED && k < nrt_list_n(plugin_at(i), "Device"); k++) {
			NObj *d = (NObj *)(intptr_t)nrt_list_at(plugin_at(i), "Device", k);
			if ((!types || (nrt_geti(d, "DeviceType", 0) & types)) && index_of(dm, "Device", d) < 0)
				nrt_list_insert(dm, "Device", -1, 'o', (int64_t)(intptr_t)d, NULL);
		}
}

/* ---------------------------------------------------------------- device manager calls that go to a module */
static void **module_interface(void *plugin) {
	void **itf = plugin_interface(plugin, NULL);
	if (!itf) nrt_error(N_E_INVALID_OPERATION, "the plugin has no device manager interface");
	return itf;
}
NAPI int NDeviceManagerIsConnectToDeviceSupported(void *plugin, int32_t *out) {
	void **itf = module_interface(plugin);
	return itf ? ((int (*)(int32_t *))itf[DM_IS_CONNECT_TO_DEVICE_SUPPORTED])(out) : N_E_INVALID_OPERATION;
}
NAPI int NDeviceManagerGetConnectToDeviceParameters(void *plugin, void **arr, int32_t *n) {
	void **itf = module_interface(plugin);
	return itf ? ((int (*)(void **, int32_t *))itf[DM_GET_CONNECT_TO_DEVICE_PARAMETERS])(arr, n) : N_E_INVALID_OPERATION;
}
/* the module adds the device it connects to through the host interface (the host adds it if the module did not) */
NAPI int NDeviceManagerConnectToDevice(void *dm, void *plugin, void *parameters, void **out) {
	void **itf = module_interface(plugin), *hDevice = NULL;
	if (!itf || !out) return itf ? nrt_error(N_E_NULL_REFERENCE, "phDevice is NULL") : N_E_INVALID_OPERATION;
	int r = ((int (*)(void *, void **, void *))itf[DM_CONNECT_TO_DEVICE])(parameters, &hDevice, dm);
	if (r < 0) return r;
	if (hDevice && !device_of(plugin, hDevice) && (r = host_add_device(hDevice, plugin, NULL)) < 0) return r;
	plugins_sync_devices(dm);
	*out = hDevice ? nrt_ref(device_of(plugin, hDevice)) : NULL;
	return 0;
}

/* ---------------------------------------------------------------- the connect parameters a module describes */
typedef struct { void *key, *value; } NamePair; /* NNameValuePairData */
int NNameValuePairCreateN(void *key, void *value, void **p);
NAPI int NCustomParameterDescriptorCreate(void *name, void *type, int32_t attributes, void *description, void *defaultValue,
		void *minValue, void *maxValue, NamePair *options, int32_t optionCount, void *data, void **out) {
	if (!name || !type || !out || (optionCount && !options)) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	NObj *d = nrt_new(nt_type_index("NCustomParameterDescriptor"), 0);
	nrt_slot_set(d, "Name", 's', (int64_t)(intptr_t)name);
	nrt_seto(d, "ParameterType", type);
	nrt_slot_set(d, "Attributes", 'i', attributes);
	nrt_slot_set(d, "Description", 's', (int64_t)(intptr_t)description);
	nrt_seto(d, "DefaultValue", defaultValue);
	nrt_seto(d, "MinValue", minValue);
	nrt_seto(d, "MaxValue", maxValue);
	nrt_seto(d, "Data", data);
	for (int i = 0; i < optionCount; i++) {
		nrt_list_insert(d, "StdValueName", -1, 's', (int64_t)(intptr_t)options[i].key, NULL);
		nrt_list_insert(d, "StdValue", -1, 'o', (int64_t)(intptr_t)options[i].value, NULL);
	}
	*out = d;
	return 0;
}
NAPI int NParameterDescriptorGetStdValue(void *h, int32_t i, void **pair) {
	if (i < 0 || i >= nrt_list_n(h, "StdValue")) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "index %d is out of range", i);
	return NNameValuePairCreateN((void *)(intptr_t)nrt_list_at(h, "StdValueName", i), (void *)(intptr_t)nrt_list_at(h, "StdValue", i), pair);
}
NAPI int NParameterDescriptorGetStdValues(void *h, void **arr, int32_t *n) {
	if (!arr || !n) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*n = nrt_list_n(h, "StdValue");
	void **pairs = malloc(sizeof(NamePair) * (*n ? *n : 1));
	for (int i = 0; i < *n; i++) NParameterDescriptorGetStdValue(h, i, pairs + 2 * i);
	*arr = pairs;
	return 0;
}

/* a parameter bag: the descriptors' names, each with a value (the descriptor's default until set) */
int NPropertyBagCreate(void **out);
int NPropertyBagSetN(void *bag, void *name, void *value);
int NPropertyBagGetCount(void *bag, int32_t *n);
int NPropertyBagGetKey(void *bag, int32_t i, void **name);
int NPropertyBagGetValue(void *bag, int32_t i, void **value);
NAPI int NParameterBagCreate(void **descriptors, int32_t count, void **out) {
	if (!out || (count && !descriptors)) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	NObj *bag = nrt_new(nt_type_index("NParameterBag"), 0);
	for (int i = 0; i < count; i++) {
		NStr *name = nrt_str(nrt_gets(descriptors[i], "Name"));
		nrt_list_insert(bag, "Key", -1, 's', (int64_t)(intptr_t)name, NULL);
		nrt_list_insert(bag, "Value", -1, 'o', (int64_t)(intptr_t)nrt_geto(descriptors[i], "DefaultValue"), NULL);
		NStringFree(name);
	}
	*out = bag;
	return 0;
}
static int bag_index(void *bag, void *name) {
	for (int i = nrt_list_n(bag, "Key") - 1; i >= 0; i--)
		if (!strcasecmp(nrt_cstr((void *)(intptr_t)nrt_list_at(bag, "Key", i)), nrt_cstr(name))) return i;
	return -1;
}
NAPI int NParameterBagGetCount(void *bag, int32_t *n) { return nrt_list_count(bag, "Key", n); }
NAPI int NParameterBagGetKey(void *bag, int32_t i, void **name) { return nrt_list_get(bag, "Key", i, 's', name, sizeof *name); }
NAPI int NParameterBagGetKeys(void *bag, void **arr, int32_t *n) { return nrt_list_getall(bag, "Key", arr, n); }
NAPI int NParameterBagGetValue(void *bag, int32_t i, void **value) { return nrt_list_get(bag, "Value", i, 'o', value, sizeof *value); }
NAPI int NParameterBagGetValues(void *bag, void **arr, int32_t *n) { return nrt_list_getall(bag, "Value", arr, n); }
NAPI int NParameterBagSetValue(void *bag, int32_t i, void *value) { return nrt_list_set(bag, "Value", i, 'o', (int64_t)(intptr_t)value); }
NAPI int NParameterBagGetAt(void *bag, int32_t i, void **pair) {
	if (i < 0 || i >= nrt_list_n(bag, "Key")) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "index %d is out of range", i);
	return NNameValuePairCreateN((void *)(intptr_t)nrt_list_at(bag, "Key", i), (void *)(intptr_t)nrt_list_at(bag, "Value", i), pair);
}
NAPI int NParameterBagToArray(void *bag, void **arr, int32_t *n) {
	if (!arr || !n) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*n = nrt_list_n(bag, "Key");
	void **pairs = malloc(sizeof(NamePair) * (*n ? *n : 1));
	for (int i = 0; i < *n; i++) NParameterBagGetAt(bag, i, pairs + 2 * i);
	*arr = pairs;
	return 0;
}
NAPI int NParameterBagContainsN(void *bag, void *name, int32_t *found) {
	if (!found) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*found = bag_index(bag, name) >= 0;
	return 0;
}
NAPI int NParameterBagTryGetN(void *bag, void *name, void **value, int32_t *found) {
	int i = bag_index(bag, name);
	if (!value || !found) return nrt_error(N_E_NULL_REFERENCE, "argument is NULL");
	*found = i >= 0;
	*value = NULL;
	return i >= 0 ? NParameterBagGetValue(bag, i, value) : 0;
}
NAPI int NParameterBagGetN(void *bag, void *name, void **value) {
	int i = bag_index(bag, name);
	return i >= 0 ? NParameterBagGetValue(bag, i, value) : nrt_error(N_E_ARGUMENT, "unknown parameter %s", nrt_cstr(name));
}
NAPI int NParameterBagSetN(void *bag, void *name, void *value) {
	int i = bag_index(bag, name);
	return i >= 0 ? NParameterBagSetValue(bag, i, value) : nrt_error(N_E_ARGUMENT, "unknown parameter %s", nrt_cstr(name));
}
NAPI int NParameterBagToPropertyBag(void *bag, void **out) {
	int r = NPropertyBagCreate(out);
	for (int i = 0; r >= 0 && i < nrt_list_n(bag, "Key"); i++)
		r = NPropertyBagSetN(*out, (void *)(intptr_t)nrt_list_at(bag, "Key", i), (void *)(intptr_t)nrt_list_at(bag, "Value", i));
	return r;
}
NAPI int NParameterBagApplyPropertyBag(void *bag, void *properties, int32_t ignoreUnknown) {
	int32_t n = 0;
	int r = NPropertyBagGetCount(properties, &n);
	for (int i = 0; r >= 0 && i < n; i++) {
		void *name = NULL, *value = NULL;
		r = NPropertyBagGetKey(properties, i, &name);
		if (r >= 0) r = NPropertyBagGetValue(properties, i, &value);
		if (r >= 0 && (bag_index(bag, name) >= 0 || !ignoreUnknown)) r = NParameterBagSetN(bag, name, value);
		NStringFree(name);
		nrt_unref(value);
	}
	return r;
}
