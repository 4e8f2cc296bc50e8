/*
 * An empty value type; DEFAULT is the shared instance passed as NetworkModel's extra.
 */
package app.mediation

class NetworkModelExtra {
    companion object {
        @JvmField
        val DEFAULT = NetworkModelExtra()
    }
}
