/*
 * Wraps the pattern of the double-primed variable; the type is taken from that variable pattern,
 * not fixed.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a double-primed variable.
 */
case class PatDprime(override val patvari: PatExpr) extends PatExpr {
  override def typ: Type = patvari.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patdprime(container, pos, this)
}
