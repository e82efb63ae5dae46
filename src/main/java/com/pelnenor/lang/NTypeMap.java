/*
 * Keeps the list of registrations that tie Java classes to native types and answers two kinds of
 * lookup. get(Class) walks the class and its supertypes breadth first until it reaches a
 * registered class. get(Pointer, Class) matches a native type pointer against each registration's
 * type handle. When nothing matches, it initialises classes so that they register, then retries
 * with the native base type. The list is copy-on-write, so lookups iterate a snapshot while static
 * initialisers on other threads add entries. The remaining helpers use reflection to find the
 * static methods and constructors that conversions call.
 */
package com.pelnenor.lang;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry tying Java classes to native types. Each entry asks for its native type handle as it
 * registers, on its class's own initialising thread, so a lookup (which NObject makes under its
 * objectMap) never calls a typeOf that waits for that class's initialisation on another thread. A
 * lookup by native type pointer that finds nothing initialises the hint class and then its related
 * classes (transitively), whose static initialisers register more types, and finally walks up the
 * native base types.
 */
public final class NTypeMap {

	/**
	 * Copy-on-write, so the frequent reads during lookups need no lock, and an entry added during
	 * a running loop does not disturb it. Duplicates are not checked: a class registered twice has
	 * two entries, and lookups take the first.
	 */
	private static final List<NTypeReg> regs = new CopyOnWriteArrayList<NTypeReg>();

	private NTypeMap() {
	}

	// ===========================================================
	// Registration
	// ===========================================================

	private static <T extends NTypeReg> T register(T reg) {
		// Fetches the type handle before the entry becomes visible, on the registering class's own
		// initialising thread. A RuntimeException here is remembered by the entry rather than
		// thrown.
		reg.findTypeHandle();
		regs.add(reg);
		if (reg.getCls() == NObject.class) {
			// NBuffer's initialiser takes objectMap (getEmpty). Run here, inside NObject's own
			// initialiser, it ends before another thread can take objectMap, so no thread holding
			// objectMap waits for it.
			initialize(NBuffer.class);
		}
		return reg;
	}

	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?>... relatedClasses) {
		register(new NTypeReg(typeOf, cls, relatedClasses));
	}

	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, NObject.FromHandle fromHandle, Class<?>... relatedClasses) {
		register(new NObjectReg(typeOf, cls, fromHandle, relatedClasses));
	}

	public static void add(NCore.NativeTypeOf typeOf, Class<?> listenerClass, NCallback callback) {
		register(new NCallbackTypeReg(typeOf, listenerClass, callback));
	}

	public static <E> void addEnum(NCore.NativeTypeOf typeOf, Class<E> cls) {
		register(new NEnumReg<E>(typeOf, cls));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void addStructure(NCore.NativeTypeOf typeOf, Class<?> cls, Class<? extends NStructure<?>> dataClass) {
		register(new NStructureReg(typeOf, cls, dataClass));
	}

	public static void addShortType(NCore.NativeTypeOf typeOf, Class<? extends NShortType> cls, Class<?>... relatedClasses) {
		register(new NShortTypeReg(typeOf, cls, relatedClasses));
	}

	public static void addIntType(NCore.NativeTypeOf typeOf, Class<? extends NIntType> cls, Class<?>... relatedClasses) {
		register(new NIntTypeReg(typeOf, cls, relatedClasses));
	}

	/**
	 * Forgets every registration. Type handles are not released: native type objects live as long
	 * as the library.
	 */
	public static void clear() {
		// After clearing, get(Class) no longer finds classes whose initialisers have already run,
		// because initialize never reruns a static initialiser.
		regs.clear();
	}

	// ===========================================================
	// Lookup
	// ===========================================================

	/**
	 * Registration for a Java class: the class itself first, then its superclasses and interfaces
	 * (an anonymous listener finds its listener interface). The class is initialised first, so its
	 * own registration exists.
	 */
	public static NTypeReg get(Class<?> cls) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		// Initialising first matters because a class's static initialiser is what calls add;
		// without it, the first lookup of a class would miss.
		initialize(cls);
		Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
		Set<Class<?>> seen = new HashSet<Class<?>>();
		queue.add(cls);
		while (!queue.isEmpty()) {
			Class<?> c = queue.poll();
			// seen stops an interface reached along several paths from being searched twice.
			if (!seen.add(c)) {
				continue;
			}
			// Only an exact class match counts, and a supertype's registration is found when the
			// walk reaches that supertype. For an anonymous class implementing a registered
			// listener interface, the queue holds the class, then Object, then the interface; the
			// first two fail and the interface matches.
			for (NTypeReg reg : regs) {
				if (reg.getCls() == c) {
					return reg;
				}
			}
			if (c.getSuperclass() != null) {
				queue.add(c.getSuperclass());
			}
			for (Class<?> i : c.getInterfaces()) {
				queue.add(i);
			}
		}
		return null;
	}

	/**
	 * Registration for a native type pointer. Where several registrations share the pointer, the
	 * one assignable to hint wins.
	 */
	public static NTypeReg get(Pointer typePtr, Class<?> hint) {
		if (typePtr == null) {
			throw new NullPointerException("typePtr");
		}
		// First try without initialising anything, which covers the common case where the type is
		// already registered.
		NTypeReg reg = find(typePtr, hint);
		if (reg == null && hint != null) {
			Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
			Set<Class<?>> seen = new HashSet<Class<?>>();
			queue.add(hint);
			// Breadth first over hint and its related classes. Each class is initialised, which
			// may register new types, and the pointer is matched again after every class, so the
			// walk stops at the first initialisation that produced a match.
			while (reg == null && !queue.isEmpty()) {
				Class<?> c = queue.poll();
				if (!seen.add(c)) {
					continue;
				}
				initialize(c);
				reg = find(typePtr, hint);
				// Related classes are collected from every registration of c, so a class
				// registered twice contributes both lists.
				for (NTypeReg r : regs) {
					if (r.getCls() == c) {
						for (Class<?> related : r.getRelatedClasses()) {
							queue.add(related);
						}
					}
				}
			}
		}
		// Nothing is registered for this exact type, so the native base type is looked up with the
		// same hint, recursively. An unregistered subtype is therefore handled by its nearest
		// registered ancestor.
		if (reg == null) {
			HNObjectByReference phBase = new HNObjectByReference();
			NResult.check(BaseTypes.NTypeGetBaseType(new HNObject(typePtr), phBase));
			HNObject hBase = phBase.getValue();
			// A null or NULL base handle means a root type, and the result stays null.
			if (hBase != null && !HNObject.NULL.equals(hBase)) {
				try {
					// A type that reports itself as its own base ends the recursion instead of
					// looping.
					reg = hBase.getPointer().equals(typePtr) ? null : get(hBase.getPointer(), hint);
				} finally {
					// Done in finally, so the reference held by the base handle from
					// NTypeGetBaseType is dropped even when the recursive lookup throws.
					NObject.unref(hBase);
				}
			}
		}
		return reg;
	}

	private static NTypeReg find(Pointer typePtr, Class<?> hint) {
		// A registration whose class is assignable to hint wins; otherwise the first registration
		// with the pointer is returned. With entries A and B for one pointer, and hint a supertype
		// of B only, B is returned even though A comes first.
		NTypeReg match = null;
		for (NTypeReg reg : regs) {
			// Entries whose type could not be fetched give null here and are skipped, so they
			// match no pointer.
			HNObject hType = reg.findTypeHandle();
			if (hType == null || !hType.getPointer().equals(typePtr)) {
				continue;
			}
			if (hint == null || hint.isAssignableFrom(reg.getCls())) {
				return reg;
			}
			if (match == null) {
				match = reg;
			}
		}
		return match;
	}

	private static void initialize(Class<?> cls) {
		// forName cannot load a primitive by its name, and neither primitives nor arrays have a
		// static initialiser to run.
		if (cls.isPrimitive() || cls.isArray()) {
			return;
		}
		try {
			// With initialize true, forName runs the static initialiser if it has not run, and
			// blocks while another thread is running it. The class's own loader is used so that
			// classes from other loaders resolve.
			Class.forName(cls.getName(), true, cls.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Classes converted by the simple-type paths of NValue, NArray and NType rather than through a
	 * registration.
	 */
	public static boolean isSimple(Class<?> cls) {
		// Boxed and primitive forms both count, so int.class and Integer.class take the same path.
		return cls != null && (cls.isPrimitive() || cls == Byte.class || cls == Short.class || cls == Integer.class
				|| cls == Long.class || cls == Float.class || cls == Double.class || cls == Boolean.class
				|| cls == Character.class || cls == String.class || cls == NativeSize.class || cls == Pointer.class
				|| cls == Date.class || cls == UUID.class || cls == NRational.class || cls == NComplex.class);
	}

	/**
	 * Native counterpart of isSimple(Class): the built-in basic types that are not enums.
	 */
	public static boolean isSimple(NType type) {
		return type != null && type.isBasic() && !type.isEnum();
	}

	// ===========================================================
	// Registration details
	// ===========================================================

	/**
	 * The dispose method of a structure class, found on the class itself (it need not be
	 * registered); null for plain-data structures.
	 */
	public static Method getStructureDisposeMethod(Class<?> structureClass) {
		return findDisposeMethod(structureClass);
	}

	/**
	 * The enum's static get(int); null if it has none.
	 */
	public static Method getEnumGetMethod(Class<?> cls) {
		return findStaticMethod(cls, "get");
	}

	/**
	 * The flag enum's static getSet(int); null if it has none.
	 */
	public static Method getEnumGetSetMethod(Class<?> cls) {
		return findStaticMethod(cls, "getSet");
	}

	@SuppressWarnings("unchecked")
	public static <E> Constructor<E> getByteTypeConstructor(Class<E> cls) {
		return (Constructor<E>) findConstructor(cls, byte.class);
	}

	@SuppressWarnings("unchecked")
	public static <E> Constructor<E> getShortTypeConstructor(Class<E> cls) {
		return (Constructor<E>) findConstructor(cls, short.class);
	}

	@SuppressWarnings("unchecked")
	public static <E> Constructor<E> getIntTypeConstructor(Class<E> cls) {
		return (Constructor<E>) findConstructor(cls, int.class);
	}

	@SuppressWarnings("unchecked")
	public static <E> Constructor<E> getLongTypeConstructor(Class<E> cls) {
		return (Constructor<E>) findConstructor(cls, long.class);
	}

	/**
	 * getMethod sees only public methods, inherited ones included, and this one requires a single
	 * int parameter. An instance method of that name gives null, the same as a missing one.
	 */
	static Method findStaticMethod(Class<?> cls, String name) {
		try {
			Method m = cls.getMethod(name, int.class);
			return Modifier.isStatic(m.getModifiers()) ? m : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	static Method findDisposeMethod(Class<?> structureClass) {
		try {
			// Only a public static dispose(Pointer), possibly inherited; an instance dispose gives
			// null.
			Method m = structureClass.getMethod("dispose", Pointer.class);
			return Modifier.isStatic(m.getModifiers()) ? m : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * The constructor taking the value; null when the class has none (an abstract base).
	 */
	static Constructor<?> findConstructor(Class<?> cls, Class<?> paramType) {
		try {
			// getDeclaredConstructor finds a non-public constructor declared on the class itself,
			// though not an inherited one, and setAccessible lets conversions call it.
			// NShortTypeReg, for example, asks for (short).
			Constructor<?> c = cls.getDeclaredConstructor(paramType);
			c.setAccessible(true);
			return c;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Holder of the one native the map needs, bound on first use so that registering (which runs
	 * inside NCore's own initialiser) never waits for a library.
	 */
	private static final class BaseTypes {

		static {
			// Runs on the first call of NTypeGetBaseType, that is, the first time a pointer lookup
			// falls back to base types.
			Native.register(BaseTypes.class, NCore.NATIVE_LIBRARY);
		}

		static native int NTypeGetBaseType(HNObject hType, HNObjectByReference phBaseType);
	}
}
