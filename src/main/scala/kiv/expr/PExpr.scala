package kiv.expr

import scala.language.implicitConversions

import kiv.instantiation.{FindInstsBasicPExpr, FindInstsPExpr}
import kiv.mvmatch.{PatPExpr, PatProg, Termmv}
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Apl, Assign, AsgvPExpr, Call, DetermPExpr, Proc, Procdecl, Prog, ProgFctPExpr, RemoveAnnotationsPExpr, RmGhostProcType, Vdecl}
import kiv.rule.EquationPExpr
import kiv.simplifier.{RewriteFctPExpr, SimplifyAuxPExpr}
import kiv.spec.{ApplyMappingPExpr, LabelRangedAssertions0, Morphism}
import kiv.signature.GlobalSig
import kiv.tl.Boolbot
import kiv.util.{ContextRewritePExpr, Typeerror}

/**
 * Expressions and programs: the common base of Expr, kiv.prog.Prog and PAp.
 *
 * The predicates on the kind of program are false here and true in the class they name; the
 * accessors of program parts throw Typeerror here and are defined by the classes that have the
 * part. The abstract operations are implemented by the mixin traits of Expr, Prog and PAp.
 */
abstract class PExpr extends PatPExpr
    with BoundPExpr with EqualmodACPExpr with EqualmodRenPExpr with FormulaFctPExpr with SubstTermPExpr
    with VarsPExpr with FindInstsBasicPExpr with AsgvPExpr with DetermPExpr with ProgFctPExpr
    with RemoveAnnotationsPExpr with EquationPExpr with RewriteFctPExpr with SimplifyAuxPExpr
    with ApplyMappingPExpr with ContextRewritePExpr with FindInstsPExpr with SubstReplPExpr[PExpr]
    with kiv.dataasm.refinement.LinearizePExpr {
  def typ: Type
  /** The type of the values a program returns; None when it returns none (always for expressions). */
  def optreturntype: Option[Type]
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj

  // ---- kinds
  def exprp: Boolean = false
  def progp: Boolean = false
  def papp: Boolean = false
  def app: Boolean = false
  def exp: Boolean = false
  def rgdiap(): Boolean = false
  def annotatedp: Boolean = false
  def aparp: Boolean = false
  def atomicp: Boolean = false
  def awaitp: Boolean = false
  def bcallp: Boolean = false
  def breakp: Boolean = false
  def callp: Boolean = false
  def choosep: Boolean = false
  def compp(): Boolean = false
  def exprprogp: Boolean = false
  def ifp: Boolean = false
  def intparp: Boolean = false
  def itlifp: Boolean = false
  def itlporp: Boolean = false
  def itlwhilep: Boolean = false
  def labeledp: Boolean = false
  def letp: Boolean = false
  def loopp: Boolean = false
  def parasgp: Boolean = false
  def porp: Boolean = false
  def pstarp: Boolean = false
  def rparp: Boolean = false
  def sparp: Boolean = false
  def trycatchp: Boolean = false
  def whenp: Boolean = false
  def whilep: Boolean = false
  /** A disjunction, also of program expressions: an application of or to two arguments. */
  def anydisp: Boolean = papp && (pfct match {
    case InstOp(op, _) => op == GlobalSig.or_rop
    case _ => false
  }) && ptermlist.length == 2
  /** A conjunction, also of program expressions: an application of and to two arguments. */
  def anyconp: Boolean = papp && (pfct match {
    case InstOp(op, _) => op == GlobalSig.and_rop
    case _ => false
  }) && ptermlist.length == 2
  /** A tuple: an application (also of program expressions) of the tuple constructor; ptermlist are its components. */
  def tupp: Boolean = (app || papp) && (pfct match {
    case InstOp(op, _) => op.tupconstropp
    case _ => false
  })
  /** A call of a procedure, with or without bound. */
  def anycallp: Boolean = callp || bcallp
  /** The constant true (an expression). */
  def truep: Boolean = false
  /** The constant false (an expression). */
  def falsep: Boolean = false
  /** An expression of dynamic logic (see Expr.DLexprp); programs are none. */
  def DLexprp: Boolean = false

  // ---- parts
  private def undefined(name: String): Nothing = throw Typeerror(List(simpleClassName + "." + name + " undefined"))
  def prog: PExpr = undefined("prog")
  def prog1: PExpr = undefined("prog1")
  def prog2: PExpr = undefined("prog2")
  def optprog2: Option[PExpr] = undefined("optprog2")
  def optProg: Option[PExpr] = undefined("optProg")
  def bxp: PExpr = undefined("bxp")
  def simplebxp: Expr = undefined("simplebxp")
  def cxp: Expr = undefined("cxp")
  def apl: Apl = undefined("apl")
  def assignlist1: List[Assign] = undefined("assignlist1")
  def vdl: List[Vdecl] = undefined("vdl")
  def lbl1: Expr = undefined("lbl1")
  def lbl2: Expr = undefined("lbl2")
  def pfct: PExpr = undefined("pfct")
  def ptermlist: List[PExpr] = undefined("ptermlist")
  /** The function followed by the arguments of an application (PAp). */
  def papexprs: List[PExpr] = undefined("papexprs")
  def fct: Expr = undefined("fct")
  def termlist: List[Expr] = undefined("termlist")
  def vl: List[Xov] = undefined("vl")
  def fma: Expr = undefined("fma")
  def fma1: Expr = undefined("fma1")
  def fma2: Expr = undefined("fma2")
  def exceptions: List[ExceptionSpecification] = undefined("exceptions")
  def rely: Expr = undefined("rely")
  def guar: Expr = undefined("guar")
  def inv: Expr = undefined("inv")
  def run: Expr = undefined("run")

  /** This as an expression; a program is a Typeerror. */
  def toExpr: Expr = this match {
    case e: Expr => e
    case _ => throw Typeerror(List(simpleClassName + " is no expression"))
  }
  /** This as a program; anything else is a Typeerror. */
  def toProg: Prog = this match {
    case p: Prog => p
    case _ => throw Typeerror(List(simpleClassName + " is no program"))
  }

  // ---- operations implemented by the traits of Expr, Prog and PAp
  def tysubst(tysub: Map[TyOv, Type]): PExpr
  def remnumexpr: PExpr
  def calls_to_choose(ps: List[(Proc, Xov)]): PExpr
  def check_types: Unit
  def mk_polymorphic(elemna: String): PExpr
  def mvtize_h_pexpr(ali: List[(Xov, Termmv)]): PatPExpr
  def mvtize_tlprog_h(ali: List[(Xov, Termmv)]): PatProg
  def terms_of_tlpexpr(prg: Prog, elimrulep: Boolean, elimheup: Boolean): List[Expr]
  def nothrow_op(ops: List[Op]): Boolean
  def precall_to_call(call_li: List[Call], dataasmname: Option[String]): PExpr
  def prog_blocksp: Boolbot
  def prog_stepsp: Boolbot
  def prog_non_step_lastexc_exprs: List[Expr]
  def recSplit(vars: List[Xov], specname: String, callerproc: Proc): (PExpr, List[Xov])
  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): PExpr
  def okGhost(rmGhostProcTypes: Map[Proc, RmGhostProcType]): Unit
  def latex_stm(asmp: Boolean, begin_endp: Boolean): String
  def pp_latex_stm(asmp: Boolean, offset: Int, prefix: String, fitp: Boolean, dont_indentp: Boolean,
                   begin_endp: Boolean, text_width: Int): (Int, String, String)
  def DLp: Boolean
  def TLp: Boolean
  def seqprogp: Boolean
  def calledprocs_without_step: List[Proc]
  def nonblockingp(pdecls: List[Procdecl], okprocs: List[Proc]): Boolean
  def dtrminize: PExpr
  def readvars(labassertions: List[LabelRangedAssertions0], specname: String): List[Xov]
  def ap_morphism(morphism: Morphism): PExpr
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): PExpr
  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc]
  def is_flat_stm(alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean
  def allvrs(vars: List[Xov]): List[Xov]
  def calls: List[Call]
  def calledprocs: (List[Proc], List[Symbol])
  def terms_of_pexpr(elimrulep: Boolean, elimheup: Boolean): List[Expr]
  def equal_mod_assertions(cobj: PExpr): Boolean
  /**
   * Temporal substitution of the variables xs by the terms (access forms) ts, the variables vs
   * excluded (see tlinst).
   */
  def tlsubst_pexpr(vs: List[Xov], xs: List[Xov], ts: List[Expr], selp: Boolean): PExpr =
    tlinst(vs, xs.zip(ts).toMap, Map.empty, selp)
  /**
   * Replaces in a (DL) program expression the expressions that are keys of theta by their values,
   * pair by pair (with subst_trm, also inside the expressions of the program).
   */
  def mapping_apply_dl(theta: List[(Expr, Expr)]): PExpr =
    theta.foldLeft(this: PExpr)((p, kv) => p.subst_trm(kv._1, kv._2))
  /** The same as replace_prog. */
  def repl(vars: List[Xov], newvars: List[Xov], allp: Boolean): PExpr = replace_prog(vars, newvars, allp)
  /** Renames the variables vars to newvars, also where they are assigned (see Expr.replace). */
  def replace_prog(vars: List[Xov], newvars: List[Xov], allp: Boolean): PExpr
  /** All variables of this, free and bound, each once. */
  def allvars: List[Xov] = allvrs(Nil).reverse
}

object PExpr {
  /**
   * Program operations return a program expression where a program (or an expression) is
   * expected when they know it is one; toProg and toExpr check that with a Typeerror.
   */
  implicit def pexpr2prog(p: PExpr): Prog = p.toProg
  implicit def pexpr2expr(p: PExpr): Expr = p.toExpr
}
