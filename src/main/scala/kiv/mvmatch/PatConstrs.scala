package kiv.mvmatch

import kiv.signature._

object PatEq {
  def apply(fm1: PatExpr, fm2: PatExpr): PatExpr =
    // Boolean operands get the equivalence operator. The type check is by reference, so only the
    // shared bool_type object matches.
    PatAp(if (fm1.typ eq GlobalSig.bool_type) GlobalSig.equiv_op else GlobalSig.eq_op(fm1.typ), List(fm1, fm2))

  def unapply(e: PatExpr): Option[(PatExpr, PatExpr)] =
    if (e.pateqp) Some((e.patterm1, e.patterm2)) else None

}

object PatPEq {
  def apply(fm1: PatPExpr, fm2: PatPExpr): PatPExpr =
    // Two plain expressions go through PatEq.
    if (fm1.patexprp && fm2.patexprp)
      PatEq(fm1.asInstanceOf[PatExpr], fm2.asInstanceOf[PatExpr])
    else
      PatPAp(if (fm1.typ eq GlobalSig.bool_type) GlobalSig.equiv_op else GlobalSig.eq_op(fm1.typ), List(fm1, fm2))
}
