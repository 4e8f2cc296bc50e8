/*
 * A placement's name and ad type; analytics and fetch options read its name.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.internal.Constants

class Placement(private val name: String, private val adType: Constants.AdType) {
    fun getName() = name

    fun getAdType() = adType
}
