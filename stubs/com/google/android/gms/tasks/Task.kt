// Stand-in for Google Play services' Task (not served by any registry reached here): a task that is
// already complete, with a result or an exception, and calls the matching listeners as they are added.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (exception == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    companion object {
        fun <T> forResult(result: T) = Task(result, null)
        fun <T> forException(exception: Exception) = Task<T>(null, exception)
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}
