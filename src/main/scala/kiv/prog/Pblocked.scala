package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.mvmatch.PatProg
import kiv.signature.GlobalSig

/**
 * The blocked program: it cannot take a step. It is its own pattern, so it is a PatProg as well.
 */
case object Pblocked extends Prog with PatProg {
  override def pblockedp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_pblocked(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
