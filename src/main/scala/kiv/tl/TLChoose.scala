package kiv.tl

/**
 * Rules of the temporal calculus for the choose programs; their rules are in RGchoose, Seqprogs and kiv.tlrule.ChooseRule.
 * The files of kiv.tl import this object with a wildcard, but use no member of it: every name they
 * use is defined in another object (a member here of the same name would make those uses ambiguous).
 */
object TLChoose
