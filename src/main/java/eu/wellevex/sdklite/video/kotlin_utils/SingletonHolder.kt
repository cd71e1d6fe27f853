/*
 * Lazily builds one instance per holder from the argument of the first getInstance call, using
 * double-checked locking on a volatile field; later arguments are ignored.
 */
package eu.wellevex.sdklite.video.kotlin_utils

internal open class SingletonHolder<out T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) return i

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) i2
            else {
                val created = creator!!(arg)
                instance = created
                // Clearing the creator releases whatever the lambda captured once the instance
                // exists.
                creator = null
                created
            }
        }
    }
}
