/*
 * Patterns over lists of exception specifications, with two cases: a list of pattern
 * specifications and a symbol-named metavariable. Accessors default to throwing a Typeerror naming
 * the runtime class, so callers check patesl1p or eslmvp before reading patexcspecs or eslmvsym.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.util._

import scala.collection.immutable.List



// ======================
// exception specification lists
// ======================

// ===================================
// pattern for exception specification lists
// ==================
sealed abstract class PatEsl extends KivType with ApplyPatMatchPatEsl with PatMatchingPatEsl with CompApplyPatMatchPatEsl with CompPatMatchingPatEsl with kiv.command.PatternsPatEsl with Pat[List[ExceptionSpecification]]
{
  def eslmvsym: Symbol = throw Typeerror(List(simpleClassName + ".eslmvsym undefined"))
  def patexcspecs: List[PatExceptionSpecification] = throw Typeerror(List(simpleClassName + ".patexcspecs undefined"))
  def patesl1p: Boolean = false
  /**
   * Neither case here overrides eslmv, so calling it on a PatEsl1 or an Eslmv throws.
   */
  def eslmv: Eslmv = throw Typeerror(List(simpleClassName + ".eslmv undefined"))
  def eslmvp: Boolean = false
}

case class PatEsl1(override val patexcspecs: List[PatExceptionSpecification]) extends PatEsl
{
  override def patesl1p = true
}

// ===================================
// metavariable for exception specification lists
// ==================

case class Eslmv(override val eslmvsym: Symbol) extends PatEsl with kiv.signature.MVentry
{
  /**
   * Lets the metavariable serve as an MVentry keyed by its own symbol.
   */
  def entrysym: Symbol = this.eslmvsym
  override def eslmvp = true
}
