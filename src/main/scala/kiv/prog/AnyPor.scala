package kiv.prog

import kiv.expr._
import kiv.instantiation.Unify

/**
 * Nondeterministic choice between two programs: Por and its temporal variant Itlpor.
 */
abstract class AnyPor extends BinaryProg {
  def AnyPor(nprog1 : PExpr, nprog2 : PExpr) : AnyPor
  def AnyPor_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : AnyPor
  /**
   * BinaryProg rebuilds delegate to AnyPor, so Por and Itlpor each rebuild as their own kind.
   */
  def BinaryProg(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg = AnyPor(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg = AnyPor_noeqcheck(nprog1, nprog2)
  /**
   * Either branch may run, so a tyovp branch type gives way to the other one, as in AnyIf.
   */
  def typ : Type = if (prog1.typ.tyovp) prog2.typ else prog1.typ
  def optreturntype = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
}

object AnyPor {
  def unapply(p : AnyPor) : Option[(PExpr, PExpr)] = Some((p.prog1, p.prog2))
}
