package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.mvmatch.PatProg
import kiv.signature.GlobalSig

/**
 * The empty program: terminates at once without changing any variable. It is its own pattern,
 * so it is a PatProg as well.
 */
case object Skip extends Prog with PatProg {
  override def skipp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_skip(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
