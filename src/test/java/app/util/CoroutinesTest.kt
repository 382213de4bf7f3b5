/*
 * Tests the AppUtils coroutine helpers launchAsync, launchInScope, runInContext and
 * claimCancellableWaiter. Suspend code runs through runInCoroutine, which waits for the coroutine
 * and rethrows its failure. The Inline interceptor keeps continuations on the test thread, so a
 * test can read thread names and thread-locals right after a call. Tag is a ThreadContextElement
 * backed by a thread-local, which shows whether a context switch installs and then restores
 * per-thread state. Tests that finish on another thread wait on a latch for at most 5 seconds.
 */
package app.util

import coroutineinternals.ContinuationImpl
import coroutineinternals.Markers
import coroutineinternals.SuspendContinuation
import coroutineinternals.ThreadContextElement
import coroutines.ActiveState
import coroutines.CompletedState
import coroutines.CoroutineScope
import coroutines.StandaloneCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CoroutinesTest {
    /**
     * Wraps a fixed context as a scope, so launchAsync sees exactly that context;
     * EmptyCoroutineContext carries no dispatcher and Inline carries the in-place one.
     */
    private fun scopeOf(context: CoroutineContext) = object : CoroutineScope {
        override val coroutineContext = context
    }

    /**
     * On update, it puts its own value into Tag.current and returns the previous value; on
     * restore, it puts that previous value back.
     */
    private class Tag(val value: String) : AbstractCoroutineContextElement(Key), ThreadContextElement {
        companion object Key : CoroutineContext.Key<Tag> {
            /**
             * This thread-local is shared by every Tag and is separate per thread, so a test must
             * set and read it on one thread, which is why the test that uses it runs under Inline.
             */
            val current = ThreadLocal<String>()
        }

        /**
         * The old value returned here is the oldState that restoreThreadContext later receives;
         * for example, it returns "outside" while "inside" is installed.
         */
        override fun updateThreadContext(context: CoroutineContext): Any? = current.get().also { current.set(value) }

        /**
         * The cast allows null, because the previous value is null on a thread where nothing was
         * set.
         */
        override fun restoreThreadContext(context: CoroutineContext, oldState: Any?) = current.set(oldState as String?)
    }

    @Test
    fun launchAsyncRunsOnTheDefaultDispatcherUnlessTheScopeHasOne() {
        // With an empty scope the block runs on another thread, so the test waits on this latch,
        // which the completion handler counts down.
        val done = CountDownLatch(1)
        var thread = ""
        val job = AppUtils.launchAsync(scopeOf(EmptyCoroutineContext)) { thread = Thread.currentThread().name }
        job.invokeOnCompletion { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The thread name is also the failure message, so a failed run shows where the block
        // actually ran.
        assertTrue(thread, thread.startsWith("DefaultDispatcher"))
        assertTrue(job.state is CompletedState)

        // With Inline in the scope, the block has already run on this thread before launchAsync
        // returns, so thread is set and the job is no longer active.
        val inPlace = AppUtils.launchAsync(scopeOf(Inline)) { thread = Thread.currentThread().name }
        assertEquals(Thread.currentThread().name, thread)
        assertFalse(inPlace.isActive)
    }

    @Test
    fun launchInScopeKeepsTheResultOrTheFailureForAwait() {
        assertEquals("done", runInCoroutine { "done" })
        val failure = IllegalStateException("boom")
        try {
            runInCoroutine {
                // The scope that runInCoroutine passes in is cast to ContinuationImpl; await must
                // rethrow the same exception instance, and runInCoroutine rethrows it again to the
                // test.
                AppUtils.launchInScope(this as ContinuationImpl) { throw failure }.await()
            }
            fail()
        } catch (e: IllegalStateException) {
            assertSame(failure, e)
        }
    }

    @Test
    fun runInContextRunsInPlaceOrOnTheOtherDispatcher() {
        val caller = Thread.currentThread().name
        // EmptyCoroutineContext adds no dispatcher, so under Inline the block stays on the
        // caller's thread.
        assertEquals(caller, runInCoroutine(Inline) { AppUtils.runInContext(EmptyCoroutineContext) { Thread.currentThread().name } })
        // Switching to the Default dispatcher moves the block to one of its threads and brings the
        // result back to the caller.
        val other = runInCoroutine(Inline) { AppUtils.runInContext(coroutines.Dispatchers.Default) { Thread.currentThread().name } }
        assertTrue(other as String, other.startsWith("DefaultDispatcher"))
        try {
            // The exception thrown on the other thread must reach the caller with its type and
            // message unchanged.
            runInCoroutine(Inline) { AppUtils.runInContext(coroutines.Dispatchers.Default) { throw IllegalArgumentException("there") } }
            fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("there", e.message)
        }
    }

    @Test
    fun runInContextInstallsAndRestoresThreadContextElements() {
        val seen = runInCoroutine(Inline) {
            // This is set on the test thread before the switch; Inline keeps the whole coroutine
            // on this thread.
            Tag.current.set("outside")
            val inside = AppUtils.runInContext(Tag("inside")) { Tag.current.get() }
            // The pair records the value seen inside the block and the value after runInContext
            // returns, which must be the restored "outside".
            inside to Tag.current.get()
        }
        assertEquals("inside" to "outside", seen)
    }

    @Test
    fun runInContextFailsForACancelledJobBeforeTheBlockRuns() {
        // The job is created active and then cancelled; passing it as the context makes
        // runInContext check it before running the block.
        val job = StandaloneCoroutine(EmptyCoroutineContext, active = true)
        job.cancel()
        var ran = false
        try {
            runInCoroutine { AppUtils.runInContext(job) { ran = true } }
            fail()
        } catch (e: CancellationException) {
            // The thrown exception must be the same instance the job reports, not a new one.
            assertSame(job.getCancellationException(), e)
        }
        assertFalse(ran)
    }

    @Test
    fun claimCancellableWaiterReusesTheSlotParkedOnASuspendContinuation() {
        val plain = Continuation<Any?>(EmptyCoroutineContext) {}
        // A plain continuation is not a SuspendContinuation, so nothing can be reused and a fresh
        // slot with resumeMode 1 comes back.
        assertEquals(1, AppUtils.claimCancellableWaiter(plain).resumeMode)

        var resumed: Result<Any?>? = null
        // Runnable::run as the dispatcher runs each resume at once, and the delegate continuation
        // records the result it gets.
        val suspended = SuspendContinuation(Runnable::run, Continuation<Any?>(EmptyCoroutineContext) { resumed = it })
        val slot = AppUtils.claimCancellableWaiter(suspended)
        assertEquals(2, slot.resumeMode)
        // While the slot is in use, the SuspendContinuation's reusableState holds the CLAIMED
        // marker.
        assertSame(Markers.CLAIMED, suspended.reusableState)

        // Resuming the slot passes 7 through to the delegate and parks the slot in reusableState
        // again, so the next claim returns that same slot, reset to ActiveState.
        slot.resumeWith(Result.success(7))
        assertEquals(Result.success<Any?>(7), resumed)
        assertSame(slot, suspended.reusableState)
        assertSame(slot, AppUtils.claimCancellableWaiter(suspended))
        assertSame(ActiveState.INSTANCE, slot.state)
    }

    @Test
    fun aCancelledJobCancelsTheSlotThatWaitsForIt() {
        val job = StandaloneCoroutine(EmptyCoroutineContext, active = true)
        var resumed: Result<Any?>? = null
        // The continuation's context is the job's context, so the slot is tied to the job and
        // cancelling the job resumes it.
        AppUtils.claimCancellableWaiter(Continuation<Any?>(job.context) { resumed = it })
        job.cancel()
        // The !! relies on cancel having resumed the slot synchronously with a
        // CancellationException.
        assertTrue(resumed!!.exceptionOrNull() is CancellationException)
    }
}
