package eu.wellevex.sdklite.video.domain.model.mapper

/**
 * Parent class of all mappers, for cast one datatype to other.
 *
 * @param M type of object
 * @param P type of object convert to or from M
 */
internal abstract class Mapper<M, P> {

    /**
     * Convert from an object M to P.
     *
     * @param model value to convert
     * @return P type result
     */
    abstract fun map(model: M): P

    /**
     * Convert a list from an object M to P.
     *
     * @param values list to convert
     * @return a list with result of convert
     */
    fun map(values: List<M>): List<P> {
        // Keeps order and size; an empty list gives an empty list.
        return values.map { map(it) }
    }

    /**
     * Convert from an object P to M.
     *
     * @param model value to convert
     * @return M type result
     */
    abstract fun inverseMap(model: P): M

    /**
     * Convert a list from an object P to M.
     *
     * @param values list to convert
     * @return a list with result of convert
     */
    fun inverseMap(values: List<P>): List<M> {
        // Each element goes through the single-item inverseMap, so unimplemented inverses fail
        // here too.
        return values.map { inverseMap(it) }
    }
}
