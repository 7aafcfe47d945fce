package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv.MVMatch
import kiv.printer.{Prepenv, Prepobj, Prettyprint}
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

/**
 * Pattern for the application of a program-valued function to expressions and programs.
 */
case class PatPAp(patpfct: PatPExpr, patptermlist: List[PatPExpr]) extends PatPExpr
    with CompApplyPatMatchPatPAp with CompPatMatchingPatPAp with Pat[PExpr] {
  override def patpapp = true
  /** The result type of the function pattern. */
  def typ: Type = patpfct.typ.typ

  /**
   * The function is matched before the arguments; the argument count must agree.
   */
  override def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch =
    if (obj.papp && obj.ptermlist.length == patptermlist.length)
      patptermlist.zip(obj.ptermlist).foldLeft(patpfct.patmatch_pexpr(obj.pfct, mt))((m, po) => po._1.patmatch_pexpr(po._2, m))
    else fail

  def patmatch(obj: PExpr, mt: MVMatch): MVMatch = patmatch_pexpr(obj, mt)

  /**
   * Like the compiled version: an instantiated lambda that did not come from a lambda pattern is
   * beta-reduced when all arguments are expressions.
   */
  override def apply_patmatch(mt: MVMatch): PExpr = {
    val cfct = patpfct.apply_patmatch(mt)
    val cargs = patptermlist.map(_.apply_patmatch(mt))
    cfct match {
      case l: Lambda if !patpfct.patlambdap && cargs.forall(_.exprp) =>
        if (cargs.length != l.vl.length)
          throw Typeerror(Prettyprint.xformat("Illegal application of ~A on ~A", l, cargs))
        else l.lambdaexpr.subst(l.vl, cargs.map(_.asInstanceOf[Expr]), false, false)
      case _ => new PAp(cfct, cargs)
    }
  }

  override def comp_patmatch: (PExpr, MVMatch) => MVMatch = super[CompPatMatchingPatPAp].comp_patmatch
  override def comp_apply_patmatch: MVMatch => PExpr = super[CompApplyPatMatchPatPAp].comp_apply_patmatch

  override def is_tl_patprog: Boolean = patpfct.is_tl_patprog && patptermlist.forall(_.is_tl_patprog)

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patpap(container, pos, this)
}
