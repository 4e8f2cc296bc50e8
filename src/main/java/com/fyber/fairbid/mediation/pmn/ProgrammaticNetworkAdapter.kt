package com.fyber.fairbid.mediation.pmn

import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/** An adapter that can fetch a programmatic auction's ad. */
abstract class ProgrammaticNetworkAdapter : NetworkAdapter()
