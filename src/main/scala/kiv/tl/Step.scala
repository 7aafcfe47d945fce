package kiv.tl

/**
 * Rules of the temporal calculus for the step of formulas to the next state; the step itself is TLToplevel.tl_calculate_step_seq.
 * The files of kiv.tl import this object with a wildcard, but use no member of it: every name they
 * use is defined in another object (a member here of the same name would make those uses ambiguous).
 */
object Step
