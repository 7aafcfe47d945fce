/*
 * Holds the parser's pattern quantifier input in one of three forms: a program, a term list, or a
 * term list with abort, discard and computed flags. Each case converts to its PatQuantinput
 * counterpart by resolving its pre-expressions, and reports them through getAllPreExprs. Accessors
 * that don't fit a case throw Typeerror, so callers test patquantprogp or patquanttermlistp first.
 */
package kiv.parser

import kiv.mvmatch._
import kiv.util.KivType
import kiv.util.Typeerror

/** Nomenclatura
 *
 * we use for Patxxx the name PrePatxxx
 * for _ in Patxxx_ the name PrePatXxx
 *
 */


sealed abstract class PrePatQuantinput extends KivType {
  def toPatQuantinput: PatQuantinput
  def getAllPreExprs: List[PreExpr]

  /**
   * These tests default to false, and PrePatExtquanttermlist overrides neither, so it answers
   * false to both.
   */
  def patquanttermlistp = false;
  def patquantprogp = false;

  /* patquantprog */
  def patthequantprog: PrePExpr = throw Typeerror(List(simpleClassName + ".thequantprog undefined"))  
  /* patquanttermlist */
  def patthequanttermlist: List[PreExpr] = throw Typeerror(List(simpleClassName + ".thequanttermlist undefined"))
  /* patextquanttermlist */
  def patabortp: Boolean = throw Typeerror(List(simpleClassName + ".abortp undefined"))
  /**
   * Only PrePatExtquanttermlist overrides the three flag accessors, through its constructor
   * fields.
   */
  def patdiscardp: Boolean = throw Typeerror(List(simpleClassName + ".discardp undefined"))
  def patcomputedp: Boolean = throw Typeerror(List(simpleClassName + ".computedp undefined"))  
}

/* patquantprog */

case class PrePatQuantprog(override val patthequantprog: PrePExpr) extends PrePatQuantinput {
  override def patquantprogp = true
  /**
   * The program is resolved with respexpr, while the term lists use resexpr.
   */
  def toPatQuantinput: PatQuantinput = PatQuantprog(patthequantprog.respexpr)
  def getAllPreExprs = patthequantprog.getAllPreExprs
}

/* patquanttermlist */

case class PrePatQuanttermlist(override val patthequanttermlist: List[PreExpr]) extends PrePatQuantinput {
  def toPatQuantinput: PatQuantinput = PatQuanttermlist(patthequanttermlist.map(_.resexpr)) 
  override def patquanttermlistp = true  
  def getAllPreExprs = patthequanttermlist
}

/* patextquanttermlist */

case class PrePatExtquanttermlist(override val patthequanttermlist: List[PreExpr], override val patabortp: Boolean,
                                  override val patdiscardp: Boolean, override val patcomputedp: Boolean) extends PrePatQuantinput {
  /**
   * The three flags are passed on unchanged, in the same order.
   */
  def toPatQuantinput: PatQuantinput = PatExtquanttermlist(patthequanttermlist.map(_.resexpr), patabortp, patdiscardp, patcomputedp)
  def getAllPreExprs = patthequanttermlist
}
