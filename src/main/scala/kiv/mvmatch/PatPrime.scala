/*
 * Case class wrapping the pattern of the primed variable. Its type is the type of that variable
 * pattern.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a primed variable.
 */
case class PatPrime(override val patvari: PatExpr) extends PatExpr {
  override def typ: Type = patvari.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patprime(container, pos, this)
}
