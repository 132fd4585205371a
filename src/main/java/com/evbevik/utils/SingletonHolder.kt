package com.evbevik.utils

/**
 * Lazily creates one instance of T. The argument from the first call wins, and arguments from
 * later calls are ignored.
 */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    /**
     * Volatile makes the instance visible to other threads once it is published, which the
     * lock-free fast path depends on.
     */
    @Volatile private var instance: T? = null
    fun getInstance(arg: A): T {
        val existing = instance
        if (existing != null) {
            return existing
        }
        return synchronized(this) {
            // Re-checks under the lock because another thread may have created the instance after
            // the first check.
            val existingInLock = instance
            if (existingInLock != null) {
                existingInLock
            } else {
                val created = creator!!(arg)
                instance = created
                // The creator is dropped after its single use, which releases anything it
                // captured.
                creator = null
                created
            }
        }
    }
}
