/*
 * Models patterns over expression lists in three shapes: a plain list of expression patterns, a
 * metavariable between two pattern lists, and a bare list metavariable. Each case sets exactly one
 * predicate true, and callers should test it before reading accessors, because any accessor a case
 * leaves alone throws Typeerror.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.Prepenv
import kiv.signature.{CurrentsigPatFl, MVentry}
import kiv.util.{KivType, Typeerror}

trait PatFl extends KivType with CurrentsigPatFl
                     with ApplyPatMatchPatFl with PatMatchingPatFl with CompApplyPatMatchPatFl with CompPatMatchingPatFl
                     with Pat[List[Expr]] {

  def patfl1p = false
  def patfl3p = false
  def flmvp = false

  /**
   * A wrong-case access fails naming the class, e.g. patfmalist2 on a PatFl1.
   */
  def patfmalist1 : List[PatExpr] = throw Typeerror(List(simpleClassName + ".patfmalist1 undefined"))
  def patfmalist2 : List[PatExpr] = throw Typeerror(List(simpleClassName + ".patfmalist2 undefined"))
  def flmvsym : Symbol = throw Typeerror(List(simpleClassName + ".flmvsym undefined"))
}

case class PatFl1(override val patfmalist1: List[PatExpr]) extends PatFl {
  override def prep(container: Any, pos : Int, pe : Prepenv) = pe.prep_patfl1(container, pos, this)
  override def patfl1p = true
}

/**
 * The metavariable sits between patfmalist1 and patfmalist2; read it through flmv, since flmvsym
 * still throws here.
 */
case class PatFl3(override val patfmalist1: List[PatExpr], val flmv: Flmv, override val patfmalist2: List[PatExpr]) extends PatFl {
  override def prep(container: Any, pos : Int, pe : Prepenv) = pe.prep_patfl3(container, pos, this)
  override def patfl3p = true
}

/**
 *  Metavariable standing for a list of expressions
 */

case class Flmv(override val flmvsym: Symbol) extends PatFl with MVentry {
  def entrysym = flmvsym
  override def flmvp = true
  override def prep(container: Any, pos : Int, pe : Prepenv) = pe.prep_flmv(container, pos, this)
}
