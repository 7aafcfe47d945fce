package kiv.prog

import kiv.expr._

/**
 * Local variable declarations around a program: Let and its temporal variant Itllet.
 */
abstract class AnyLet extends Prog {
  def AnyLet(nvdl : List[Vdecl], nprog : PExpr) : AnyLet
  def AnyLet_noeqcheck(nvdl : List[Vdecl], nprog : PExpr) : AnyLet
  /**
   * Type and return type are those of the body.
   */
  def typ : Type = prog.typ
  def optreturntype = prog.optreturntype
}

object AnyLet {
  def unapply(p : AnyLet) : Option[(List[Vdecl], PExpr)] = Some((p.vdl, p.prog))
}
