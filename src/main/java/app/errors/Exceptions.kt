/*
 * Errors a response future fails with when the pool or the waterfall lacks the adapter or model it
 * needs.
 */
package app.errors

class ProgrammaticAdapterNotFoundException(pmnId: String) :
    Exception("No programmatic adapter was found for $pmnId")

class WaterfallNetworkMissingException :
    Exception("The waterfall has no network model for the programmatic adapter")

class MarketplaceAdapterNotFoundException : Exception("No Marketplace adapter was found")
