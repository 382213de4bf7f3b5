/*
 * Turns a data source, given with two argument lists, into a parsed list.
 */
package parsing

import sources.DataSource

interface DataParser {
    fun parse(source: DataSource, a: List<Any?>, b: List<Any?>): List<*>
}
