package app.mediation

/** Handed to each fetch through its FetchOptions. */
class ScreenUtils
