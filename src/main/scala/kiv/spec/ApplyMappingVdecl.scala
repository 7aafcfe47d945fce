/*
 * Maps a local variable declaration. The variable may split into several, and its initial value is
 * detupled to the same count and paired with them. This gives one declaration each, plus an
 * optional fresh declaration from detuple. Random declarations only split the variable, and
 * ap_hmap reuses the simple mapping.
 */
package kiv.spec

import kiv.prog._
import kiv.expr.{Expr, PExpr, Xov}
import kiv.util.Primitive._

trait ApplyMappingVdecl { this: Vdecl =>

  def ap_simplehmap(hmap : Sigmap) : (Option[Vardecl], List[Vdecl]) = this match {
    case vd@Vardecl(v, term) => {
      val svarlist = v.ap_hmap_xov(hmap);
      val (optsvd, sterms) = term.ap_simplehmap_pexpr(hmap).detuple(svarlist.length, hmap)
      if (optsvd.isEmpty && List(v) == svarlist && List(term) == sterms) (None, List(this))
      else (optsvd, Map2[Xov, PExpr, Vdecl](Vardecl(_,_))(svarlist,sterms))
    }
    case Rvardecl(vari) => {
	val svarlist = vari.ap_hmap_xov(hmap)
        (None, if(List(vari)==svarlist) List(this)
	  else for(v <- svarlist) yield Rvardecl(v))
    }
  }

  def ap_hmap(hmap : Sigmap) : (Option[Vardecl], List[Vdecl]) = ap_simplehmap(hmap)
}
