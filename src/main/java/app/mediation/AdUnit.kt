package app.mediation

class AdUnit(val adUnitType: Int, val settings: Settings) {
    class Settings(private val values: Map<String, Number>) {
        /** The ad unit's value for key, or defaultValue when the ad unit sets none. */
        fun get(key: String, defaultValue: Number): Number = values[key] ?: defaultValue
    }
}
