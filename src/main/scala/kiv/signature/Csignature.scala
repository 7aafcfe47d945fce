/*
 * Holds a signature as five lists of entries paired with their comments. The filters split the
 * commented operations by kind, and the list views drop the comments. csigtosig feeds those views
 * into a plain Signature, through which both Currentsig conversions go.
 */
package kiv.signature

import kiv.expr._
import kiv.latex.LatexSpecificationCsignature
import kiv.prog.Proc
import kiv.util.KivType

/**
 * A signature whose entries carry their comments (as written in a specification): sorts,
 * operations (constants, functions and predicates), procedures, variables and partial operations.
 */
case class Csignature(sortcommentlist: List[(TyCo, String)],
                      opcommentlist: List[(Op, String)],
                      proccommentlist: List[(Proc, String)],
                      varcommentlist: List[(Xov, String)],
                      popcommentlist: List[(Op, String)]) extends KivType with LatexSpecificationCsignature {

  def constcommentlist: List[(Op, String)] = opcommentlist.filter(_._1.constp)
  /**
   * Predicates are filtered out here, so an operation with a function type lands in fctcommentlist
   * or in prdcommentlist, never in both.
   */
  def fctcommentlist: List[(Op, String)] = opcommentlist.filter(x => x._1.typ.funtypep && !x._1.prdp)
  def prdcommentlist: List[(Op, String)] = opcommentlist.filter(_._1.prdp)

  /**
   * Each view keeps the order of its commented list.
   */
  def sortlist: List[TyCo] = sortcommentlist.map(_._1)
  def oplist: List[Op] = opcommentlist.map(_._1)
  def constlist: List[Op] = constcommentlist.map(_._1)
  def fctlist: List[Op] = fctcommentlist.map(_._1)
  def prdlist: List[Op] = prdcommentlist.map(_._1)
  def proclist: List[Proc] = proccommentlist.map(_._1)
  def varlist: List[Xov] = varcommentlist.map(_._1)
  def poplist: List[Op] = popcommentlist.map(_._1)

  /** The signature without the comments. */
  def csigtosig: Signature = Signature(sortlist, oplist, proclist, varlist, poplist)

  def toCurrentsig: Currentsig = csigtosig.toCurrentsig
  def toCurrentsigWithKeep: Currentsig = csigtosig.toCurrentsigWithKeep
}

object Csignature {
  /**
   * csigtosig of this value gives a Signature of five empty lists.
   */
  val empty_csignature: Csignature = Csignature(Nil, Nil, Nil, Nil, Nil)
}
