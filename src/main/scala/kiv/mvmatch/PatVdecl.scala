package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Rvardecl, Vardecl, Vdecl}
import kiv.util.Basicfuns.fail
import kiv.util.{KivType, Typeerror}

/**
 * Patterns for variable declarations: PatVardecl mirrors Vardecl, PatRvardecl mirrors Rvardecl.
 */
sealed abstract class PatVdecl extends KivType with CompApplyPatMatchPatVdecl with CompPatMatchingPatVdecl with Pat[Vdecl] {
  def patvar: PatExpr
  def patterm: PatPExpr = throw Typeerror(List(simpleClassName + ".patterm undefined"))
  def patvardeclp: Boolean = false
  def patrvardeclp: Boolean = false

  /**
   * A declaration is tl when it declares a flexible variable.
   */
  def is_tl_patvdecl: Boolean = patvar.flexiblep

  /**
   * The kind must agree; the variable is matched before the term.
   */
  def patmatch(obj: Vdecl, mt: MVMatch): MVMatch = this match {
    case PatVardecl(pvar, pterm) =>
      if (obj.vardeclp) pterm.patmatch_pexpr(obj.term, pvar.patmatch_var(obj.vari, mt)) else fail
    case PatRvardecl(pvar) =>
      if (obj.rvardeclp) pvar.patmatch_var(obj.vari, mt) else fail
  }

  /**
   * The instantiated variable and term must have the same type.
   */
  def apply_patmatch(mt: MVMatch): Vdecl = this match {
    case PatVardecl(pvar, pterm) =>
      val svar = pvar.apply_patmatch_var(mt)
      val sterm = pterm.apply_patmatch(mt)
      if (svar.typ != sterm.typ) fail else Vardecl(svar, sterm)
    case PatRvardecl(pvar) => Rvardecl(pvar.apply_patmatch_var(mt))
  }
}

case class PatVardecl(patvar: PatExpr, override val patterm: PatPExpr) extends PatVdecl {
  override def patvardeclp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patvardecl(container, pos, this)
}

case class PatRvardecl(patvar: PatExpr) extends PatVdecl {
  override def patrvardeclp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patrvardecl(container, pos, this)
}
