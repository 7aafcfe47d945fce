package kiv.signature

import kiv.expr._
import kiv.parser.{PreSigOp, PreType, StringAndLocation, SymbolAndLocation}

object SigdefConstrs {
  /**
   * The predefined signature: the predefined sorts, the boolean operations, equality and the
   * conditional, and the boolean variables.
   */
  val predef_sig: Signature =
    Signature(GlobalSig.predef_sorts, GlobalSig.predef_ops, Nil, GlobalSig.predef_vars, Nil)

  /** The definition of a total operation (no domain) with its type, parsed type, priority and comment. */
  def mktopdef(symloc: SymbolAndLocation, typ: Type, pretype: PreType, prio: Int,
               comment: StringAndLocation): PreSigOp =
    PreSigOp(symloc, typ, pretype, prio, None, comment)
}
