package kiv.proof

import kiv.dataasm.refinement.DeterminizeSeq
import kiv.expr._
import kiv.heuristic.CutSeq
import kiv.instantiation.{FindInstsSeq, FindSubstitutionsSeq, QuantinstSeq, SubstitutionsSeq}
import kiv.latex.{LatexHistorySeq, LatexSequentSeq}
import kiv.printer.{Prepenv, Prepobj}
import kiv.proofreuse.MakePolymorphicSeq
import kiv.rule.{ConstructorCutFctSeq, DLNormalizeSeq, PredlogicTestSeq, RewriteLemmaSeq, SimpElimFwCutSeq, VDIndSeqFct}
import kiv.simplifier.RewriteFctSeq
import kiv.spec.{ApplyMappingSeq, ApplyMorphismSeq}
import kiv.tl.{HasStepsSeq, TlFctSeq}
import kiv.util.{ContextRewriteSeq, Primitive}
import kiv.signature.CurrentsigSeq

/**
 * A sequent ant |- suc: the antecedent and succedent formula lists. As a proof tree it is a leaf,
 * its own conclusion and its own single premise.
 */
case class Seq(ant : List[Expr], suc : List[Expr]) extends Tree with SeqOrPatSeq
  with AnalyseSeq with TreeFctSeq
  with ApplyMappingSeq with ApplyMorphismSeq with ContextRewriteSeq with CutSeq with DeterminizeSeq
  with EqualmodACSeq with EqualmodRenSeq with FindInstsSeq with FindSubstitutionsSeq with FormulaFctSeq with HasStepsSeq
  with LatexHistorySeq with LatexSequentSeq with MakePolymorphicSeq with OldvarsSeq with QuantinstSeq
  with RemnumexprSeq with RewriteFctSeq with RewriteLemmaSeq with SubstitutionsSeq with TestsFctSeq
  with TlFctSeq with TypeSubstSeq with VDIndSeqFct with VariablesSeq with VarsSeq with CurrentsigSeq with ConstructorCutFctSeq with SimpElimFwCutSeq with SeqLatexPrint with DLNormalizeSeq with PredlogicTestSeq {

  override def seqp = true
  def premno = 1
  def concl : Seq = this
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_seq(container, pos, this)

  def emptyseqp : Boolean = ant.isEmpty && suc.isEmpty

  /**
   * Throws a Typeerror unless all formulas of the sequent are formulas (of type bool).
   */
  def check_seq : Unit = TreeConstrs.mkseq(ant, suc)

  /**
   * The free variables of the formulas, antecedent first, each once.
   */
  def free : List[Xov] = Primitive.detunionmap_eq((fma : Expr) => fma.free, ant ::: suc)

  /**
   * All variables of the formulas, free and bound.
   */
  def allvars : List[Xov] = Primitive.detunionmap_eq((fma : Expr) => fma.allvars, ant ::: suc)

  /**
   * The sequent with f applied to every formula.
   */
  def mapFmas(f : Expr => Expr) : Seq = Seq(ant.map(f), suc.map(f))

  /**
   * The sequent with the variables vars renamed to newvars in every formula.
   */
  def replace_seq(vars : List[Xov], newvars : List[Xov], allp : Boolean) : Seq =
    mapFmas(_.replace(vars, newvars, allp))

  def repl_adjust(oldxovs : List[Xov], newxovs : List[Xov], flag : Boolean) : Seq =
    mapFmas(_.repl_adjust(oldxovs, newxovs, flag))
}

object Seq {
  /**
   * The empty sequent |- .
   */
  val null_seq : Seq = Seq(List(), List())
}
