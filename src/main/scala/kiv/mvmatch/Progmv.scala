package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.{GlobalSig, MVentry}

/**
 * Metavariable standing for a program.
 */
case class Progmv(override val progmvsym: Symbol) extends PatProg with MVentry {
  def entrysym = progmvsym
  override def progmvp = true
  /** Program metavariables stand for statements, which have the unit type. */
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_progmv(container, pos, this)
}
