// Stand-in for doAsync/uiThread of org.jetbrains.anko:anko-commons, which no registry here serves:
// doAsync runs its block on a background thread; uiThread inside it runs its block on the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit { context.task() }
}

// Returns false, running nothing, once the receiver of doAsync is gone.
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
