/*
 * Offers shared helpers that turn a list or option of patterns into one function over matches.
 * Every other compiler relies on them for element-wise instantiation.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._

//Each element is compiled once; the resulting functions are applied to every match.
object CompApplyPatmatch {
  /**
   * Generic form taking the per-element compiler as an argument. An empty list yields a function
   * that returns Nil for every match, and result order follows the input.
   */
  def comp_apply_patmatch_list[A,B](li: List[A], compile_apply_subst_fun: A => (MVMatch => B)): MVMatch => List[B] = {
    val subst_funs = li.map(compile_apply_subst_fun)
    (subst:MVMatch) => subst_funs.map (su_f => su_f(subst) )
  }

  /**
   * Specialised to PatExpr elements, using each element's own comp_apply_patmatch.
   */
  def comp_apply_patmatch_exprlist(li: List[PatExpr]): MVMatch =>  List[Expr] = {
    val subst_funs = li.map(x => x.comp_apply_patmatch)
    (subst:MVMatch) => subst_funs.map (su_f => su_f(subst) )
  }

  /**
   * Specialised to PatPExpr elements in the same way.
   */
  def comp_apply_patmatch_pexprlist(li:List[PatPExpr]):MVMatch => List[PExpr] = {
    val subst_funs = li.map(x => x.comp_apply_patmatch)
    (subst:MVMatch) => subst_funs.map (su_f => su_f(subst) )
  }

  /**
   * None compiles to a function that always returns None. Some compiles its content once and wraps
   * every result in Some.
   */
  def comp_apply_patmatch_optpexpr(opt: Option[PatPExpr]): MVMatch => Option[PExpr] = {
    opt match {
      case None => (subst: MVMatch) => None
      case Some(p) => {
        val subst_fun = p.comp_apply_patmatch
        (subst: MVMatch) => Some(subst_fun(subst))
      }
    }
  }
}
