/*
 * Defines the if and if* nodes over a common base. Each node stores its else-branch as an Option
 * and exposes prog2 with Skip in place of a missing branch; the type checks and extractors rely on
 * prog2. Constructors check the test and branch types unless convert2526.convert2526 is set. AnyIf
 * rebuilds a node of the same kind and reuses the receiver when nothing changed.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.fileio.convert2526
import kiv.instantiation.Unify
import kiv.signature._

import kiv.util._

/************************/
/* if programs          */
/************************/

abstract class AnyIf extends Prog {
  def AnyIf(nbxp: PExpr, nprog1: PExpr, nprog2: Option[PExpr]): AnyIf
  def AnyIf_noeqcheck(nbxp: PExpr, nprog1: PExpr, nprog2: Option[PExpr]): AnyIf
  def optreturntype = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
  /**
   * Takes the else-branch type only when the then-branch satisfies tyovp and an else-branch
   * exists. Otherwise it takes the then-branch type.
   */
  def typ : Type = if (prog1.typ.tyovp && optprog2.isDefined) optprog2.get.typ else prog1.typ
}

case class If0(override val bxp: PExpr, override val prog1: PExpr, override val optprog2: Option[PExpr]) extends AnyIf {
  /**
   * A missing else-branch becomes Skip, so the branch type check below compares prog1 against
   * Skip's type.
   */
  override val prog2 : PExpr = optprog2.getOrElse(Skip)
  if (!convert2526.convert2526)
    if (bxp.typ != GlobalSig.bool_type)
      throw Typeerror("Test of an if must have boolean type")
  if (!convert2526.convert2526)
    if (!prog1.typ.tyovp && !prog2.typ.tyovp && prog1.typ != prog2.typ)
      throw Typeerror("then- and else-branch in an if must have the same type")

  def AnyIf(nbxp: PExpr, nprog1: PExpr, nprog2: Option[PExpr]): AnyIf =
    // orNull turns both options into comparable references. Two None values count as unchanged,
    // and a Some counts as unchanged only if it wraps the identical program.
    if (nbxp.eq(bxp) && nprog1.eq(prog1) && nprog2.orNull.eq(optprog2.orNull)) this
  else If0(nbxp, nprog1, nprog2)

  def AnyIf_noeqcheck(nbxp: PExpr, nprog1: PExpr, nprog2: Option[PExpr]): AnyIf = If0(nbxp, nprog1, nprog2)
  override def ifp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_if(container, pos, this)
}

//If* statement.
case class Itlif0(override val bxp: PExpr, override val prog1: PExpr, override val optprog2: Option[PExpr]) extends AnyIf {
  override val prog2 : PExpr = optprog2.getOrElse(Skip)
  if (!convert2526.convert2526)
    if (bxp.typ != GlobalSig.bool_type)
      throw Typeerror("Test of an if* must have boolean type")
  if (!convert2526.convert2526)
    if (!prog1.typ.tyovp && !prog2.typ.tyovp && prog1.typ != prog2.typ)
      throw Typeerror("then- and else-branch in an if* must have the same type")

  def AnyIf(nbxp: PExpr, nprog1: PExpr, nprog2: Option[PExpr]): AnyIf =
    if (nbxp.eq(bxp) && nprog1.eq(prog1) && nprog2.orNull.eq(optprog2.orNull)) this
  else Itlif0(nbxp, nprog1, nprog2)

  def AnyIf_noeqcheck(nbxp: PExpr, nprog1: PExpr, nprog2: Option[PExpr]): AnyIf = Itlif0(nbxp, nprog1, nprog2)
  override def itlifp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_itlif(container, pos, this)
}

object AnyIf {
  /**
   * Test, then-branch and else-branch; a missing else-branch is given as Skip, as in If.unapply.
   */
  def unapply(p: AnyIf): Option[(PExpr, PExpr, PExpr)] = Some((p.bxp, p.prog1, p.prog2))
}
