package kiv.parser

import kiv.prog.{MethodType, Proc}

/**
 * A procedure definition of a signature: its parameter modes and types and whether it is
 * deterministic.
 */
case class PreSigProc(symloc: SymbolAndLocation, proctype: MethodType, determp: Boolean, comment: StringAndLocation) extends PreSigEntry {
  def getAllPreTypes: List[PreType] = Nil
  def toProc: Proc = Proc(symloc.sym, proctype, determp)
}
