/*
 * Tests the AppUtils flow helpers collectSafely and awaitFirst, as well as callUndeliveredElement.
 * flowOf builds a cold flow that emits its values in order and then throws an optional failure.
 * failureOf runs a suspend block through runInCoroutine and returns what it throws. Together these
 * tests pin down that collectSafely returns a failure from upstream but throws one from the
 * collector, and that it attaches a collector failure to an upstream one.
 */
package app.util

import androidx.fragment.app.UndeliveredElementException
import flows.Flow
import flows.FlowCollector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException

class FlowsTest {
    /**
     * The failure is thrown only after every value has been emitted, so the collector sees all
     * values first.
     */
    private fun flowOf(vararg values: Any?, failure: Throwable? = null) = object : Flow<Any?> {
        override suspend fun collect(collector: FlowCollector<Any?>) {
            for (value in values) collector.emit(value)
            if (failure != null) throw failure
        }
    }

    private fun <T> failureOf(block: suspend () -> T): Throwable {
        try {
            runInCoroutine { block() }
        } catch (e: Throwable) {
            return e
        }
        // fail is seen as returning Unit, so the throw after it lets the function end with a
        // Throwable result.
        fail("no failure")
        throw AssertionError()
    }

    @Test
    fun collectSafelyReturnsOnlyTheUpstreamFailure() {
        val seen = ArrayList<Any?>()
        // with(AppUtils) brings the extension functions into scope; a null result means the
        // upstream finished without failure.
        assertNull(runInCoroutine { with(AppUtils) { flowOf(1, 2).collectSafely { seen.add(it) } } })
        assertEquals(listOf(1, 2), seen)

        val upstream = IOException("upstream")
        // The upstream IOException is returned instead of thrown.
        assertSame(upstream, runInCoroutine { with(AppUtils) { flowOf(1, failure = upstream).collectSafely {} } })

        val downstream = IllegalStateException("downstream")
        // The collector throws on the first value, so the flow never reaches its own failure and
        // the downstream exception propagates.
        assertSame(downstream, failureOf { with(AppUtils) { flowOf(1, failure = upstream).collectSafely { throw downstream } } })
    }

    @Test
    fun collectSafelyThrowsTheUpstreamFailureWithTheDownstreamOneAttached() {
        val downstream = IllegalStateException("downstream")
        val upstream = IOException("upstream")
        // This flow catches the exception that emit throws and replaces it with its own, so the
        // upstream failure is caused by the downstream one.
        val wrapping = object : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                try {
                    collector.emit(1)
                } catch (e: IllegalStateException) {
                    throw upstream
                }
            }
        }
        val thrown = failureOf { with(AppUtils) { wrapping.collectSafely { throw downstream } } }
        assertSame(upstream, thrown)
        // The downstream exception must come back only as a suppressed exception on the upstream
        // one.
        assertArrayEquals(arrayOf<Throwable>(downstream), thrown.suppressed)
    }

    @Test
    fun awaitFirstTakesTheFirstValueEvenNull() {
        assertEquals(1, runInCoroutine { with(AppUtils) { flowOf(1, 2, 3).awaitFirst() } })
        // A null first element counts as a value and is returned; it is not treated as absent.
        assertNull(runInCoroutine { with(AppUtils) { flowOf(null, 2).awaitFirst() } })
        // An empty flow must fail with exactly NoSuchElementException, not a subclass.
        assertEquals(NoSuchElementException::class.java, failureOf { with(AppUtils) { flowOf().awaitFirst() } }.javaClass)
    }

    @Test
    fun callUndeliveredElementWrapsTheFirstFailureAndAddsLaterOnes() {
        val earlier = UndeliveredElementException("earlier", RuntimeException())
        // A handler that does not throw leaves the earlier exception unchanged, or null if there
        // was none.
        assertSame(earlier, AppUtils.callUndeliveredElement({}, "e", earlier))
        assertNull(AppUtils.callUndeliveredElement({}, "e", null))

        val first = IllegalStateException("first")
        // The first failure is wrapped in a new exception whose message names the element "e" and
        // whose cause is the thrown exception.
        val wrapped = AppUtils.callUndeliveredElement({ throw first }, "e", null)!!
        assertEquals("Exception in undelivered element handler for e", wrapped.message)
        assertSame(first, wrapped.cause)

        val second = IllegalStateException("second")
        // Later failures are added as suppressed exceptions to the existing wrapper, and that same
        // wrapper is returned.
        assertSame(wrapped, AppUtils.callUndeliveredElement({ throw second }, "e", wrapped))
        assertArrayEquals(arrayOf<Throwable>(second), wrapped.suppressed)
    }
}
