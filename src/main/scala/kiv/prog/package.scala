package kiv

import kiv.expr.PExpr

package object prog {
  /**
   * Sequence of two optional programs; a missing part is left out.
   */
  def mk_compound(optprog1 : Option[Prog], optprog2 : Option[Prog]) : Option[Prog] =
    (optprog1, optprog2) match {
      case (None, _) => optprog2
      case (_, None) => optprog1
      case (Some(p1), Some(p2)) => Some(ProgConstrs.mkcomp(p1, p2))
    }

  /**
   * Sequence of the given optional programs in list order; None when all are missing.
   */
  def mk_compound(optprogs : List[Option[PExpr]]) : Option[PExpr] =
    optprogs.foldRight(None : Option[PExpr])((optprog, rest) => mkcompound(optprog, rest))

  /**
   * Sequence of two optional programs: a missing part is left out, so only two missing parts give
   * None.
   */
  def mkcompound(optprog1 : Option[PExpr], optprog2 : Option[PExpr]) : Option[PExpr] =
    (optprog1, optprog2) match {
      case (None, _) => optprog2
      case (_, None) => optprog1
      case (Some(p1), Some(p2)) => Some(ProgConstrs.mkcomp(p1, p2))
    }
  /**
   * The optional program runs before prog.
   */
  def mkcompoundb1(optprog : Option[PExpr], prog : PExpr) : PExpr =
    if (optprog.isEmpty) prog else ProgConstrs.mkcomp(optprog.get, prog)
  /**
   * The optional program runs after prog.
   */
  def mkcompoundb2(prog : PExpr, optprog : Option[PExpr]) : PExpr =
    if (optprog.isEmpty) prog else ProgConstrs.mkcomp(prog, optprog.get)
}
