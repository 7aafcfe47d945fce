package kiv.tl

/**
 * Rules of the temporal calculus for the let programs; their rules are in RGlet, Seqprogs and kiv.tlrule.LetRule.
 * The files of kiv.tl import this object with a wildcard, but use no member of it: every name they
 * use is defined in another object (a member here of the same name would make those uses ambiguous).
 */
object TLLet
