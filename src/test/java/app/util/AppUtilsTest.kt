/*
 * Robolectric tests that pin down how AppUtils helpers behave. They cover task-result JSON,
 * collection and close helpers, permissions, connectivity, bundles and preferences, resources,
 * sleeping, system properties, hex conversion, reflected types and network-code mapping. Most
 * helpers are called on the class, but the JSON writer needs an instance, so one test subclasses
 * AppUtils.
 */
package app.util

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import listeners.Listener
import network.NetworkGeneration
import network.NetworkType
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import parsing.DataParser
import results.TaskResult
import sources.DataSource
import types.ParameterizedTypeImpl
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.Type

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    /**
     * The Robolectric application, so permission and service lookups reach its shadows.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Never assigned; it exists so that fieldType can read the declared type ArrayList<String>
     * through reflection.
     */
    @Suppress("unused")
    private val stringList: ArrayList<String>? = null

    /**
     * Likewise supplies the generic array type Array<List<String>> for reflection.
     */
    @Suppress("unused")
    private val listArray: Array<List<String>>? = null

    /**
     * The field's generic type keeps type arguments that a class literal loses.
     */
    private fun fieldType(name: String): Type = javaClass.getDeclaredField(name).genericType

    @Test
    fun taskResultGoesToJsonAndBack() {
        // Stubs the overridable members; only the JSON writer is used.
        val utils = object : AppUtils() {
            override fun resolveValue(): Any? = null
            override fun parseList(taskIdFilter: String?, resultTypeFilter: List<String?>?): List<*>? = null
            override fun onLayoutChanged(left: Float, top: Float, listener: Listener?) {}
        }
        val result = TaskResult(1, 2, 3, "ping", "job", "https://example.test/data")
        val json = utils.taskResultToJson(result)
        assertEquals(3L, json.getLong("time_of_result"))
        assertEquals(result, AppUtils.taskResultFromJson(json))
        // Missing time_of_result, job_type and data_endpoint default to 0 and empty strings.
        assertEquals(TaskResult(1, 2, 0, "ping", "", ""), AppUtils.taskResultFromJson(JSONObject("""{"id":1,"task_id":2,"task_name":"ping"}""")))
        // task_name has no default, so leaving it out throws.
        assertThrows(JSONException::class.java) { AppUtils.taskResultFromJson(JSONObject("""{"id":1,"task_id":2}""")) }
    }

    @Test
    fun appendElementGetClassNameAndCloseQuietly() {
        // Null plus one element yields the element itself. A second element makes a list, and
        // later elements are added to that same list.
        assertEquals("a", AppUtils.appendElement(null, "a"))
        val pair = AppUtils.appendElement("a", "b")
        assertEquals(listOf("a", "b"), pair)
        assertSame(pair, AppUtils.appendElement(pair, "c"))
        assertEquals(listOf("a", "b", "c"), pair)

        assertEquals("java.lang.String", AppUtils.getClassName("x"))
        // An anonymous class yields an empty name, and null yields null.
        assertEquals("", AppUtils.getClassName(object {}))
        assertNull(AppUtils.getClassName(null))

        var closed = false
        // The IOException from close is swallowed, and the close still ran.
        AppUtils.closeQuietly { closed = true; throw IOException("already closed") }
        AppUtils.closeQuietly(null as Closeable?)
        assertTrue(closed)
    }

    @Test
    fun hasPermissionChecksThisApplicationsGrant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(AppUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE))
        assertFalse(AppUtils.hasPermission(context, Manifest.permission.CAMERA))
        // A null context fails at once with exactly this message.
        val e = assertThrows(NullPointerException::class.java) { AppUtils.hasPermission(null, Manifest.permission.CAMERA) }
        assertEquals("The application context is required.", e.message)
    }

    @Suppress("DEPRECATION")
    @Test
    fun isNetworkConnectedForAConnectedNetworkOfAnyType() {
        val cm = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A connected, available network of the given type, with subtype 0.
        fun network(type: Int) = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED
        )
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        assertTrue(AppUtils.isNetworkConnected(context))
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        assertTrue(AppUtils.isNetworkConnected(context))
        // Having no active network reads as disconnected.
        cm.setActiveNetworkInfo(null)
        assertFalse(AppUtils.isNetworkConnected(context))
    }

    @Test
    fun bundlesAndPreferences() {
        val inner = Bundle().apply { putInt("x", 1) }
        val bundle = Bundle().apply { putString("k", "v"); putBundle("n", inner) }
        // Nested bundles are printed recursively inside braces as key:value pairs.
        assertEquals("{k:v,n:{x:1}}", AppUtils.bundleToString(bundle))

        AppUtils.putEnum(bundle, "e", NetworkType.FOUR_G)
        assertEquals("FOUR_G", bundle.getString("e"))
        // Null is stored as the key with a null value rather than removing the key.
        AppUtils.putEnum(bundle, "e", null)
        assertTrue(bundle.containsKey("e"))
        assertNull(bundle.getString("e"))

        val prefs = context.getSharedPreferences("test", Context.MODE_PRIVATE)
        // The value can be read as soon as the call returns.
        AppUtils.putStringSync(prefs, "key", "value")
        assertEquals("value", prefs.getString("key", null))
    }

    @Test
    fun resourcesAndPackageInfo() {
        assertNotEquals(-1, AppUtils.getResourceIdFromAttr(context, android.R.attr.activityOpenEnterAnimation))
        // Expects -1 for this attribute, the value returned when no resource id is found.
        assertEquals(-1, AppUtils.getResourceIdFromAttr(context, android.R.attr.textColor))
        assertEquals(1L, AppUtils.getVersionCode(context))
        assertEquals(34, AppUtils.getTargetSdkVersion(context))
    }

    @Test
    fun sleepQuietlyKeepsTheInterrupt() {
        // Sets the interrupt flag first, so the sleep is cut short.
        Thread.currentThread().interrupt()
        val start = System.nanoTime()
        AppUtils.sleepQuietly(5_000)
        // interrupted() also clears the flag, so later tests run on an uninterrupted thread.
        assertTrue(Thread.interrupted())
        // Finishing well under the 5-second request shows the sleep did not run its full length.
        assertTrue(System.nanoTime() - start < 1_000_000_000L)
    }

    @Test
    fun systemPropertiesAreCheckedAgainstTheirRange() {
        val name = "app.utils.test.property"
        // Clears the property both first and last, because system properties are shared across the
        // JVM.
        System.clearProperty(name)
        assertEquals(7, AppUtils.getIntProperty(name, 7, 1, 100))
        System.setProperty(name, "42")
        assertEquals(42L, AppUtils.getLongProperty(name, 7, 1, 100))
        System.setProperty(name, "0")
        // 0 is below the minimum of 1, and an out-of-range value throws rather than falling back
        // to the default.
        assertThrows(IllegalStateException::class.java) { AppUtils.getIntProperty(name, 7, 1, 100) }
        System.setProperty(name, "abc")
        // Unparsable text also throws.
        assertThrows(IllegalStateException::class.java) { AppUtils.getLongProperty(name, 7, 1, 100) }
        System.clearProperty(name)
    }

    @Test
    fun hexBothWays() {
        // -1 as a byte is 0xff, so the array reads 1a 00 ff.
        val bytes = byteArrayOf(0x1a, 0, -1)
        assertArrayEquals("1a00ff".toCharArray(), AppUtils.toHexChars(bytes))
        // Parsing accepts both upper-case and lower-case digits.
        assertArrayEquals(bytes, AppUtils.hexToBytes("1A00fF"))
        // Odd-length input leaves no whole byte for its last digit, so it is rejected.
        assertThrows(IllegalArgumentException::class.java) { AppUtils.hexToBytes("abc") }
        assertThrows(IllegalArgumentException::class.java) { AppUtils.hexDigitValue('g') }
    }

    @Test
    fun reflectedTypes() {
        assertEquals(String::class.java, AppUtils.getCollectionElementType(fieldType("stringList")))
        // A raw collection type gives Object as its element type.
        assertEquals(Any::class.java, AppUtils.getCollectionElementType(List::class.java))

        val listOfString = (fieldType("listArray") as java.lang.reflect.GenericArrayType).genericComponentType
        // Types are compared by structure, so a hand-built List<String> equals the reflected one
        // while List<Integer> does not.
        assertTrue(AppUtils.typesEqual(ParameterizedTypeImpl(null, List::class.java, String::class.java), listOfString))
        assertFalse(AppUtils.typesEqual(ParameterizedTypeImpl(null, List::class.java, Integer::class.java), listOfString))

        assertEquals(List::class.java, AppUtils.getRawType2(listOfString))
        // A generic array maps to its array class, and a type variable maps to Object.
        assertEquals(arrayOf<List<*>>().javaClass, AppUtils.getRawType2(fieldType("listArray")))
        assertEquals(Any::class.java, AppUtils.getRawType2(List::class.java.typeParameters[0]))
        assertThrows(IllegalArgumentException::class.java) { AppUtils.getRawType2(null) }
    }

    @Test
    fun parseWithAndNetworkCodes() {
        val source = object : DataSource {}
        val parser = object : DataParser {
            // Echoes its arguments, so the result shows what parseWith passed in.
            override fun parse(source: DataSource, a: List<Any?>, b: List<Any?>): List<*> = listOf(source, a, b)
        }
        // parseWith is an extension declared in AppUtils and reached through with; it passes two
        // empty lists.
        assertEquals(listOf(source, emptyList<Any?>(), emptyList<Any?>()), with(AppUtils) { parser.parseWith(source) })

        // Each code maps to both a type and a generation; 18 has no generation and gives UNKNOWN.
        assertEquals(listOf(NetworkType.TWO_G, NetworkType.THREE_POINT5_G, NetworkType.IWLAN), listOf(2, 15, 18).map(AppUtils::mapNetworkType))
        assertEquals(
            listOf(NetworkGeneration.TWO_G_P, NetworkGeneration.THREE_G_P, NetworkGeneration.UNKNOWN),
            listOf(2, 15, 18).map(AppUtils::mapNetworkGeneration)
        )
    }
}
