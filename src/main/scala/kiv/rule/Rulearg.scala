package kiv.rule

import kiv.expr.{ExceptionSpecification, Expr, Op, PExpr, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.lemmabase.RenameLemmasRulearg
import kiv.proof.Seq
import kiv.proofreuse.{AdjustRenamingRulearg, MakePolymorphicRulearg}
import kiv.simplifier.Csimprule
import kiv.spec.{ApplyMorphismRulearg, Gen}
import kiv.util.{KivType, Typeerror}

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
  def fmaposargargp : Boolean = false
  def casedargp : Boolean = false
  def vdinductionargp : Boolean = false
  def intboolargp : Boolean = false
  def acirewriteargp : Boolean = false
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
  def fmafmaposargp : Boolean = false
  def applylemmaargp : Boolean = false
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
  def rewriterotatep : Boolean = throw Typeerror(List(simpleClassName + ".rewriterotatep undefined"))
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
    rulearglistp && therulearglist.length >= 2 && therulearglist.head.intsargp

  /* operations of the rewrite arguments */
  def toApplyLemmaarg : ApplyLemmaarg = throw Typeerror(List(simpleClassName + ".toApplyLemmaarg undefined"))
  def setRewriteinst(il : Instlist) : Rulearg = throw Typeerror(List(simpleClassName + ".setRewriteinst undefined"))
  def setRewritepathsplus(pplus : (List[List[Int]], Boolean)) : Rulearg =
    throw Typeerror(List(simpleClassName + ".setRewritepathsplus undefined"))
  def optinstlhsrestlhssimps : Option[(Expr, Option[Expr], List[Csimprule])] =
    throw Typeerror(List(simpleClassName + ".optinstlhsrestlhssimps undefined"))
}
