package kiv.parser

/**
  * Use this source location for invented source code constructs.
  * When appended to a non Zero location, the non Zero location is kept.
  * Two Zero locations combine to Zero location.
  */
object ZeroLocation extends Location(0, 0, 0, 0)
