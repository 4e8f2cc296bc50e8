package app.mediation

/** Posted to the EventBus as event 19 while a network loads. */
data class LoadStatusEvent(val status: Status, val networkName: String, val instanceId: String?) {
    enum class Status { LOADING, LOAD_SUCCESS, LOAD_FAILURE, LOAD_TIMEOUT, UNKNOWN_ERROR }
}
