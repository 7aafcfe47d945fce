/*
 * Maps one assignment under a Sigmap. The result is an optional fresh variable declaration and the
 * list of assignments the original becomes. The assigned variable maps to a list of variables, and
 * the right-hand side is detupled to the same length. One assignment therefore becomes one per
 * mapped variable. The two variants differ only in how the term of a plain assignment is mapped.
 */
package kiv.spec

import kiv.prog._
import kiv.expr.{Expr, PExpr, Xov}
import kiv.util.Primitive.Map2

trait ApplyMappingAssign {
  this: Assign =>

  def ap_simplehmap(hmap: Sigmap): (Option[Vardecl], List[Assign]) = this match {
    case Asg(vari, term) =>
      val svarlist = vari.ap_hmap_xov(hmap)
      // If x maps to x1, x2, detuple splits the term into two components; when the term is not an
      // expression it is bound to a fresh variable and the Vardecl comes back in optvd.
      val (optvd, sterms) = term.ap_simplehmap_pexpr(hmap).detuple(svarlist.length, hmap)
      if (optvd.isEmpty && List(vari) == svarlist && List(term) == sterms) (None, List(this))
      else (optvd, Map2[Xov, PExpr, Assign](Asg(_, _))(svarlist, sterms))
    // A random assignment has no term, so only the variable is split, giving one Rasg for each
    // mapped variable.
    case Rasg(vari) => {
      val svarlist = vari.ap_hmap_xov(hmap)
      (None, if (List(vari) == svarlist) List(this) else for (v <- svarlist) yield Rasg(v))
    }
    case Casg(vari, term) => {
      val svarlist = vari.ap_hmap_xov(hmap)
      // The Casg term uses the simple mapping in both variants, so it never produces a program or
      // declaration.
      val sterm = term.toExpr.ap_simplehmap(hmap)
      (None, if (List(vari) == svarlist && List(term) == sterm) List(this)
      else Map2[Xov, Expr, Assign](Casg(_, _))(svarlist, sterm))
    }
  }

  def ap_hmap(hmap: Sigmap): (Option[Vardecl], List[Assign]) = this match {
    case Asg(vari, term) =>
      val svarlist = vari.ap_hmap_xov(hmap)
      // Unlike ap_simplehmap, the term goes through ap_hmap_pexpr, so any program needed by the
      // mapping becomes part of the right-hand side.
      val (optvd, sterms) = term.ap_hmap_pexpr(hmap).detuple(svarlist.length, hmap)
      if (optvd.isEmpty && List(vari) == svarlist && List(term) == sterms) (None, List(this))
      else (optvd, Map2[Xov, PExpr, Assign](Asg(_, _))(svarlist, sterms))
    case Rasg(vari) => {
      val svarlist = vari.ap_hmap_xov(hmap)
      (None, if (List(vari) == svarlist) List(this) else for (v <- svarlist) yield Rasg(v))
    }
    case Casg(vari, term) => {
      val svarlist = vari.ap_hmap_xov(hmap)
      val sterm = term.toExpr.ap_simplehmap(hmap)
      (None, if (List(vari) == svarlist && List(term) == sterm) List(this)
      else Map2[Xov, Expr, Assign](Casg(_, _))(svarlist, sterm))
    }
  }
}
