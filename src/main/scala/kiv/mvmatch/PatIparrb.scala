/*
 * Fair interleaving pattern of two labelled program patterns with constant precedence
 * PrecRightBlocked; an object matches only with that precedence and fairness true; the type is
 * unit.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an interleaving with precedence PrecRightBlocked, fair.
 */
case class PatIparrb(override val patlbl1: PatExpr, override val patprog1: PatPExpr, override val patlbl2: PatExpr, override val patprog2: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  def patprecedence: IntParPrecedence = PrecRightBlocked
  def patfair: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patiparrb(container, pos, this)
}
