package nullability

/**
 * The qualifiers of one Java type: nullability, mutability, whether it is definitely not null, and whether
 * its nullability comes from a for-warning annotation.
 */
class h_2(
    private val nullability: k_2?,
    private val mutability: i_2?,
    private val definitelyNotNull: Boolean,
    private val forWarning: Boolean,
) {
    fun f(): k_2? = nullability

    fun e(): i_2? = mutability

    fun d(): Boolean = definitelyNotNull

    fun g(): Boolean = forWarning
}
