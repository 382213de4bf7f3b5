/*
 * Finds how a class sees one of its generic supertypes, leaving type-variable resolution to Gson's
 * internal resolver.
 */
package types

import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

object GsonTypes {
    /** Resolves the type variables of [toResolve] against [context], through Gson. */
    @JvmStatic
    fun resolve(context: Type, contextRawType: Class<*>, toResolve: Type, visited: MutableSet<TypeVariable<*>>): Type =
        com.google.gson.internal.GsonTypes.resolve(context, contextRawType, toResolve)

    /** Returns the generic form of [toResolve], a supertype of [rawType] as seen from [context]. */
    @JvmStatic
    fun getGenericSupertype(context: Type, rawType: Class<*>, toResolve: Class<*>): Type {
        // Example: with context ArrayList<String>, rawType ArrayList and toResolve List, the
        // interface loop recurses with List<E> and List. That call returns List<E> here, still
        // expressed in ArrayList's variable.
        if (toResolve == rawType) {
            return context
        }
        if (toResolve.isInterface) {
            val interfaces = rawType.interfaces
            for (i in interfaces.indices) {
                if (toResolve.isAssignableFrom(interfaces[i])) {
                    // interfaces and genericInterfaces list the same types in the same order, so
                    // index i pairs each raw form with its generic form.
                    return getGenericSupertype(rawType.genericInterfaces[i], interfaces[i], toResolve)
                }
            }
        }
        val superclass = rawType.superclass
        if (!rawType.isInterface && superclass != null && toResolve.isAssignableFrom(superclass)) {
            return getGenericSupertype(rawType.genericSuperclass, superclass, toResolve)
        }
        return toResolve
    }
}
