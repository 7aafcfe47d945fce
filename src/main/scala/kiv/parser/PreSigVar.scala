package kiv.parser

import kiv.expr.{Type, Xov}

/**
 * A variable definition of a signature: its type (resolved), the type as written and whether it
 * is flexible.
 */
case class PreSigVar(symloc: SymbolAndLocation, typ: Type, pretype: PreType, flexiblep: Boolean, comment: StringAndLocation) extends PreSigEntry {
  def getAllPreTypes: List[PreType] = Option(pretype).toList
  def toXov: Xov = Xov(symloc.sym, typ, flexiblep)
  def toPreXov: PreXov = PreXov(toXov, symloc.loc, Option(pretype))
}
