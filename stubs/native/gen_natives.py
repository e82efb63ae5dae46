#!/usr/bin/env python3
# Stand-in for the SDK's native libraries: generator.
# Reads every JNA `native` declaration of every Java class that calls Native.register (src/main/java and
# stubs/java), plus the Java enums and `extends` clauses, and writes one C file that defines every declared
# symbol not already hand-written (functions marked NAPI in stubs/native/*.c). Generated functions use the
# generic object model of nrt.c: TypeOf, Create, slot getters/setters, collections, event handler lists;
# anything else zeroes its outputs and fails with a "not supported" error that names the function.
# usage: gen_natives.py <repo-dir> <out.c>   (also writes <out>_1.c .. <out>_3.c and gen_enums.h beside it)
import os, re, sys

repo, out = sys.argv[1], sys.argv[2]
here = os.path.dirname(os.path.abspath(__file__))

def strip(s):
    s = re.sub(r'"(?:\\.|[^"\\\n])*"', '""', s)
    s = re.sub(r"'(?:\\.|[^'\\\n])*'", "' '", s)
    s = re.sub(r'/\*.*?\*/', ' ', s, flags=re.S)
    return re.sub(r'//[^\n]*', '', s)

def split_params(ps):
    depth, cur, parts = 0, '', []
    for ch in ps:
        depth += ch == '<'
        depth -= ch == '>'
        if ch == ',' and depth == 0:
            parts.append(cur); cur = ''
        else:
            cur += ch
    if cur.strip():
        parts.append(cur)
    res = []
    for p in parts:
        p = re.sub(r'<.*>', '', p).replace('final ', '').strip()
        t = p.rsplit(None, 1)[0].replace(' ', '')
        res.append(t)
    return res

natives = {}      # name -> (ret, [types], cls)
extends = {}      # class simple name -> base simple name
enums = {}        # enum name -> [(const, value)]
enum_types, struct_types, callback_types, flag_enums = set(), set(), set(), set()
data_size = {}    # XData -> size in bytes
decl_re = re.compile(r'\bnative\s+([^;{}]*?)\s*;')
for root in ('src/main/java', 'stubs/java'):
    for d, _, fs in os.walk(os.path.join(repo, root)):
        for f in sorted(fs):
            if not f.endswith('.java'):
                continue
            s = strip(open(os.path.join(d, f), encoding='utf-8', errors='replace').read())
            cls = f[:-5]
            for m in re.finditer(r'\b(?:class|interface)\s+(\w+)(?:<[^{]*?>)?\s+extends\s+(\w+)', s):
                extends.setdefault(m.group(1), m.group(2))
            for m in re.finditer(r'\benum\s+(\w+)[^{]*\{(.*?)(?:;|\}\s*$)', s, re.S):
                consts = []
                for c, v in re.findall(r'(?:^|,)\s*(?:@\w+\s*)*([A-Z_][A-Z0-9_]*)\s*\(\s*([-0-9xXa-fA-F<>|~ ()]+?)\s*[,)]', m.group(2)):
                    try:
                        consts.append((c, int(eval(v.replace('0X', '0x')))))
                    except Exception:
                        pass
                if consts:
                    enums[m.group(1)] = consts
            for m in re.finditer(r'addEnum\s*\((?:[^;]*?return\s+|[^;]*?->\s*)(\w+)TypeOf\s*\(', s, re.S):
                enum_types.add(m.group(1))
                if re.search(r'\bgetSet\s*\(\s*int\b', s):
                    flag_enums.add(m.group(1))
            for m in re.finditer(r'addStructure\s*\((?:[^;]*?return\s+|[^;]*?->\s*)(\w+)TypeOf\s*\(', s, re.S):
                struct_types.add(m.group(1))
            for m in re.finditer(r'(\w+)CallbackTypeOf\b', s):
                callback_types.add(m.group(1) + 'Callback')
            if cls.endswith('Data'):
                m = re.search(r'\bsuper\s*\(([^;]*?)\)\s*;', s)
                if m:
                    e = re.sub(r'\b(?:Pointer\.SIZE|Native\.POINTER_SIZE|NativeSize\.SIZE|Native\.SIZE_T_SIZE|Long\.BYTES|Double\.BYTES)\b', '8', m.group(1))
                    e = re.sub(r'\b(?:Integer\.BYTES|Float\.BYTES)\b', '4', e)
                    e = re.sub(r'\bShort\.BYTES\b', '2', e); e = re.sub(r'\bByte\.BYTES\b', '1', e)
                    if re.fullmatch(r'[\d+*() ]+', e):
                        data_size[cls] = eval(e)
            if 'Native.register' not in s:
                continue
            for m in decl_re.finditer(s):
                decl = re.sub(r'^(?:(?:static|final|synchronized|public|private|protected)\s+)+', '', ' '.join(m.group(1).split()))
                mm = re.match(r'(?:<[^>]*>\s*)?([\w.\[\]]+)\s+(\w+)\s*\((.*)\)$', decl)
                if not mm:
                    sys.stderr.write('gen_natives: cannot read %s: native %s\n' % (f, decl))
                else:
                    natives.setdefault(mm.group(2), (mm.group(1), split_params(mm.group(3)), cls))

hand = set()
for f in os.listdir(here):
    if f.endswith('.c') and not f.startswith('gen_'):
        src = open(os.path.join(here, f)).read()
        for m in re.finditer(r'^NAPI\s+[\w\s\*]+?\b(\w+)\s*\(', src, re.M):
            hand.add(m.group(1))
        for m in re.finditer(r'^[A-Z_]+\(\s*(N\w+)\s*,', src, re.M):  # NAPI functions defined through macros
            hand.add(m.group(1))

SCALAR = {'int': 'int32_t', 'boolean': 'int32_t', 'short': 'int16_t', 'byte': 'int8_t', 'long': 'int64_t',
          'char': 'int32_t', 'NativeSize': 'size_t', 'float': 'float', 'double': 'double', 'Double': 'double'}
BYREF = {'IntByReference': 'int32_t', 'BooleanByReference': 'int32_t', 'ShortByReference': 'int16_t',
         'ByteByReference': 'int8_t', 'LongByReference': 'int64_t', 'NativeSizeByReference': 'size_t',
         'FloatByReference': 'float', 'DoubleByReference': 'double', 'CharByReference': 'int32_t',
         'HNObjectByReference': 'void*', 'PointerByReference': 'void*', 'HNStringByReference': 'void*',
         'HNCallbackByReference': 'void*'}
# slot kinds understood by nrt.c: 'i' integer, 'f' floating, 'o' object (ref counted), 's' string, 'p' raw pointer
def kind_of(t):
    if t in ('float', 'double', 'Double', 'FloatByReference', 'DoubleByReference'): return 'f'
    if t in ('HNObject', 'HNObjectByReference'): return 'o'
    if t in ('HNString', 'HNStringByReference'): return 's'
    if t in ('Pointer', 'PointerByReference', 'HNCallback', 'HNCallbackByReference'): return 'p'
    if t in SCALAR or t in BYREF: return 'i'
    if t.endswith('Data') and t in data_size: return 'b'
    return None

def ctype(t):
    if t in SCALAR: return SCALAR[t]
    if t in BYREF: return BYREF[t] + '*'
    return 'void*'

def ret_c(r):
    return {'int': 'int', 'boolean': 'int32_t', 'void': 'void', 'long': 'int64_t', 'NativeSize': 'size_t',
            'float': 'float', 'double': 'double', 'short': 'int16_t', 'byte': 'int8_t'}.get(r, 'void*')

types = sorted(n[:-6] for n in natives if n.endswith('TypeOf') and n != 'TypeOf')
tindex = {t: i for i, t in enumerate(types)}
owners = sorted(types, key=len, reverse=True)

def split_owner(name):
    for t in owners:
        if name.startswith(t) and len(name) > len(t) and name[len(t)].isupper():
            return t, name[len(t):]
    return None, None

# collection items per owner: XGet<S>Count exists
items = {}
for n, (r, ps, c) in natives.items():
    o, rest = split_owner(n)
    if o and rest.startswith('Get') and rest.endswith('Count') and len(rest) > 8 and ps[:1] == ['HNObject'] and ps[1:] == ['IntByReference']:
        items.setdefault(o, set()).add(rest[3:-5])

def singular(o, p):
    for s in items.get(o, ()):
        if p in (s, s + 's', s + 'es', s[:-1] + 'ies' if s.endswith('y') else None):
            return s
    return None

cls_types = {}
for n, (r, ps, c) in natives.items():
    if n.endswith('TypeOf') and n[:-6] in tindex:
        cls_types.setdefault(c, []).append(n[:-6])
cls_type = {c: ([t for t in ts if t.lower() == c.lower()] or (ts if len(ts) == 1 else [None]))[0] for c, ts in cls_types.items()}

def base_of(t):
    c = natives[t + 'TypeOf'][2]
    if cls_type.get(c) != t:
        c = t
    b, seen = extends.get(c), set()
    while b and not cls_type.get(b) and b not in seen:
        seen.add(b); b = extends.get(b)
    return cls_type.get(b) if b else None

def traits(t):
    tr = []
    if t in enum_types: tr.append('NT_ENUM')
    if t in flag_enums: tr.append('NT_FLAGS')
    if t in struct_types: tr.append('NT_STRUCT')
    if t.endswith('Callback') or t in callback_types: tr.append('NT_CALLBACK')
    return '|'.join(tr) or '0'

L = []
w = L.append
w('/* GENERATED by stubs/native/gen_natives.py from the Java sources: do not edit. */')
w('#include "nrt.h"')
H = ['/* GENERATED by stubs/native/gen_natives.py: the Java enums\' constants. */']
for e in sorted(enums):
    for c, v in enums[e]:
        H.append('#define E_%s_%s %d' % (e, c, v))
open(os.path.join(os.path.dirname(out), 'gen_enums.h'), 'w').write('\n'.join(H) + '\n')
w('const int nt_type_count = %d;' % len(types))
w('const NTypeInfo nt_type_table[] = {')
for t in types:
    b = base_of(t)
    w('  {"%s", %d, %s, %d},' % (t, tindex[b] if b else -1, traits(t), data_size.get(t + 'Data', 0)))
w('  {0, -1, 0, 0}};')
w('int nt_type_index(const char *name) { int lo = 0, hi = nt_type_count - 1;')
w('  while (lo <= hi) { int m = (lo + hi) / 2, c = strcmp(nt_type_table[m].name, name); if (!c) return m; if (c < 0) lo = m + 1; else hi = m - 1; } return -1; }')

stats = {}
for n in sorted(natives):
    if n in hand:
        continue
    r, ps, c = natives[n]
    args = ', '.join('%s a%d' % (ctype(t), i) for i, t in enumerate(ps)) or 'void'
    head = 'EXPORT %s %s(%s)' % (ret_c(r), n, args)
    # a type's own TypeOf, even where a longer type name (NDeviceType for NDeviceTypeOf) also matches
    o, rest = (n[:-6], 'TypeOf') if n.endswith('TypeOf') and n[:-6] in tindex else split_owner(n)
    if o and rest.endswith('Ex') and rest.startswith(('Get', 'Add')) and singular(o, rest[3:-2]) == rest[3:-2]:
        rest = rest[:-2]
    body = None
    kind = 'default'
    if r == 'int' and o:
        h = ps[:1] == ['HNObject']
        m = re.fullmatch(r'(Get|Is|Has|Set|Add|Remove|Insert|Clear|Get)(\w+?)', rest)
        if rest == 'TypeOf' and ps == ['HNObjectByReference']:
            body = 'return nrt_typeof(%d, a0);' % tindex[o]; kind = 'typeof'
        elif rest in ('Create', 'CreateEx') and ps and ps[-1] == 'HNObjectByReference' and all(p in ('int', 'boolean') for p in ps[:-1]):
            body = 'return nrt_create_typed(%d, a%d);' % (tindex[o], len(ps) - 1); kind = 'create'
        elif h and len(ps) == 2 and rest.startswith(('Get', 'Is', 'Has')) and ps[1] in BYREF and kind_of(ps[1]):
            key = rest[3:] if rest.startswith(('Get', 'Has')) else rest[2:]
            if ps[1] == 'HNStringByReference' and key.endswith('N'): key = key[:-1]
            if key.endswith('Count') and singular(o, key[:-5]) == key[:-5]:
                body = 'return nrt_list_count(a0, "%s", a1);' % key[:-5]; kind = 'list'
            elif key.endswith('Capacity') and singular(o, key[:-8]) == key[:-8]:
                body = 'return nrt_list_count(a0, "%s", a1);' % key[:-8]; kind = 'list'
            else:
                body = 'return nrt_slot_get(a0, "%s", \'%s\', a1, sizeof(*a1));' % (key, kind_of(ps[1])); kind = 'get'
        elif h and len(ps) == 2 and rest.startswith('Get') and ps[1].endswith('Data') and ps[1] in data_size:
            body = 'return nrt_slot_get(a0, "%s", \'b\', a1, %d);' % (rest[3:], data_size[ps[1]]); kind = 'get'
        elif h and len(ps) == 2 and rest.startswith('Set') and ps[1].endswith('Data') and ps[1] in data_size:
            body = 'return nrt_slot_setb(a0, "%s", a1, %d);' % (rest[3:], data_size[ps[1]]); kind = 'set'
        elif h and len(ps) == 3 and rest.startswith('Get') and ps[1] == 'int' and singular(o, rest[3:]) == rest[3:] and ps[2] in BYREF and kind_of(ps[2]):
            body = 'return nrt_list_get(a0, "%s", a1, \'%s\', a2, sizeof(*a2));' % (rest[3:], kind_of(ps[2])); kind = 'list'
        elif h and len(ps) == 3 and rest.startswith('Get') and ps[1:] == ['PointerByReference', 'IntByReference'] and singular(o, rest[3:]):
            body = 'return nrt_list_getall(a0, "%s", a1, a2);' % singular(o, rest[3:]); kind = 'list'
        elif h and len(ps) in (2, 3) and rest.startswith('Add') and singular(o, rest[3:]) == rest[3:] and kind_of(ps[1]) and (len(ps) == 2 or ps[2] == 'IntByReference'):
            k = kind_of(ps[1])
            val = '(int64_t)(intptr_t)a1' if k in 'osp' else ('(double)a1' if k == 'f' else '(int64_t)a1')
            body = 'return nrt_list_insert(a0, "%s", -1, \'%s\', %s, %s);' % (rest[3:], k, val, 'a2' if len(ps) == 3 else 'NULL'); kind = 'list'
        elif h and len(ps) == 3 and rest.startswith(('Insert', 'Set')) and ps[1] == 'int' and singular(o, rest[len('Insert') if rest.startswith('Insert') else 3:]) and kind_of(ps[2]):
            ins = rest.startswith('Insert'); s = rest[6 if ins else 3:]
            k = kind_of(ps[2])
            val = '(int64_t)(intptr_t)a2' if k in 'osp' else ('(double)a2' if k == 'f' else '(int64_t)a2')
            body = 'return nrt_list_%s(a0, "%s", a1, \'%s\', %s%s);' % ('insert' if ins else 'set', s, k, val, ', NULL' if ins else ''); kind = 'list'
        elif h and len(ps) == 2 and rest.startswith('Remove') and rest.endswith('At') and ps[1] == 'int' and singular(o, rest[6:-2]):
            body = 'return nrt_list_remove(a0, "%s", a1, 1);' % singular(o, rest[6:-2]); kind = 'list'
        elif h and len(ps) == 3 and rest.startswith('Remove') and rest.endswith('Range') and ps[1:] == ['int', 'int'] and singular(o, rest[6:-5]):
            body = 'return nrt_list_remove(a0, "%s", a1, a2);' % singular(o, rest[6:-5]); kind = 'list'
        elif h and len(ps) == 1 and rest.startswith('Clear') and singular(o, rest[5:]):
            body = 'return nrt_list_clear(a0, "%s");' % singular(o, rest[5:]); kind = 'list'
        elif h and len(ps) == 2 and rest.startswith('Set') and rest.endswith('Capacity') and singular(o, rest[3:-8]):
            body = 'return 0;'; kind = 'list'
        elif h and len(ps) == 2 and ps[1] == 'HNCallback' and re.fullmatch(r'(Add|Remove)\w+', rest):
            add = rest.startswith('Add'); ev = rest[3 if add else 6:]
            if ev.endswith('CollectionChanged') and singular(o, ev[:-17]):
                ev = singular(o, ev[:-17]) + '#changed'
            body = 'return nrt_handler_%s(a0, "%s", a1);' % ('add' if add else 'remove', ev); kind = 'handler'
        elif h and len(ps) == 2 and rest.startswith('Set') and kind_of(ps[1]) and ps[1] not in BYREF:
            key = rest[3:]
            if ps[1] == 'HNString' and key.endswith('N'): key = key[:-1]
            k = kind_of(ps[1])
            val = '(int64_t)(intptr_t)a1' if k in 'osp' else ('(double)a1' if k == 'f' else '(int64_t)a1')
            body = ('return nrt_slot_setd(a0, "%s", (double)a1);' % key) if k == 'f' else ('return nrt_slot_set(a0, "%s", \'%s\', %s);' % (key, k, val)); kind = 'set'
    if body is None and r == 'int' and n.endswith('ModuleOf') and ps == ['HNObjectByReference']:
        body = 'return nrt_module_of("%s", a0);' % n[:-8]; kind = 'typeof'
    if body is None:
        zs = ''.join(' if (a%d) memset(a%d, 0, sizeof(*a%d));' % (i, i, i) for i, t in enumerate(ps) if t in BYREF)
        ret = {'void': 'return;', 'int': 'return nrt_not_supported(__func__);'}.get(r, 'nrt_not_supported(__func__); return 0;')
        body = zs + ' ' + ret
    stats[kind] = stats.get(kind, 0) + 1
    w('%s { %s }' % (head, body.strip()))
# the functions go to out (with the type table) and out_1..out_3, so the build can compile them in parallel
head, fns = L[:L.index('  {0, -1, 0, 0}};') + 3], L[L.index('  {0, -1, 0, 0}};') + 3:]
parts = 4
for k in range(parts):
    name = out if k == 0 else out[:-2] + '_%d.c' % k
    open(name, 'w').write('\n'.join((head if k == 0 else L[:2]) + fns[k::parts]) + '\n')
sys.stderr.write('natives: %d (hand-written %d) types %d %s\n' % (len(natives), len(hand & set(natives)), len(types), stats))
