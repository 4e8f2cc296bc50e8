/*
 * Networks with fixed canonical names, such as the marketplace's AdapterPool key.
 */
package com.fyber.fairbid.mediation

enum class Network(private val canonicalName: String) {
    FYBERMARKETPLACE("marketplace");

    fun getCanonicalName() = canonicalName
}
