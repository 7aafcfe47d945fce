package kiv.simplifier

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.proof.Fmainfo0
import kiv.util.KivType

/**
 * A sequent sorted for the simplifier: the antecedent and the succedent are each split into
 * equations, predicates, other formulas and dynamic-logic (program and temporal) formulas. The
 * set... methods return a copy, the dset_... methods change this object.
 */
case class Structseq(var anteqs: List[Expr], var antpreds: List[Expr], var antothers: List[Expr], var antdls: List[Expr],
                     var suceqs: List[Expr], var sucpreds: List[Expr], var sucothers: List[Expr], var sucdls: List[Expr])
    extends KivType with SimplifyAuxStructseq with StrseqRestrictStructseq with SimpAllEnvStructseq {

  def zpp = Prettyprint.lformat("~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~} |- ~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~}",
    anteqs, antpreds, antothers, antdls, suceqs, sucpreds, sucothers, sucdls)

  def setAnteqs(x: List[Expr]) = copy(anteqs = x)
  def setAntpreds(x: List[Expr]) = copy(antpreds = x)
  def setAntothers(x: List[Expr]) = copy(antothers = x)
  def setAntdls(x: List[Expr]) = copy(antdls = x)
  def setSuceqs(x: List[Expr]) = copy(suceqs = x)
  def setSucpreds(x: List[Expr]) = copy(sucpreds = x)
  def setSucothers(x: List[Expr]) = copy(sucothers = x)
  def setSucdls(x: List[Expr]) = copy(sucdls = x)

  def dset_anteqs(x: List[Expr]): Unit = anteqs = x
  def dset_antpreds(x: List[Expr]): Unit = antpreds = x
  def dset_antothers(x: List[Expr]): Unit = antothers = x
  def dset_antdls(x: List[Expr]): Unit = antdls = x
  def dset_suceqs(x: List[Expr]): Unit = suceqs = x
  def dset_sucpreds(x: List[Expr]): Unit = sucpreds = x
  def dset_sucothers(x: List[Expr]): Unit = sucothers = x
  def dset_sucdls(x: List[Expr]): Unit = sucdls = x

  /** All antecedent formulas, equations first. */
  def antfmas: List[Expr] = anteqs ::: antpreds ::: antothers ::: antdls
  /** All succedent formulas, equations first. */
  def sucfmas: List[Expr] = suceqs ::: sucpreds ::: sucothers ::: sucdls

  /**
   * The union with a structured sequent that may be missing: None if other is None.
   */
  def strseq_optunion(other: Option[Structseq]): Option[Structseq] = other.map(strseq_union)
}

object Structseq {
  val empty_strseq = Structseq(Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil)

  /**
   * Order of formulas for the simplifier: smaller formulas (fewer symbols) first, so they are
   * simplified and used as context before larger ones; equal sizes keep their order.
   */
  def exprfi_less(e1: (Expr, Fmainfo0), e2: (Expr, Fmainfo0)): Boolean = e1._1.term_symno < e2._1.term_symno
}
