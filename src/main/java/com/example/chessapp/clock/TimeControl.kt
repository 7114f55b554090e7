package com.example.chessapp.clock

/** Контроль времени: начальный запас и добавка за ход, в секундах; NO_LIMIT — без часов. */
enum class TimeControl(val initialSeconds: Int, val incrementSeconds: Int) {
    NO_LIMIT(0, 0),
    BLITZ_3_2(180, 2),
    BLITZ_5_0(300, 0),
    RAPID_10_0(600, 0),
    RAPID_15_10(900, 10);

    val isUnlimited: Boolean get() = initialSeconds == 0

    /** "5+0"; for NO_LIMIT the UI shows R.string.time_no_limit instead. */
    fun label(): String = "${initialSeconds / 60}+$incrementSeconds"

    companion object {
        /** The control with these settings (as SavedGame stores them), else NO_LIMIT. */
        fun fromSeconds(initial: Int, increment: Int): TimeControl =
            entries.firstOrNull { it.initialSeconds == initial && it.incrementSeconds == increment } ?: NO_LIMIT
    }
}
