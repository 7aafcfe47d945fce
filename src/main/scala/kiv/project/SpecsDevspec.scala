package kiv.project

/**
 * A mixin of the spec entry; no member of it is called in the project (kept so that the
 * class mixes in the same traits as its neighbours).
 */
trait SpecsDevspec { self: Devspec =>
}
