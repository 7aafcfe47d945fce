package kiv.mvmatch

import kiv.expr.Op
import kiv.mvmatch.Mv._
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.Basicfuns._
import kiv.util.{KivType, Typeerror}

/**
 * Patterns for operations: a concrete operation (PatOp1) or an operation metavariable (Opmv).
 */
abstract class PatOp extends KivType with CompApplyPatMatchPatOp with CompPatMatchingPatOp with Pat[Op] {
  def patop1p: Boolean = false
  def opmvp: Boolean = false
  def entrysym: Symbol

  /**
   * A metavariable matches any operation and binds it; a concrete operation matches only an equal
   * one.
   */
  def patmatch(obj: Op, mt: MVMatch): MVMatch = this match {
    case opmv: Opmv => if (obj.opp) add_opmatch_to_patmatch(mt, opmv, obj) else fail
    case PatOp1(rop) => if (rop == obj) mt else fail
  }

  /**
   * An unbound operation metavariable raises a Typeerror naming it.
   */
  def apply_patmatch(mt: MVMatch): Op = this match {
    case opmv: Opmv =>
      orl(getMatchingOp(mt, opmv), throw Typeerror(List("apply_patmatch: No instance for " + opmv.opmvsym.name)))
    case PatOp1(rop) => rop
  }

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patop(container, pos, this)
}
