package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.mvmatch.PatProg
import kiv.signature.GlobalSig

/**
 * The program that never terminates. It is its own pattern, so it is a PatProg as well.
 */
case object Abort extends Prog with PatProg {
  override def abortp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_abort(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
