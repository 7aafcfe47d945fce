package kiv.prog

/**
 * Which side of an interleaving (IntPar) may step first: PrecSame, PrecLeft, PrecRight,
 * PrecLeftBlocked, PrecRightBlocked.
 */
abstract class IntParPrecedence
