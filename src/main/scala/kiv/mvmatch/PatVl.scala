/*
 * Models patterns over lists of kiv.expr.Xov as a sealed hierarchy with three cases: a plain
 * PatExpr list, a Vlmv between two PatExpr lists, or a Vlmv alone. Callers test the p-predicates
 * to pick the case and then read its fields. prep hands each case to its own Prepenv method.
 */
package kiv.mvmatch

import kiv.command.PatternsPatVl
import kiv.printer.Prepenv
import kiv.signature.{CurrentsigPatVl, MVentry}
import kiv.util.{KivType, Typeerror}

import scala.Predef._

import scala.List
import scala.Symbol

sealed abstract class PatVl extends KivType with CurrentsigPatVl with PatternsPatVl with ApplyPatMatchPatVl with PatMatchingPatVl with
                             CompApplyPatMatchPatVl with CompPatMatchingPatVl with Pat[List[kiv.expr.Xov]] {
  /**
   * Every predicate defaults to false and every accessor throws a Typeerror naming the runtime
   * class, so a predicate should be checked before its accessor.
   */
  def patvl3p = false
  def vlmvsym:Symbol = throw Typeerror(List(simpleClassName+".vlmvsym undefined"))
  def patvarlist1:List[PatExpr] = throw Typeerror(List(simpleClassName+".patvarlist1 undefined"))
  def patvarlist2:List[PatExpr] = throw Typeerror(List(simpleClassName+".patvarlist2 undefined"))
  def patvl1p = false
  def vlmv:Vlmv = throw Typeerror(List(simpleClassName+".vlmv undefined"))
  def vlmvp = false
}

case class PatVl1(override val patvarlist1:List[PatExpr]) extends PatVl {
  override def patvl1p = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_patvl1(container,pos,this)
}
/**
 * The Vlmv is the vlmv field here, so vlmvp stays false and only patvl3p is true.
 */
case class PatVl3(override val patvarlist1:List[PatExpr], override val vlmv:Vlmv, override val patvarlist2:List[PatExpr]) extends PatVl {
  override def patvl3p = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_patvl3(container,pos,this)
}
case class Vlmv(override val vlmvsym:Symbol) extends PatVl with MVentry
{
  /**
   * Exposes the same symbol under the MVentry interface.
   */
  def entrysym = vlmvsym
  override def vlmvp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_vlmv(container,pos,this)
}
