package kiv.parser

import kiv.expr.{OpXovConstrs, Type, Xov}

/**
 * A variable definition of a signature: its type (resolved), the type as written and whether it
 * is flexible. Its variable is the cached one: equal variables are the identical object (Prime, Dprime
 * and other code compare variables by identity).
 */
case class PreSigVar(symloc: SymbolAndLocation, typ: Type, pretype: PreType, flexiblep: Boolean, comment: StringAndLocation) extends PreSigEntry {
  def getAllPreTypes: List[PreType] = Option(pretype).toList
  def toXov: Xov = OpXovConstrs.mkcachedxov(symloc.sym, typ, flexiblep)
  def toPreXov: PreXov = PreXov(toXov, symloc.loc, Option(pretype))
}
