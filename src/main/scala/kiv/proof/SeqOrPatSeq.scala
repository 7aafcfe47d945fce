package kiv.proof

/**
 * Common type of a sequent and a sequent pattern, so the parser can return either.
 */
trait SeqOrPatSeq
