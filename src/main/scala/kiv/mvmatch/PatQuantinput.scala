/*
 * Represents quantifier-instantiation input in pattern form: a program, a term list, or a term
 * list with three flags. The predicates patquantprogp and patquanttermlistp tell the cases apart.
 * Every accessor a case does not override throws a Typeerror that names the class.
 */
package kiv.mvmatch

import kiv.command.PatternsPatQuantinput
import kiv.signature.CurrentsigPatQuantinput
import kiv.util._

sealed abstract class PatQuantinput extends KivType with CurrentsigPatQuantinput with PatMatchingPatQuantinput with PatternsPatQuantinput with ApplyPatMatchPatQuantinput {
  /**
   * Only PatQuanttermlist sets this to true. PatExtquanttermlist keeps false even though it
   * carries a term list, so telling it apart needs a class match.
   */
  def patquanttermlistp = false
  def patquantprogp = false

  /**
   * These defaults throw a Typeerror prefixed with the concrete class name. Each case class
   * overrides only the accessors for the data it holds.
   */
  def patthequantprog: PatPExpr = throw Typeerror(List(simpleClassName + ".thequantprog undefined"))
  def patthequanttermlist: List[PatExpr] = throw Typeerror(List(simpleClassName + ".thequanttermlist undefined"))

  /**
   * Only PatExtquanttermlist supplies these three flags; reading them on the other cases throws.
   */
  def patabortp: Boolean = throw Typeerror(List(simpleClassName + ".abortp undefined"))
  def patdiscardp: Boolean = throw Typeerror(List(simpleClassName + ".discardp undefined"))
  def patcomputedp: Boolean = throw Typeerror(List(simpleClassName + ".computedp undefined"))
}
/*PatQuantprog*/
case class PatQuantprog(override val patthequantprog: PatPExpr) extends PatQuantinput {override def patquantprogp = true}
/*PatQuanttermlist*/
case class PatQuanttermlist(override val patthequanttermlist: List[PatExpr]) extends PatQuantinput {override def patquanttermlistp = true}
/*PatExtquanttermlist*/
case class PatExtquanttermlist(override val patthequanttermlist: List[PatExpr],
                               override val patabortp: Boolean,
                               override val patdiscardp: Boolean,
                               override val patcomputedp: Boolean) extends PatQuantinput
