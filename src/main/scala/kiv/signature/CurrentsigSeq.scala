package kiv.signature

/** The signature (sorts, operations, procedures, variables, metavariables) of the object. */
trait CurrentsigSeq extends CurrentsigObject {
  /** Whether all symbols of the sequent are in csig. */
  def check_currentsig_seq(csig: Currentsig): Boolean = CurrentsigFct.currentsig_over_csigp(currentsig, csig)
}
