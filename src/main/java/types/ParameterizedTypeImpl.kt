/*
 * Builds a ParameterizedType by hand, such as List<String> for type comparisons.
 * getActualTypeArguments returns a copy of the arguments array.
 */
package types

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val owner: Type?, private val raw: Type, vararg typeArguments: Type) : ParameterizedType {
    @JvmField
    val typeArguments: Array<Type> = arrayOf(*typeArguments)

    override fun getActualTypeArguments(): Array<Type> = typeArguments.clone()

    override fun getRawType(): Type = raw

    override fun getOwnerType(): Type? = owner
}
