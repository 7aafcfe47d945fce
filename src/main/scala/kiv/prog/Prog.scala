package kiv.prog

import kiv.dataasm.refinement.DeterminizeProg
import kiv.expr._
import kiv.latex.LatexSequentProg
import kiv.proofreuse.MakePolymorphicProg
import kiv.rule.EquationProg
import kiv.signature.CurrentsigProg
import kiv.simplifier.RewriteFctProg
import kiv.spec.{ApplyMappingProg, ApplyMorphismProg}
import kiv.tl.{HasStepsProg, TLFctProg}
import kiv.util.{ContextRewriteProg, Typeerror}

/**
 * Base class of all programs. A program is a program expression (PExpr); the mixed-in traits
 * supply the operations on programs. Every subclass gives typ, optreturntype and prep.
 */
abstract class Prog extends PExpr
  with DeterminizeProg with BoundProg with EqualmodACProg with EqualmodRenProg with RemnumexprProg
  with SubstTermProg with TypeSubstProg with VariablesProg with VarsProg with LatexSequentProg
  with AsgvProg with CallstoChooseProg with DLTLprogpProg with DetermProg with EqualmodAssertionsProg
  with PrecalltocallProg with ReadvarsProg with ThrowsProg with extractAnnotationsProg with rmghostProg
  with MakePolymorphicProg with EquationProg with RewriteFctProg with HasStepsProg with TLFctProg
  with ContextRewriteProg with ProgFctProg with CalledprocsProg with RemoveAnnotationsProg
  with AllvarsProg with InstProg with TestsFctProg with ApplyMappingProg with ApplyMorphismProg with FormulaFctProg
  with ReplaceProg with CurrentsigProg {

  override def progp : Boolean = true

  /**
   * The candidate terms of the program (see VariablesProg.terms_of_prog).
   */
  def terms_of_pexpr(elimrulep : Boolean, elimheup : Boolean) : List[Expr] = terms_of_prog(elimrulep, elimheup)

  /**
   * The program certainly takes a step (see HasStepsProg.prog_stepsp).
   */
  def prg_has_step : Boolean = prog_stepsp.trup
  /**
   * The program certainly has a run: it never blocks (see HasStepsProg.prog_blocksp).
   */
  def prg_has_run : Boolean = prog_blocksp.falp

  /**
   * Predicates of the program forms that PExpr does not cover; each form overrides its own.
   */
  def itlchoosep : Boolean = false
  def itlletp : Boolean = false
  def matchprogp : Boolean = false
  def returnp : Boolean = false
  def returnasgp : Boolean = false
  def throwp : Boolean = false
  def precallp : Boolean = false
  def ilvforallp : Boolean = false
  /**
   * A Forall with the given fairness option (None for a plain forall).
   */
  def forallp(rgf : Option[Boolean]) : Boolean = false
  /**
   * An interleaving with the given fairness and precedence.
   */
  def intparp(f : Boolean, p : IntParPrecedence) : Boolean = false

  /**
   * Accessors of the program forms; they throw Typeerror naming the class unless the form has
   * the field, so test the matching predicate first.
   */
  def choosevl : List[Xov] = throw Typeerror(List(simpleClassName + ".choosevl undefined"))
  def forallvl : List[Xov] = throw Typeerror(List(simpleClassName + ".forallvl undefined"))
  def handlers : List[ExceptionHandler] = throw Typeerror(List(simpleClassName + ".handlers undefined"))
  def matchVar : Xov = throw Typeerror(List(simpleClassName + ".matchVar undefined"))
  def matchCases : List[MatchCase] = throw Typeerror(List(simpleClassName + ".matchCases undefined"))
  def movertype : AtomicMoverType = throw Typeerror(List(simpleClassName + ".movertype undefined"))
  def optXov : Option[Xov] = throw Typeerror(List(simpleClassName + ".optXov undefined"))
  def body : PExpr = throw Typeerror(List(simpleClassName + ".body undefined"))
  def returnexpr : Option[PExpr] = throw Typeerror(List(simpleClassName + ".returnexpr undefined"))
  def fair : Boolean = throw Typeerror(List(simpleClassName + ".fair undefined"))
  def precedence : IntParPrecedence = throw Typeerror(List(simpleClassName + ".precedence undefined"))
  def op : Op = throw Typeerror(List(simpleClassName + ".op undefined"))
}
