/*
 * Creates a single instance lazily on the first getInstance call, using double-checked locking
 * over a volatile field. Later arguments are ignored, and the creator is dropped once used.
 */
package com.dormevel.discounts.utils

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val already = instance

        if (already != null) {
            return already
        }

        return synchronized(this) {
            val guard = instance
            if (guard != null) {
                guard
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
