package kiv.project

/**
 * A mixin of the unit; no member of it is called in the project (kept so that the
 * class mixes in the same traits as its neighbours).
 */
trait StatisticDevunit { self: Devunit =>
}
