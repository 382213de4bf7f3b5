/*
 * Gathers static helpers used across the app, plus an abstract Task base whose subclasses supply
 * resolveValue, parseList and onLayoutChanged. The helpers cover several areas: Context queries
 * (permission, connectivity, version codes), JSON and Bundle conversion, coroutine and flow
 * plumbing (launching, switching context, first-element and safe collection), hex conversion,
 * reflective Type comparison and raw-type resolution, Sentry-instrumented file streams, telephony
 * code mapping, and key-event dispatch below API 28. taskResultToJson and taskResultFromJson use
 * the same JSON keys, so they must change together. The only shared state sits in the companion:
 * appContext, and four reflection caches that preDispatchKeyEvent fills on first use and reuses
 * afterwards. Some helpers call others: readLongFromFile opens its stream through
 * wrapFileStreamWithPath, hexToBytes decodes through hexDigitValue, getIntProperty delegates to
 * getLongProperty, and typesEqual and getRawType2 recurse.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
import android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B
import android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
import android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP
import android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
import android.telephony.TelephonyManager.NETWORK_TYPE_IDEN
import android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.fragment.app.UndeliveredElementException
import checks.Preconditions
import coroutineinternals.ContinuationImpl
import coroutineinternals.Markers
import coroutineinternals.ScopeCoroutine
import coroutineinternals.SuspendContinuation
import coroutineinternals.ThreadContextUtils
import coroutines.ActiveState
import coroutines.CancellableSlot
import coroutines.CompletedExceptionally
import coroutines.CompletedState
import coroutines.ContextFilter
import coroutines.ContextUtils
import coroutines.CoroutineHelpers
import coroutines.CoroutineScope
import coroutines.CoroutineStart
import coroutines.DeferredCoroutine
import coroutines.DispatchedCoroutine
import coroutines.Dispatchers
import coroutines.Finishing
import coroutines.JobKey
import coroutines.LazyDeferredCoroutine
import coroutines.LazyStandaloneCoroutine
import coroutines.StandaloneCoroutine
import coroutines.UndispatchedCoroutine
import flowinternals.AbortFlowException
import flowinternals.FlowMarkers
import flows.CatchingCollector
import flows.FirstValueCollector
import flows.Flow
import flows.FlowCollector
import formatting.HexFormatter
import holders.FileReadSpanHolder
import io.sentry.HubAdapter
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.util.Platform
import launching.CancellableLauncher
import listeners.Listener
import meteor.test.and.grade.internet.connection.speed.R
import network.NetworkGeneration
import network.NetworkType
import org.json.JSONObject
import parsing.DataParser
import records.TaskResultData
import results.TaskResult
import sources.DataSource
import support.KeyListenerCast
import tasks.Task
import types.GsonTypes
import types.ParameterizedTypeImpl
import viewcompat.KeyEventDispatcher
import viewcompat.KeyEventHelper
import viewcompat.UnhandledKeyEventManager
import viewcompat.ViewCompat
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.GenericArrayType
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

abstract class AppUtils() : Task {
    constructor(variant: Int) : this()

    abstract fun resolveValue(): Any?

    @Throws(SSLPeerUnverifiedException::class)
    abstract fun parseList(taskIdFilter: String?, resultTypeFilter: List<String?>?): List<*>?
    abstract fun onLayoutChanged(left: Float, top: Float, listener: Listener?)
    /**
     * Writes six fields under snake_case keys that taskResultFromJson reads back. JSONObject.put
     * with a null value removes the key instead of storing null. A null data_endpoint or job_type
     * therefore comes back as an empty string through optString, while a missing task_name makes
     * getString throw on the way back.
     */
    fun taskResultToJson(taskResult: TaskResultData): JSONObject {
        val json = JSONObject()
        json.put("id", taskResult.id)
        json.put("task_id", taskResult.taskId)
        json.put("task_name", taskResult.taskName)
        json.put("data_endpoint", taskResult.dataEndpoint)
        json.put("time_of_result", taskResult.timeOfResult)
        json.put("job_type", taskResult.jobType)
        return json
    }

    companion object {
        /**
         * Checks if the provided permission is granted for this application on this device.
         */
        @JvmStatic
        fun hasPermission(context: Context?, permission: String): Boolean {
            Preconditions.requireNonNull(context, "The application context is required.")
            // The check uses this process's own pid and uid, so it reports whether the running app
            // holds the permission. Any result other than PERMISSION_GRANTED, including
            // PERMISSION_DENIED, gives false.
            return context!!
                .checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * The safe call on context makes cm null when context is null, so a null context returns
         * false through the else branch without throwing.
         */
        @JvmStatic
        fun isNetworkConnected(context: Context?): Boolean {
            return try {
                val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (cm != null) {
                    val info = cm.activeNetworkInfo
                    // This returns true when the active network, of any type, is connected. No
                    // active network, a missing service or any exception gives false.
                    info != null && info.isConnected
                } else false
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Starts block as a fire-and-forget coroutine and returns its handle without waiting for
         * it. The extra context is always empty, and the start mode is fixed at DEFAULT, so the
         * lazy branch is taken only if that mode reports isLazy. launchInScope repeats these steps
         * with a Deferred result, so a change here likely belongs there too.
         */
        @JvmStatic
        fun launchAsync(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): StandaloneCoroutine {
            val context = EmptyCoroutineContext
            val start = CoroutineStart.DEFAULT
            // Merges the scope's context with the empty extra context. The interceptor check below
            // then works on the merged result.
            var newContext = ContextUtils.combine(scope.coroutineContext, context, true)
            val default = Dispatchers.Default
            // Fall back to the default dispatcher when no interceptor is present
            if (newContext !== default && newContext[ContinuationInterceptor] == null) {
                newContext = newContext.plus(default)
            }
            val coroutine: StandaloneCoroutine = if (start.isLazy)
                LazyStandaloneCoroutine(newContext, block)
            else
                StandaloneCoroutine(newContext, active = true)
            // The coroutine serves as both the receiver and the completion of block, so block's
            // outcome finishes the returned handle.
            start.invoke(block, coroutine, coroutine)
            return coroutine
        }

        @JvmStatic
        fun logTypeMismatch(logger: ILogger, expected: Class<*>, received: Any?) {
            // The received class name falls back to "Hint" when received is null and when its
            // class has no canonical name. Example: received "abc", expected Integer logs
            // "java.lang.String is not java.lang.Integer".
            logger.log(SentryLevel.DEBUG, "%s is not %s", received?.javaClass?.getCanonicalName() ?: "Hint", expected.getCanonicalName())
        }

        @JvmStatic
        fun bundleToString(bundle: Bundle): String {
            val sb = StringBuilder()
            sb.append('{')
            var firstKey = true
            for (key in bundle.keySet()) {
                if (!firstKey) {
                    sb.append(',')
                }
                firstKey = false
                val value = bundle[key]
                if (value is Bundle) {
                    sb.append(key).append(':').append(bundleToString(value))
                } else {
                    sb.append(key).append(':').append(value)
                }
            }
            sb.append('}')
            return sb.toString()
        }

        @JvmStatic
        fun taskResultFromJson(json: JSONObject): TaskResult {
            val id = json.getLong("id")
            val taskId = json.getLong("task_id")
            val taskName = json.getString("task_name")
            val dataEndpoint = json.optString("data_endpoint", "")
            val timeOfResult = json.optLong("time_of_result")
            val jobType = json.optString("job_type", "")
            return TaskResult(id, taskId, timeOfResult, taskName, jobType, dataEndpoint)
        }

        @JvmStatic
        fun appendElement(response: Any?, elem: Any?): Any? {
            if (response == null) {
                return elem
            }
            if (response is ArrayList<*>) {
                (response as ArrayList<Any?>).add(elem)
                return response
            }
            val result = ArrayList<Any?>(4)
            result.add(response)
            result.add(elem)
            return result
        }

        @JvmStatic
        fun putEnum(bundle: Bundle, key: String?, value: Enum<*>?) {
            // Stores the constant's name, so readers must turn it back with valueOf. A null enum
            // stores a null string under the key.
            bundle.putString(key, value?.name)
        }

        @JvmStatic
        fun putStringSync(sharedPreferences: SharedPreferences, key: String?, value: String?) {
            // commit writes to disk synchronously on the calling thread. Its success flag is
            // discarded, so a failed write is not reported to the caller.
            val editor = sharedPreferences.edit().putString(key, value)
            editor?.commit()
        }

        @JvmStatic
        fun readLongFromFile(filePath: String): Long {
            var line: String? = ""
            try {
                FileInputStream(filePath).wrapFileStreamWithPath(filePath).bufferedReader().use { reader ->
                    line = reader.readLine()
                }
            } catch (ex: IOException) {
                line = ""
            } catch (ex: NullPointerException) {
                line = ""
            }
            return line.orEmpty().trim().toLongOrNull() ?: -1L
        }

        @JvmStatic
        fun sleepQuietly(millis: Long) {
            try {
                Thread.sleep(millis)
            } catch (e: InterruptedException) {
                // Re-sets the interrupt flag that Thread.sleep cleared, so code further up can
                // still see that the thread was interrupted. The sleep ends early in that case.
                Thread.currentThread().interrupt()
            }
        }

        @JvmStatic
        fun getLongProperty(propertyName: String, default: Long, min: Long, max: Long): Long {
            var propertyValue: String? = null
            try {
                propertyValue = System.getProperty(propertyName)
            } catch (e: SecurityException) {
            }
            if (propertyValue != null) {
                val value = propertyValue.toLongOrNull()
                    ?: error("System property '$propertyName' has unrecognized value '$propertyValue'")
                check(!(min > value || value > max)) { "System property '$propertyName' should be in range $min..$max, but is '$value'" }
                return value
            } else return default
        }

        @JvmStatic
        fun getIntProperty(propertyName: String, default: Int, min: Int = 1, max: Int = Int.MAX_VALUE): Int {
            return getLongProperty(propertyName, default.toLong(), min.toLong(), max.toLong()).toInt()
        }
        @JvmStatic
        fun getResourceIdFromAttr(context: Context, attr: Int): Int {
            // Resolves the attribute against the platform Animation_Activity style, not against
            // the context's theme. Index 0 refers to the single attribute requested. The result is
            // -1 when the style does not set the attribute.
            val ta = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val resId = ta.getResourceId(0, -1)
            // recycle returns the TypedArray to the framework, so it must come after getResourceId
            // and before the method returns.
            ta.recycle()
            return resId
        }

        @OptIn(ExperimentalUnsignedTypes::class)
        @JvmStatic
        fun toHexChars(byteArray: ByteArray): CharArray {
            // asUByteArray views the same bytes as unsigned, so 0xFF reaches the formatter as 255
            // rather than -1. Each byte's text from HexFormatter.INSTANCE is joined with no
            // separator.
            return byteArray.asUByteArray().joinToString(
                separator = "",
                transform = HexFormatter.INSTANCE
            ).toCharArray()
        }

        @JvmStatic
        suspend fun runInContext(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?): Any? =
            suspendCoroutineUninterceptedOrReturn { uCont ->
                val oldContext = uCont.context
                // Folding ContextFilter over context decides the merge: a false result allows a
                // plain plus, and otherwise ContextUtils.combine builds the context.
                val newContext = if (!context.fold(false, ContextFilter.INSTANCE)) {
                    oldContext.plus(context)
                } else {
                    ContextUtils.combine(oldContext, context, false)
                }
                val job = newContext[JobKey.INSTANCE]
                if (job != null && !job.isActive) {
                    throw job.getCancellationException()
                }
                if (newContext === oldContext) {
                    val coroutine = ScopeCoroutine(uCont, newContext)
                    return@suspendCoroutineUninterceptedOrReturn CoroutineHelpers.startDirect(coroutine, coroutine, block)
                }
                // The interceptors are compared with equals, so only a genuinely different
                // dispatcher takes the dispatched path.
                if (newContext[ContinuationInterceptor] != oldContext[ContinuationInterceptor]) {
                    // Another dispatcher: start the block there and wait for its decision
                    val coroutine = DispatchedCoroutine(uCont, newContext)
                    CancellableLauncher.startCancellable(block, coroutine, coroutine)
                    val decision = DispatchedCoroutine.decisionUpdater
                    // The decision field is read as follows: 0 means undecided, 2 means block has
                    // already finished and its state can be unwrapped here, and any other value
                    // means a suspension was already recorded. The CAS from 0 to 1 claims
                    // suspension. If it loses a race, the loop re-reads the field, so exactly one
                    // outcome is returned.
                    while (true) {
                        val current = decision.get(coroutine)
                        if (current != 0) {
                            if (current != 2) {
                                throw IllegalStateException("Already suspended")
                            }
                            val result = CoroutineHelpers.unwrapState(coroutine.state)
                            // A block that failed is rethrown with its original cause instead of
                            // being returned as a value.
                            if (result is CompletedExceptionally) {
                                throw result.cause
                            }
                            return@suspendCoroutineUninterceptedOrReturn result
                        }
                        if (decision.compareAndSet(coroutine, 0, 1)) {
                            return@suspendCoroutineUninterceptedOrReturn COROUTINE_SUSPENDED
                        }
                    }
                }
                // Same dispatcher: run in place with the new thread context installed
                val coroutine = UndispatchedCoroutine(uCont, newContext)
                val undispatchedContext = coroutine.context
                // Thread-context elements of the new context are installed for the direct run. The
                // finally block restores the previous values even when block throws. The try
                // expression's value becomes the lambda's result.
                val oldState = ThreadContextUtils.update(undispatchedContext, null)
                try {
                    CoroutineHelpers.startDirect(coroutine, coroutine, block)
                } finally {
                    ThreadContextUtils.restore(undispatchedContext, oldState)
                }
            }

        @JvmStatic
        fun launchInScope(scope: ContinuationImpl, block: suspend CoroutineScope.() -> Unit): DeferredCoroutine<Any?> {
            val context = EmptyCoroutineContext
            val start = CoroutineStart.DEFAULT
            var newContext = ContextUtils.combine(scope.coroutineContext, context, true)
            val default = Dispatchers.Default
            // Fall back to the default dispatcher when no interceptor is present
            if (newContext !== default && newContext[ContinuationInterceptor] == null) {
                newContext = newContext.plus(default)
            }
            val coroutine: DeferredCoroutine<Any?> = if (start.isLazy)
                LazyDeferredCoroutine(newContext, block)
            else
                DeferredCoroutine(newContext, active = true)
            start.invoke(block, coroutine, coroutine)
            return coroutine
        }

        @JvmStatic
        fun callUndeliveredElement(
            function: (Any?) -> Unit,
            element: Any?,
            caught: UndeliveredElementException?
        ): UndeliveredElementException? {
            return try {
                function(element)
                caught
            } catch (e: Throwable) {
                // A throwable that is already the wrapper's cause gets a fresh wrapper, rather
                // than being added as suppressed to a wrapper it already belongs to.
                if (caught == null || caught.cause === e) {
                    UndeliveredElementException("Exception in undelivered element handler for $element", e)
                } else {
                    caught.addSuppressed(e)
                    caught
                }
            }
        }

        /**
         * Collects the flow and returns the upstream exception, if any. Exceptions thrown by the
         * downstream collector or caused by cancellation are rethrown.
         */
        @JvmStatic
        suspend fun Flow<Any?>.collectSafely(collector: FlowCollector<Any?>): Throwable? {
            // Holds the exception thrown by the downstream collector, as captured by
            // CatchingCollector. It stays null when downstream never failed.
            val fromDownstream = Ref.ObjectRef<Throwable?>()
            try {
                this.collect(CatchingCollector(collector, fromDownstream))
                return null
            } catch (e: Throwable) {
                val downstream = fromDownstream.element
                // The downstream collector's own failure is rethrown unchanged, because it is not
                // an upstream error.
                if (downstream != null && downstream == e) {
                    throw e
                }
                val job = coroutineContext[JobKey.INSTANCE]
                if (job != null) {
                    val state = job.state
                    // When the current Job is cancelled or cancelling and e is its cancellation
                    // exception, e is rethrown so that cancellation propagates instead of being
                    // returned as an upstream error.
                    if ((state is CompletedExceptionally || state is Finishing && state.isCancelling)
                        && job.getCancellationException() == e
                    ) {
                        throw e
                    }
                }
                if (downstream == null) {
                    return e
                }
                // Both sides failed. A cancellation from upstream loses to the real downstream
                // error, which is thrown with the cancellation attached as suppressed. In every
                // other case the upstream error is thrown with the downstream one attached.
                if (e is CancellationException) {
                    downstream.addSuppressed(e)
                    throw downstream
                }
                e.addSuppressed(downstream)
                throw e
            }
        }

        @JvmStatic
        fun closeQuietly(close: Closeable?) {
            if (close == null) return
            try {
                close.close()
            } catch (e: IOException) {
            }
        }

        @JvmStatic
        fun getCollectionElementType(type: Type): Type {
            if (!Collection::class.java.isAssignableFrom(Collection::class.java)) {
                throw IllegalArgumentException()
            }
            var elementType = GsonTypes.resolve(
                type,
                Collection::class.java,
                GsonTypes.getGenericSupertype(
                    type,
                    Collection::class.java,
                    Collection::class.java
                ),
                LinkedHashSet()
            )
            if (elementType is WildcardType) {
                elementType = elementType.upperBounds[0]
            }
            return if (elementType is ParameterizedType) {
                elementType.actualTypeArguments[0]
            } else Any::class.java
        }

        @JvmStatic
        fun FileInputStream.newTrackedFileStream(file: File?): SentryFileInputStream {
            return SentryFileInputStream(
                SentryFileInputStream.init(
                    file,
                    this
                )
            )
        }

        @JvmStatic
        fun FileInputStream.wrapFileDescriptorStream(fd: FileDescriptor?): SentryFileInputStream {
            // On Android the child span hangs under the current transaction, and elsewhere under
            // the active span. With no parent, span stays null and the stream is still wrapped.
            val parent = if (Platform.isAndroid) HubAdapter.getInstance().transaction else HubAdapter.getInstance().activeSpan
            val span = parent?.startChild("file.read")
            val options = HubAdapter.getInstance().options
            val data = FileReadSpanHolder(3, null, span, this, options)
            return SentryFileInputStream(data, fd)
        }

        @JvmStatic
        fun FileInputStream.wrapFileStreamWithPath(path: String?): SentryFileInputStream {
            return SentryFileInputStream(
                SentryFileInputStream.init(
                    if (path != null) File(path) else null,
                    this
                )
            )
        }

        @JvmStatic
        fun hexToBytes(text: String): ByteArray {
            require(text.length % 2 == 0) { "Unexpected hex string: $text" }
            val result = ByteArray(text.length / 2)
            for (i in result.indices) {
                val d1 = hexDigitValue(text[i * 2]) shl 4
                val d2 = hexDigitValue(text[i * 2 + 1])
                result[i] = (d1 + d2).toByte()
            }
            return result
        }

        @JvmStatic
        fun hexDigitValue(c: Char): Int {
            return when (c) {
                in '0'..'9' -> c - '0'
                in 'a'..'f' -> c - 'a' + 10
                in 'A'..'F' -> c - 'A' + 10
                else -> throw IllegalArgumentException("Unexpected hex digit: $c")
            }
        }

        /**
         * Process-wide Context holder that starts as null, so every reader must handle null until
         * some caller assigns it.
         */
        @JvmField
        var appContext: Context? = null

        /**
         * Tracks the target view of unhandled key events on devices older than API 28.
         */
        @JvmStatic
        fun dispatchUnhandledKeyEvent(view: View, event: KeyEvent): Boolean {
            var handled = false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Lazily create the manager, and cache it as a view tag
                var manager = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyEventManager?
                if (manager == null) {
                    manager = UnhandledKeyEventManager()
                    view.setTag(R.id.tag_unhandled_key_event_manager, manager)
                }

                // Each event is only handled once
                val lastEvent = manager.lastEvent
                // Events are compared by identity through a weak reference. Passing the same
                // KeyEvent object twice returns false the second time, and the reference does not
                // keep old events alive.
                if (lastEvent == null || lastEvent.get() !== event) {
                    manager.lastEvent = WeakReference(event)

                    if (manager.keyTargets == null) {
                        manager.keyTargets = SparseArray()
                    }
                    val targets = manager.keyTargets!!

                    var target: WeakReference<View>? = null
                    // On key up, the mapping for that key code is removed while it is being used.
                    // The next key down for the same code therefore starts without a stale target.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val idx: Int = targets.indexOfKey(event.keyCode)
                        if (idx >= 0) {
                            // Remove the target when the corresponding key is released
                            target = targets.valueAt(idx)
                            targets.removeAt(idx)
                        }
                    }
                    if (target == null) {
                        target = targets[event.keyCode]
                    }
                    if (target != null) {
                        val targetView = target.get()
                        // A view whose WeakReference was cleared, or that is no longer attached,
                        // gets no listener calls, but the event still counts as handled below.
                        if (targetView != null && ViewCompat.isAttached(targetView)) {
                            val listeners = targetView.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                // The last registered listener is offered the event first, until
                                // one takes it.
                                for (i in last downTo 0) {
                                    if (KeyListenerCast.cast(listeners[i]).onKey(targetView, event.keyCode, event)) break
                                }
                            }
                        }
                        handled = true
                    }
                }
            }
            return handled
        }

        /**
         * These four plain static fields cache reflective lookups for preDispatchKeyEvent. Each
         * flag is set to true even when its lookup fails, so a missing method or field is looked
         * up only once per process. No locking guards them.
         */
        @JvmField
        var menuMethodLookedUp = false
        @JvmField
        var onMenuKeyEventMethod: Method? = null
        @JvmField
        var dialogListenerLookedUp = false
        @JvmField
        var dialogOnKeyListenerField: Field? = null

        /**
         * Dispatch key events to the current host Activity or Dialog. These are the events that
         * have not been handled by a child View or unhandled focusable View.
         */
        @JvmStatic
        fun preDispatchKeyEvent(dispatcher: KeyEventDispatcher?, focusedView: View?,
                                callback: Window.Callback?, event: KeyEvent): Boolean {
            if (dispatcher == null) {
                return false // There is no dispatcher to handle the event
            }

            // On API 28 and above, the dispatcher's own superDispatchKeyEvent handles the event,
            // and every fallback below is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // API 28+
                return dispatcher.superDispatchKeyEvent(event)
            } else if (callback is Activity) {
                val activity = callback
                // The user-interaction callback fires before any dispatch, as it does when
                // Activity.dispatchKeyEvent runs.
                activity.onUserInteraction()

                val win = activity.window
                if (win.hasFeature(Window.FEATURE_ACTION_BAR)) {
                    val actionBar = activity.actionBar

                    // Reflectively dispatch the menu key to the action bar.
                    if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                        // If we have not done this lookup before, store it in a static field for
                        // future use.
                        if (!menuMethodLookedUp) {
                            try {
                                // A NoSuchMethodException leaves onMenuKeyEventMethod null, so
                                // later menu keys skip the reflective path and go straight to the
                                // window.
                                onMenuKeyEventMethod = actionBar.javaClass.getMethod("onMenuKeyEvent",
                                    KeyEvent::class.java)
                            } catch (e: NoSuchMethodException) {
                            }

                            menuMethodLookedUp = true
                        }

                        val menuMethod = onMenuKeyEventMethod

                        // If we have the method, attempt to dispatch the event to it
                        if (menuMethod != null) {
                            try {
                                val handled = menuMethod.invoke(actionBar, event)
                                // Only a Boolean true from the reflective call ends dispatch.
                                // Access and invocation failures are swallowed, and the event
                                // continues to the window.
                                if (handled != null && handled as Boolean) {
                                    return true
                                }
                            } catch (e: IllegalAccessException) {
                            } catch (e: InvocationTargetException) {
                            }
                        }
                    }
                }

                // These events end up at the Window and bubble down
                if (win.superDispatchKeyEvent(event)) {
                    return true
                } else {
                    // Otherwise the decor view gets the event
                    val decor = win.decorView
                    // KeyEvent.dispatch is the last resort, with the activity as both callback and
                    // target and the decor view's dispatcher state used to track long presses.
                    return if (KeyEventHelper.dispatchToView(decor, event)) true else event.dispatch(activity,
                        decor?.keyDispatcherState, activity)
                }
            } else if (callback is Dialog) {
                val dialog = callback

                if (!dialogListenerLookedUp) {
                    try {
                        // mOnKeyListener is a private field of Dialog, so it must be made
                        // accessible before get can read it.
                        dialogOnKeyListenerField = Dialog::class.java.getDeclaredField("mOnKeyListener")
                        dialogOnKeyListenerField?.isAccessible = true
                    } catch (e: NoSuchFieldException) {
                    }

                    dialogListenerLookedUp = true
                }

                // If we find the listener, attempt to pass it the key event
                val listenerField = dialogOnKeyListenerField

                var listener: DialogInterface.OnKeyListener? = null
                if (listenerField != null) {
                    try {
                        // Attempt to access the mOnKeyListener field via reflection
                        listener = listenerField.get(dialog) as DialogInterface.OnKeyListener?
                    } catch (e: IllegalAccessException) {
                        listener = null
                    }
                }

                if (listener != null && listener.onKey(dialog, event.keyCode, event)) {
                    // The listener holds the final say on whether the event is handled
                    return true
                } else {
                    // If the Dialog doesn't wish to handle the event - or we couldn't find its
                    // listener - the key event returns to the Dialog's window...
                    val win = dialog.window!!
                    if (win.superDispatchKeyEvent(event)) {
                        return true
                    } else {
                        // ...and then to the decor view
                        val decor = win.decorView
                        return if (KeyEventHelper.dispatchToView(decor, event)) true
                        else event.dispatch(dialog, decor?.keyDispatcherState, dialog)
                    }
                }
            } else if (focusedView != null && KeyEventHelper.dispatchToView(focusedView, event)) {
                return true
            } else {
                return dispatcher.superDispatchKeyEvent(event)
            }
        }

        /**
         * Checks whether two types are equal.
         */
        @JvmStatic
        fun typesEqual(a: Type?, b: Type?): Boolean {
            if (a === b) {
                return true
            } else if (a is Class<*>) {
                if (b is GenericArrayType) {
                    return typesEqual(a.componentType, b.genericComponentType)
                }
                return a == b
            } else if (a is ParameterizedType) {
                if (b !is ParameterizedType) return false
                // ParameterizedTypeImpl's typeArguments are read directly. Owner types are
                // compared recursively, but type arguments are compared with contentEquals, which
                // uses each element's equals rather than typesEqual.
                val aTypeArguments = if (a is ParameterizedTypeImpl) a.typeArguments else a.actualTypeArguments
                val bTypeArguments = if (b is ParameterizedTypeImpl) b.typeArguments else b.actualTypeArguments
                return typesEqual(a.ownerType, b.ownerType)
                        && a.rawType == b.rawType
                        && aTypeArguments.contentEquals(bTypeArguments)

            } else if (a is GenericArrayType) {
                return if (b is Class<*>) {
                    typesEqual(b.componentType, a.genericComponentType)
                } else if (b is GenericArrayType) {
                    typesEqual(a.genericComponentType, b.genericComponentType)
                }else false
            } else if (a is WildcardType) {
                if (b !is WildcardType) return false
                // Wildcards match only when both their upper and lower bound arrays are equal
                // element by element.
                return a.upperBounds.contentEquals(b.upperBounds) && a.lowerBounds
                    .contentEquals(b.lowerBounds)
            } else if (a is TypeVariable<*>) {
                if (b !is TypeVariable<*>) return false
                // Type variables match only when they have the same name and the same declaring
                // class, method or constructor, compared by identity.
                return a.genericDeclaration === b.genericDeclaration
                        && a.name == b.name
            } else {
                return false // This isn't a type we support!
            }
        }

        /**
         * Returns the first element emitted by the flow, failing when the flow is empty.
         */
        @JvmStatic
        suspend fun Flow<Any?>.awaitFirst(): Any? {
            // The sentinel separates "nothing emitted" from an emitted null, so a flow whose first
            // value is null returns null instead of throwing.
            val nullMarker = FlowMarkers.NULL
            val result = Ref.ObjectRef<Any?>()
            result.element = nullMarker
            val collector = FirstValueCollector(result)
            try {
                this.collect(collector)
            } catch (e: AbortFlowException) {
                // An AbortFlowException owned by this collector is the normal stop after the first
                // value. One owned by another collector, such as a nested one, is rethrown.
                if (e.owner !== collector) {
                    throw e
                }
            }
            val value = result.element
            if (value === nullMarker) {
                throw NoSuchElementException("Expected at least one element")
            }
            return value
        }

        @JvmStatic
        fun DataParser.parseWith(source: DataSource): List<*> {
            // Delegates to parse with both list arguments empty.
            return this.parse(source, emptyList<Any?>(), emptyList<Any?>())
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun getVersionCode(context: Context): Long {
            try {
                val pinfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // From API 28 on, longVersionCode holds the full 64-bit code. Older releases only
                // have the int versionCode, widened here. A missing package or a null along the
                // way gives -1.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pinfo.longVersionCode
                } else {
                    pinfo.versionCode.toLong()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                return -1
            } catch (ex: NullPointerException) {
                return -1
            }
        }

        @JvmStatic
        fun getClassName(value: Any?): String? {
            if (value == null) {
                return null
            }
            // getCanonicalName is null for anonymous and local classes, so those fall back to the
            // simple name. A null value gives null.
            val canonicalName = value.javaClass.getCanonicalName()
            return if (canonicalName != null) {
                canonicalName
            } else value.javaClass.getSimpleName()
        }

        /**
         * Maps a telephony network type code to its network generation.
         */
        @JvmStatic
        fun mapNetworkType(value: Int): NetworkType {
            // Codes that are not listed map to UNKNOWN. EDGE and HSPAP are grouped differently
            // than in mapNetworkGeneration, and IWLAN is recognised only here.
            return when (value) {
                NETWORK_TYPE_UNKNOWN -> NetworkType.UNKNOWN
                NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN -> NetworkType.TWO_G
                NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A, NETWORK_TYPE_HSDPA,
                NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA, NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD -> NetworkType.THREE_G
                NETWORK_TYPE_LTE -> NetworkType.FOUR_G
                // HSPAP has its own bucket here, while EDGE stays in the TWO_G group above.
                NETWORK_TYPE_HSPAP -> NetworkType.THREE_POINT5_G
                NETWORK_TYPE_IWLAN -> NetworkType.IWLAN
                else -> NetworkType.UNKNOWN
            }
        }

        /**
         * Maps a telephony network type code to its detailed network generation.
         */
        @JvmStatic
        fun mapNetworkGeneration(value: Int) : NetworkGeneration{
            // Codes that are not listed, including IWLAN, map to UNKNOWN.
            return when (value) {
                NETWORK_TYPE_UNKNOWN -> NetworkGeneration.UNKNOWN
                NETWORK_TYPE_GPRS, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN -> NetworkGeneration.TWO_G
                // EDGE gets its own sub-generation here, and HSPAP joins the THREE_G_P group
                // below.
                NETWORK_TYPE_EDGE -> NetworkGeneration.TWO_G_P
                NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A -> NetworkGeneration.THREE_G
                NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA,
                NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD, NETWORK_TYPE_HSPAP -> NetworkGeneration.THREE_G_P
                NETWORK_TYPE_LTE -> NetworkGeneration.FOUR_G
                else -> NetworkGeneration.UNKNOWN
            }
        }

        /**
         * Reuses the cancellable slot held by a suspended continuation if possible, otherwise
         * creates a new one.
         */
        @JvmStatic
        fun claimCancellableWaiter(uCont: Continuation<*>): CancellableSlot {
            if (uCont !is SuspendContinuation) {
                return CancellableSlot(1, uCont)
            }
            var claimed: CancellableSlot? = null
            outer@ while (true) {
                val updater = SuspendContinuation.reusableStateUpdater
                val state = updater.get(uCont)
                val claimedMarker = Markers.CLAIMED
                if (state == null) {
                    updater.set(uCont, claimedMarker)
                    break
                }
                if (state is CancellableSlot) {
                    // The CAS is retried while the field still holds this same slot. If another
                    // thread replaces it, the outer loop re-reads the field and decides again.
                    do {
                        if (updater.compareAndSet(uCont, state, claimedMarker)) {
                            claimed = state
                            break@outer
                        }
                    } while (updater.get(uCont) === state)
                    continue
                }
                // A claimed marker or a throwable means another claim is in progress: spin
                if (state !== claimedMarker && state !is Throwable) {
                    throw IllegalStateException("Inconsistent state $state")
                }
            }
            if (claimed != null) {
                var reset: CancellableSlot? = null
                val slotState = CancellableSlot.stateUpdater.get(claimed)
                // A slot that completed with a resume token is detached from its parent and not
                // reused, so reset stays null and a new slot is returned. Otherwise the slot is
                // reset to active in place and handed back.
                if (slotState is CompletedState && slotState.resumeToken != null) {
                    claimed.detachChild()
                } else {
                    // Initial decision value of a fresh slot
                    CancellableSlot.decisionUpdater.set(claimed, 536870911)
                    CancellableSlot.stateUpdater.set(claimed, ActiveState.INSTANCE)
                    reset = claimed
                }
                if (reset != null) {
                    return reset
                }
            }
            return CancellableSlot(2, uCont)
        }


        @JvmStatic
        fun getRawType2(type: Type?): Class<*> {
            when (type) {
                is Class<*> -> {

                    return type
                }

                is ParameterizedType -> {
                    return type.rawType as Class<*>
                }

                is GenericArrayType -> {
                    val componentType = type.genericComponentType
                    return java.lang.reflect.Array.newInstance(getRawType2(componentType), 0).javaClass
                }

                is TypeVariable<*> -> {
                    return Any::class.java
                }

                // This branch catches every remaining type that is not a wildcard, including null,
                // so the final else only ever sees wildcards.
                !is WildcardType -> {
                    val className = if (type == null) "null" else type.javaClass.getName()
                    throw IllegalArgumentException("Expected a Class, ParameterizedType, or GenericArrayType, but <$type> is of type $className")
                }

                else -> {

                    val upperBounds = type.upperBounds
                    return getRawType2(upperBounds[0])
                }
            }

        }

        @JvmStatic
        fun getTargetSdkVersion(c: Context): Int {
            var targetSdkVersion = -1
            try {
                val info = c.packageManager.getPackageInfo(c.packageName, 0)
                targetSdkVersion = info.applicationInfo!!.targetSdkVersion
            } catch (ex: PackageManager.NameNotFoundException) {
            } catch (ex: NullPointerException) {
            }
            return targetSdkVersion
        }
    }
}
