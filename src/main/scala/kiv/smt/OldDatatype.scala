package kiv.smt

import kiv.expr.{NumOp, Op, TyCo, Type}
import kiv.proof.Seq
import kiv.util.KivType

/**
 * A constructor of an OldDatatype with its selectors, one per argument in argument order; None
 * when the data type has no selectors for it.
 */
case class Constructor(constrop: NumOp, selectors: Option[List[Op]]) extends KivType {
  /** true for a constant constructor, which has no arguments */
  def isConst: Boolean = !constrop.typ.funtypep

  /** the argument types */
  def params: List[Type] = if (isConst) Nil else constrop.typ.typelist

  /** the sort that the constructor generates */
  def sort: TyCo = if (isConst) constrop.typ.toSort else constrop.typ.typ.toSort
}

/**
 * A data type in the form the SMT translation works on: a group of sorts defined together, their
 * constructors, whether they are freely generated, and per sort its extensionality axiom if
 * there is one.
 */
case class OldDatatype(specname: String, instname: String, sortlist: List[TyCo], constructorlist: List[Constructor],
                       freely: Boolean, extensionalityAxioms: List[Option[(KIVLemmaName, Seq)]]) extends KivType {
  /** The constructors that are operations, each followed by its selectors. */
  def getOps: List[Op] = constructorlist.flatMap(c => c.constrop match {
    case op: Op => op :: c.selectors.getOrElse(Nil)
    case _ => c.selectors.getOrElse(Nil)
  })
}
