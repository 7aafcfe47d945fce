/*
 * An abstract base for the program's procedure and operation declarations, plus four concrete case
 * classes. Boolean flags let callers test which kind they hold. Accessors a kind does not carry
 * either return neutral defaults (true_op, None) or throw Typeerror. Each case class switches on
 * its own flag, takes declproc from its Procdecl, and sends printing to the matching Prepenv
 * method. The variable sets come from the Procdecl, joined with the contract's variables when a
 * contract is present.
 */
package kiv.prog

import kiv.dataasm.refinement.{DeterminizeOpdeclaration0, LinearizeOpdeclaration0}
import kiv.expr.{Expr, Xov}
import kiv.latex.LatexSequentAnydeclaration
import kiv.spec._
import kiv.util._
import kiv.parser._
import kiv.signature.GlobalSig._
import kiv.printer.{Prepenv, Prepobj}

/**
 *
 * Anydeclaration.
 *
 * Superclass of
 *   an declaration      (proc)
 *   an extdeclaration   (extproc)
 *   an opdeclaration    (opproc)
 *   an  labopdeclaration (labopproc)
 */

abstract class Anydeclaration extends KivType with LatexSequentAnydeclaration with CheckRenactspecAnydeclaration with ApplyMorphismAnydeclaration with ApplyMappingAnydeclaration {
  /**
   * These mutable fields are not constructor parameters, so they start as null and can only be
   * filled in after the object is built.
   */
  var location: Location = _
  var preprog: PrePExpr = _

  /**
   * Kind tests, all false here; each of the four case classes below sets exactly one of them, and
   * none of them sets reddeclarationp or annotationdeclarationp.
   */
  def declarationp = false
  def extdeclarationp = false
  def reddeclarationp = false
  def opdeclarationp = false
  def labopdeclp = false
  def annotationdeclarationp = false

  /**
   * The default builds a new auxiliary type, with no invariants and no thread id, on every call.
   * Only Opdeclaration0 overrides it; LabOpdecl keeps its type in labdecltype instead.
   */
  def decltype: OperationType = new AuxiliaryOperation0(false, List(), None)
  def labdecltype: LabOperationType =  null
  /**
   * Accessors that throw a Typeerror naming the runtime class unless a subclass overrides them.
   * declpropertylist exists only for Extdeclaration, and optlabel and optaction only for
   * LabOpdecl.
   */
  def declprocdecl: Procdecl = throw Typeerror(List("" + this.simpleClassName + ".declprocdecl undefined"))

  def declname: String
  def declproc: Proc
  def reddeclproc : Proc = throw Typeerror(List("" + this.simpleClassName + ".reddeclproc undefined"))
  def reddeclredproc : Proc  = throw Typeerror(List("" + this.simpleClassName + ".reddeclredproc undefined"))
  def reddeclauxvars : List[Expr] = throw Typeerror(List("" + this.simpleClassName + ".reddeclauxvars undefined"))
  def declpropertylist: List[Property] = throw Typeerror(List("" + this.simpleClassName + ".declpropertylist undefined"))
  def optlabel: Option[String] = throw Typeerror(List("" + this.simpleClassName + ".optlabel undefined"))
  def optaction: Option[Expr] = throw Typeerror(List("" + this.simpleClassName + ".optaction undefined"))
  def annotationdeclproc: Proc = throw Typeerror(List("" + this.simpleClassName + ".annotationdeclproc undefined"))
  def declannotationlist: List[Annotated] = throw Typeerror(List("" + this.simpleClassName + ".declannotationlist undefined"))

  def declcomment: String

  /**
   * true_op stands for "no constraint". Among the shown classes, only Opdeclaration0 replaces pre,
   * guar and post, using its contract.
   */
  def pre : Expr = true_op
  def guar : Expr = true_op
  def post : Expr = true_op
  def syncing : Expr = true_op
  def syncingcond : Expr = true_op
  def syncidentifier : Option[Expr] = None
  def contract : Option[OperationContract] = None
    
  /**
   * Without a contract, only the Procdecl's variables are returned; otherwise they are merged with
   * the contract's variables via detunion_eq. Depends on declprocdecl, which throws unless
   * overridden.
   */
  def allvars: List[Xov] = if (contract.isEmpty) declprocdecl.allvars
                           else Primitive.detunion_eq(declprocdecl.allvars, contract.get.allvars)
  def vars: List[Xov] = if (contract.isEmpty) declprocdecl.vars
                        else Primitive.detunion_eq(declprocdecl.vars, contract.get.vars)
}


/**
 * A plain procedure declaration: a name, its Procdecl and a comment.
 */
case class Declaration(override val declname: String, override val declprocdecl: Procdecl, override val declcomment: String) extends Anydeclaration {
  override def declarationp = true
        override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_declaration(container, pos, this)
  override def declproc = declprocdecl.proc
 }

/**
 * Like Declaration, but also carries a property list, which answers declpropertylist instead of
 * throwing.
 */
case class Extdeclaration(override val declname: String, override val declprocdecl: Procdecl, override val declpropertylist: List[Property], override val declcomment: String) extends Anydeclaration {
  override def extdeclarationp = true
        override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_extdeclaration(container, pos, this)
  override def declproc = declprocdecl.proc
}

/**
 * An operation declaration with an operation type and an optional contract. The type predicates
 * delegate to decltype, and the condition accessors fall back to true_op when there is no
 * contract.
 */
case class Opdeclaration0(override val declname: String, override val declprocdecl: Procdecl, override val decltype: OperationType,
                          override val contract : Option[OperationContract], override val declcomment: String)
                          extends Anydeclaration with DeterminizeOpdeclaration0 with LinearizeOpdeclaration0 with ApplyMorphismOpdeclaration0 {
  override def opdeclarationp = true
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_opdeclaration(container, pos, this)	

  override def declproc = declprocdecl.proc

  override def pre : Expr = contract.map(_.pre).getOrElse(true_op)
  override def guar : Expr = contract.map(_.guar).getOrElse(true_op)
  override def post : Expr = contract.map(_.post).getOrElse(true_op)
    
  def isInterface = decltype.isInterface
  def isInternal = decltype.isInternal
  def isAuxiliary = decltype.isAuxiliary
  def isInitialization = decltype.isInitialization
  def isRecovery = decltype.isRecovery
  def isGenerated = decltype.isGenerated
    
  /**
   * With a Contract0, the established parts are true_op and the strengthened parts equal pre, guar
   * and post; with no contract, all six are true_op.
   */
  def establishedPre = contract.map(_.establishedPre).getOrElse(true_op)
  def establishedGuar = contract.map(_.establishedGuar).getOrElse(true_op)
  def establishedPost = contract.map(_.establishedPost).getOrElse(true_op)
  def strengthenedPre = contract.map(_.strengthenedPre).getOrElse(true_op)
  def strengthenedGuar = contract.map(_.strengthenedGuar).getOrElse(true_op)
  def strengthenedPost = contract.map(_.strengthenedPost).getOrElse(true_op)

  /**
   * With no contract, the result is an empty list rather than a failure.
   */
  def atomicGuards = contract.map(_.atomicGuards).getOrElse(List())
}

/**
 * A labelled operation. pre, guar and post are not overridden here, so they stay true_op even when
 * a contract is given; allvars and vars still include the contract's variables.
 */
case class LabOpdecl(override val declname: String, override val optlabel: Option[String], override val declprocdecl: Procdecl, override val labdecltype : LabOperationType, override val optaction:Option[Expr], override val contract : Option[OperationContract], override val declcomment: String) extends Anydeclaration {
  override def labopdeclp = true
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_labopdecl(container, pos, this)
  override def declproc = declprocdecl.proc;
}
