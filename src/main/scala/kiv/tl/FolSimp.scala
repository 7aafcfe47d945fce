package kiv.tl

/**
 * Rules of the temporal calculus for first-order simplification of normal-form atoms; the rules are in Fol, FolBasic and PropSimp.
 * The files of kiv.tl import this object with a wildcard, but use no member of it: every name they
 * use is defined in another object (a member here of the same name would make those uses ambiguous).
 */
object FolSimp
