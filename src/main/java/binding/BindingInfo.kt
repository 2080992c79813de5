package binding

/**
 * The SIM a login was bound to: the device's Android id, the SIM slot and its subscription id.
 */
data class BindingInfo(
    val androidId: String,
    val simSlotId: Int,
    val simSubId: Int
)
