/*
 * The categories a FetchFailure's errorType takes; UNKNOWN backs FetchFailure.UNKNOWN.
 */
package com.fyber.fairbid.ads

enum class RequestFailure { CANCELED, TIMEOUT, SKIPPED, UNKNOWN }
