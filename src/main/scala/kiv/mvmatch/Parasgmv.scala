package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.{GlobalSig, MVentry}

/**
 * Metavariable standing for a parallel assignment (or for the part of one that a PatParasg3
 * leaves between its fixed assignment patterns).
 */
case class Parasgmv(override val parasgmvsym: Symbol) extends PatProg with MVentry {
  def entrysym = parasgmvsym
  override def parasgmvp = true
  override def parasgmv: Parasgmv = this
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_parasgmv(container, pos, this)
}
