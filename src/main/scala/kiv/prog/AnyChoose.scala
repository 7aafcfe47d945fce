/*
 * Defines the plain and starred choose nodes over a shared base that derives the node type from
 * the body and the fallback. Constructors check the test type and the branch types unless
 * convert2526.convert2526 is set. AnyChoose rebuilds a node of the same kind and returns the
 * receiver when every part is the identical object.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.fileio.convert2526
import kiv.instantiation.Unify
import kiv.signature.GlobalSig

import kiv.util._

abstract class AnyChoose extends Prog {
  def AnyChoose(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose
  def AnyChoose_noeqcheck(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose
  /**
   * The type is prog's type unless prog.typ.tyovp holds. In that case it is prog2's type, and it
   * is unit when both branches satisfy tyovp.
   */
  def typ : Type = if (prog.typ.tyovp) if (prog2.typ.tyovp) GlobalSig.unit_type else prog2.typ else prog.typ
  /**
   * Unify.unifyopttype merges the return types of both branches, and this node is passed in as
   * well.
   */
  def optreturntype = Unify.unifyopttype(prog.optreturntype, prog2.optreturntype, this)
}
case class Choose(override val choosevl: List[Xov], override val simplebxp: Expr, override val prog: PExpr, override val prog2: PExpr) extends AnyChoose {
  if (!convert2526.convert2526)
    if (simplebxp.typ != GlobalSig.bool_type)
      throw Typeerror("Test of a choose must have boolean type")
  if (!convert2526.convert2526)
    // The branch types must be equal only when neither branch satisfies tyovp. For example, a body
    // of unit type with a fallback of bool type throws.
    if (!prog.typ.tyovp && !prog2.typ.tyovp && prog.typ != prog2.typ)
      throw Typeerror("body and ifnone-clause of choose must have the same type")
  def AnyChoose(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose =
    // Reference equality (eq), not structural equality, decides reuse. Rebuilding with unchanged
    // children therefore allocates nothing and keeps the node's identity.
    if (nchoosevl.eq(choosevl) && nsimplebxp.eq(simplebxp) && nprog.eq(prog) && nprog2.eq(prog2)) this
  else Choose(nchoosevl, nsimplebxp, nprog, nprog2)
  def AnyChoose_noeqcheck(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose =
    Choose(nchoosevl, nsimplebxp, nprog, nprog2)
  override def choosep = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_choose(container, pos, this)
}

//Choose* statement.
case class Itlchoose(override val choosevl: List[Xov], override val simplebxp: Expr, override val prog: PExpr, override val prog2: PExpr) extends AnyChoose {
  if (!convert2526.convert2526)
    if (simplebxp.typ != GlobalSig.bool_type)
      throw Typeerror("Test of a choose* must have boolean type")
  if (!convert2526.convert2526)
    if (!prog.typ.tyovp && !prog2.typ.tyovp && prog.typ != prog2.typ)
      throw Typeerror("body and ifnone-clause of choose* must have the same type")
  def AnyChoose(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose =
    if (nchoosevl.eq(choosevl) && nsimplebxp.eq(simplebxp) && nprog.eq(prog) && nprog2.eq(prog2)) this
  else Itlchoose(nchoosevl, nsimplebxp, nprog, nprog2)
  def AnyChoose_noeqcheck(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose =
    Itlchoose(nchoosevl, nsimplebxp, nprog, nprog2)
  override def itlchoosep = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_itlchoose(container, pos, this)
}

object AnyChoose {
  /**
   * Extractor that matches either subclass and yields the variables, test, body and fallback.
   */
  def unapply(p: AnyChoose): Option[(List[Xov], Expr, PExpr, PExpr)] = Some((p.choosevl, p.simplebxp, p.prog, p.prog2))
}
