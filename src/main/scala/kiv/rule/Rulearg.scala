/*
 * Argument values that rule applications carry: an abstract class whose case classes answer true
 * to their own type predicate and override the accessors for their fields, while any other
 * accessor falls back to a default that throws Typeerror naming the concrete class and the
 * accessor. Callers therefore test a predicate before reading fields, as the rewrite-lemma tests
 * check anyrewriteargp before reading the rewrite fields, or catch the failure. The rewrite
 * operations give back an argument with new values, which is what a rule then records.
 * latex_rulearg renders any argument for the proof history by pattern matching on the case
 * classes, and latex_rulearg_plus puts that text on a line of its own.
 */
package kiv.rule

import kiv.expr.{ExceptionSpecification, Expr, Op, PExpr, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.lemmabase.RenameLemmasRulearg
import kiv.proof.Seq
import kiv.proofreuse.{AdjustRenamingRulearg, MakePolymorphicRulearg}
import kiv.simplifier.Csimprule
import kiv.spec.{ApplyMorphismRulearg, Gen}
import kiv.printer.Prettyprint.lformat
import kiv.util.{KivType, Typeerror}

/**
 * Emptyarg renders as the empty string in latex_rulearg, so a rule applied without an argument
 * adds nothing to the LaTeX history.
 */
object Rulearg {
  /**
   * The argument of a rule applied without one.
   */
  val null_rulearg : Rulearg = Emptyarg
}

/**
 * Argument of a rule application. Each accessor below throws Typeerror unless a case class
 * overrides it with a constructor field; the predicates say which case a value is.
 */
abstract class Rulearg extends KivType
  with AdjustRenamingRulearg with ApplyMorphismRulearg with MakePolymorphicRulearg
  with RenameLemmasRulearg with VDIndFctRulearg {

  /* predicates: each case class sets its own to true */
  def fmaposargargp() : Boolean = false
  def casedargp : Boolean = false
  def vdinductionargp : Boolean = false
  def intboolargp : Boolean = false
  def acirewriteargp : Boolean = false
  /**
   * The rewrite-lemma tests fail unless this holds, and only then read rewriteoptspecinst,
   * rewritelemmaname and rewriteseq.
   */
  def anyrewriteargp : Boolean = false
  def termargp : Boolean = false
  def rewriteargp : Boolean = false
  def fmaargp : Boolean = false
  def varlistargp : Boolean = false
  def inserteqargp : Boolean = false
  def annotationruleargp : Boolean = false
  def substlistargp : Boolean = false
  def fmalistargp : Boolean = false
  def varwithvarseqsargp : Boolean = false
  def vargenwithvarseqsargp : Boolean = false
  def progargp : Boolean = false
  def intsargp : Boolean = false
  def ilvrglemmaargp : Boolean = false
  def indhypargp : Boolean = false
  def fmaposlistargp : Boolean = false
  def termgenargp : Boolean = false
  def whileinvariantargp : Boolean = false
  def whileinvariantextargp : Boolean = false
  def termlistargp : Boolean = false
  def fmafmaposargp() : Boolean = false
  def applylemmaargp() : Boolean = false
  def rulearglistp : Boolean = false
  def varargp : Boolean = false
  def rgparcomplemmaargp : Boolean = false
  def nameargp : Boolean = false
  def fmaposargp : Boolean = false
  def seqsubstargp : Boolean = false
  def emptyargp : Boolean = false
  def exrargp : Boolean = false
  def vartermargp : Boolean = false
  def prooflemmaargp : Boolean = false

  /* fields of the case classes */
  def thefmapos : Fmapos = throw Typeerror(List(simpleClassName + ".thefmapos undefined"))
  /**
   * Every default here fails at the call, not at construction, so a wrong accessor on a valid
   * argument is only found when that line runs.
   */
  def therulearg : Rulearg = throw Typeerror(List(simpleClassName + ".therulearg undefined"))
  def casedpos : Fmapos = throw Typeerror(List(simpleClassName + ".casedpos undefined"))
  def casedints : List[Int] = throw Typeerror(List(simpleClassName + ".casedints undefined"))
  def substlist : Substlist = throw Typeerror(List(simpleClassName + ".substlist undefined"))
  def theints : List[Int] = throw Typeerror(List(simpleClassName + ".theints undefined"))
  def intboolint : Int = throw Typeerror(List(simpleClassName + ".intboolint undefined"))
  def intboolbool : Boolean = throw Typeerror(List(simpleClassName + ".intboolbool undefined"))
  def rewriteoptspecinst : Option[(String, String)] = throw Typeerror(List(simpleClassName + ".rewriteoptspecinst undefined"))
  def rewritelemmaname : String = throw Typeerror(List(simpleClassName + ".rewritelemmaname undefined"))
  def rewriteseq : Seq = throw Typeerror(List(simpleClassName + ".rewriteseq undefined"))
  def rewriteinst : Instlist = throw Typeerror(List(simpleClassName + ".rewriteinst undefined"))
  def rewriteinstlhs : Expr = throw Typeerror(List(simpleClassName + ".rewriteinstlhs undefined"))
  def rewriterestlhs : Option[Expr] = throw Typeerror(List(simpleClassName + ".rewriterestlhs undefined"))
  def rewritesimps : List[Csimprule] = throw Typeerror(List(simpleClassName + ".rewritesimps undefined"))
  /**
   * When true, apply_rewrite swaps the lemma's two sides, so the right side is matched in the goal
   * and replaced by the left.
   */
  def rewriterotatep : Boolean = throw Typeerror(List(simpleClassName + ".rewriterotatep undefined"))
  /**
   * The path list names where apply_rewrite rewrites, and an empty list means every formula of the
   * goal; the Boolean records whether every matching path was chosen (shiftp in the context menu)
   * or only the innermost one.
   */
  def rewritepathsplus : (List[List[Int]], Boolean) = throw Typeerror(List(simpleClassName + ".rewritepathsplus undefined"))
  def theterm : Expr = throw Typeerror(List(simpleClassName + ".theterm undefined"))
  def thefma : Expr = throw Typeerror(List(simpleClassName + ".thefma undefined"))
  def thevarlist : List[Xov] = throw Typeerror(List(simpleClassName + ".thevarlist undefined"))
  def inserteqfmapos : Fmapos = throw Typeerror(List(simpleClassName + ".inserteqfmapos undefined"))
  def inserteqrotatep : Boolean = throw Typeerror(List(simpleClassName + ".inserteqrotatep undefined"))
  def inserteqdropp : Boolean = throw Typeerror(List(simpleClassName + ".inserteqdropp undefined"))
  def inserteqpaths : List[List[Int]] = throw Typeerror(List(simpleClassName + ".inserteqpaths undefined"))
  def rulename : String = throw Typeerror(List(simpleClassName + ".rulename undefined"))
  def thefmalist : List[Expr] = throw Typeerror(List(simpleClassName + ".thefmalist undefined"))
  def varwithvarseqsvar : Xov = throw Typeerror(List(simpleClassName + ".varwithvarseqsvar undefined"))
  def varwithvarseqsvarseqs : List[(Xov, Seq)] = throw Typeerror(List(simpleClassName + ".varwithvarseqsvarseqs undefined"))
  def theprog : PExpr = throw Typeerror(List(simpleClassName + ".theprog undefined"))
  def indtype : Inductiontype = throw Typeerror(List(simpleClassName + ".indtype undefined"))
  def precond : Expr = throw Typeerror(List(simpleClassName + ".precond undefined"))
  def postcond : Expr = throw Typeerror(List(simpleClassName + ".postcond undefined"))
  def indvar : Expr = throw Typeerror(List(simpleClassName + ".indvar undefined"))
  def indsubst : Substlist = throw Typeerror(List(simpleClassName + ".indsubst undefined"))
  def indpred : Op = throw Typeerror(List(simpleClassName + ".indpred undefined"))
  def thefmaposlist : List[Fmapos] = throw Typeerror(List(simpleClassName + ".thefmaposlist undefined"))
  def thegen : Gen = throw Typeerror(List(simpleClassName + ".thegen undefined"))
  def whileboundopt : Option[Expr] = throw Typeerror(List(simpleClassName + ".whileboundopt undefined"))
  def whileexceptionspecs : List[ExceptionSpecification] = throw Typeerror(List(simpleClassName + ".whileexceptionspecs undefined"))
  def thetermlist : List[Expr] = throw Typeerror(List(simpleClassName + ".thetermlist undefined"))
  def therulearglist : List[Rulearg] = throw Typeerror(List(simpleClassName + ".therulearglist undefined"))
  def thevar : Xov = throw Typeerror(List(simpleClassName + ".thevar undefined"))
  def thename : String = throw Typeerror(List(simpleClassName + ".thename undefined"))
  def theassumefma : Expr = throw Typeerror(List(simpleClassName + ".theassumefma undefined"))
  def theseq : Seq = throw Typeerror(List(simpleClassName + ".theseq undefined"))
  def exrpos : Fmapos = throw Typeerror(List(simpleClassName + ".exrpos undefined"))
  def exrquant : Quantinput = throw Typeerror(List(simpleClassName + ".exrquant undefined"))
  def thetreepath : List[Int] = throw Typeerror(List(simpleClassName + ".thetreepath undefined"))
  def applylemmaoptspecinst : Option[(String, String)] = throw Typeerror(List(simpleClassName + ".applylemmaoptspecinst undefined"))
  def applylemmaname : String = throw Typeerror(List(simpleClassName + ".applylemmaname undefined"))
  def applylemmaseq : Seq = throw Typeerror(List(simpleClassName + ".applylemmaseq undefined"))
  def applylemmainst : Instlist = throw Typeerror(List(simpleClassName + ".applylemmainst undefined"))
  def applylemmaaddprecondsp : Boolean = throw Typeerror(List(simpleClassName + ".applylemmaaddprecondsp undefined"))

  /**
   * Argument of a temporal logic rule used as a context rule: the list of the path (an Intsarg)
   * to the selected subformula and the rule's own argument.
   */
  def tlruleargp : Boolean =
    // The && chain is evaluated left to right, so therulearglist is read only after rulearglistp
    // holds, and head only once the list has at least two elements; reversing the order would
    // throw Typeerror from the default accessor, or fail on head, for other arguments.
    rulearglistp && therulearglist.length >= 2 && therulearglist.head.intsargp

  /* operations of the rewrite arguments */
  def toApplyLemmaarg : ApplyLemmaarg = throw Typeerror(List(simpleClassName + ".toApplyLemmaarg undefined"))
  /**
   * apply_rewrite calls this with the instance it computed, possibly read off the first path, so
   * the recorded argument carries the actual instance rather than an empty one.
   */
  def setRewriteinst(il : Instlist) : Rulearg = throw Typeerror(List(simpleClassName + ".setRewriteinst undefined"))
  def setRewritepathsplus(pplus : (List[List[Int]], Boolean)) : Rulearg =
    throw Typeerror(List(simpleClassName + ".setRewritepathsplus undefined"))
  def optinstlhsrestlhssimps : Option[(Expr, Option[Expr], List[Csimprule])] =
    throw Typeerror(List(simpleClassName + ".optinstlhsrestlhssimps undefined"))

  /* ------------------ LaTeX output ------------------ */

  /**
   * The argument in LaTeX, as shown in the proof histories; empty for no argument.
   */
  def latex_rulearg : String = {
    import kiv.latex.LatexSym.latex
    import kiv.latex.LatexBasic.latex_termlist
    // A position prints as its side and number: for example thepos 2 with leftlocp true gives
    // "left 2", and with leftlocp false gives "right 2".
    def pos(p : Fmapos) : String = lformat("~A ~A", if (p.theloc.leftlocp) "left" else "right", p.thepos)
    def subst(vs : List[Xov], ts : List[Expr]) : String =
      // With no variables the result is "", so an empty substitution never prints a bare "$ := $".
      if (vs.isEmpty) "" else lformat("$~A := ~A$", latex_termlist(vs), latex_termlist(ts))
    def inst(il : Instlist) : String = il match {
      // Variables and terms are taken from one list of pairs, so they stay aligned; the type
      // substitution in the second field is not printed.
      case Instlist(sub, _) => val l = sub.toList; subst(l.map(_._1), l.map(_._2))
    }
    // The catch-all must stay last, since any case placed after it could never be reached.
    this match {
      case Emptyarg => ""
      case Fmaarg(fma) => lformat("$~A$", latex(fma))
      case Termarg(t) => lformat("$~A$", latex(t))
      case Vararg(v) => lformat("$~A$", latex(v))
      case Vartermarg(v, t) => subst(List(v), List(t))
      case Fmalistarg(fmas) => lformat("$~A$", latex_termlist(fmas))
      case Termlistarg(ts) => lformat("$~A$", latex_termlist(ts))
      case Varlistarg(vs) => lformat("$~A$", latex_termlist(vs))
      case Fmaposarg(p) => pos(p)
      case Fmaposlistarg(ps) => ps.map(pos).mkString(", ")
      case Fmafmaposarg(fma, p) => lformat("~A: $~A$", pos(p), latex(fma))
      case Fmaposargarg(p, arg) => lformat("~A: ~A", pos(p), arg.latex_rulearg)
      case Annotationrulearg(rname, arg, p) => lformat("~A ~A: ~A", latex(rname), pos(p), arg.latex_rulearg)
      case Exrarg(p, quant) =>
        // Only the position is shown when quantprogp holds; otherwise the quantifier's terms
        // follow it, for example "left 1: $t$".
        if (quant.quantprogp) pos(p) else lformat("~A: $~A$", pos(p), latex_termlist(quant.thequanttermlist))
      case Namearg(name) => latex(name)
      // Empty parts are dropped before joining, so an Emptyarg inside the list leaves no stray ",
      // ".
      case Rulearglist(args) => args.map(_.latex_rulearg).filter(_ != "").mkString(", ")
      case Rewritearg(_, name, _, il, _, _) => lformat("~A ~A", latex(name), inst(il))
      case ACIRewritearg(_, name, _, il, _, _, _, _, _) => lformat("~A ~A", latex(name), inst(il))
      case ApplyLemmaarg(_, name, _, il, _) => lformat("~A ~A", latex(name), inst(il))
      case Substlistarg(sl) => subst(sl.suvarlist, sl.sutermlist)
      // The induction variable is shown first, then its substitution, which is empty when the
      // Substlist has no variables.
      case Indhyparg(_, _, _, indvar, sl, _) => lformat("$~A$ ~A", latex(indvar), subst(sl.suvarlist, sl.sutermlist))
      case Whileinvariantarg(inv, p, _, _) => lformat("~A: $~A$", pos(p), latex(inv))
      case Whileinvariantextarg(inv, p, _, _, _) => lformat("~A: $~A$", pos(p), latex(inv))
      // Any other case is pretty-printed and then converted with latex, so a new case class still
      // renders without its own branch here.
      case _ => latex(kiv.printer.Prettyprint.pp(this))
    }
  }

  /**
   * The argument on a line of its own after prefix, or nothing for an empty argument.
   */
  def latex_rulearg_plus(prefix : String) : String = {
    val str = latex_rulearg
    // The output begins with the LaTeX line break \\ and then prefix; for an empty argument the
    // whole result is "", so no empty line is produced.
    if (str == "") "" else lformat("\\\\~%~A~A", prefix, str)
  }
}
