package kiv.expr

import scala.language.implicitConversions

import kiv.latex.LatexSpecificationNumOp
import kiv.printer.{Prepenv, Prepobj}
import kiv.proofreuse.MakePolymorphicNumOp
import kiv.signature.{GlobalSig, Sigentry}
import kiv.spec.{ApplyMappingNumOp, ApplyMorphismNumOp, WellfoundedNumOp}
import kiv.util.{KivType, Typeerror}

/**
 * Operations of a signature: Op (a declared function or predicate) and the numerals Numint and
 * Numstring (NumOp.scala). An operation used in an expression is wrapped in an InstOp.
 */
abstract class NumOp extends KivType with Sigentry with LatexSpecificationNumOp with MakePolymorphicNumOp
    with ApplyMorphismNumOp with WellfoundedNumOp with ApplyMappingNumOp {
  def opsym: Symbol
  def typ: Type
  /** The symbol under which the operation is entered in the signature. */
  def entrysym: Symbol = opsym
  /** The priority: 0 for prefix application, otherwise the infix (or pre-/postfix) priority. */
  def prioint: Int = 0
  /** The domain of a partial operation; None for a total one. */
  def optdomain: Option[Expr]
  def opp: Boolean = false
  def numintp(): Boolean = false
  def numstringp(): Boolean = false
  def numeralp: Boolean = numintp() || numstringp()
  def totalopp: Boolean = false
  def partialopp: Boolean = false
  def numint: BigInt = throw Typeerror(List(simpleClassName + ".numint undefined"))
  def numstring: String = throw Typeerror(List(simpleClassName + ".numstring undefined"))
  /** The argument types; empty for a constant. */
  def argtypes: List[Type] = if (typ.funtypep) typ.typelist else Nil
  /** The result type. */
  def targettype: Type = if (typ.funtypep) typ.typ else typ
  /** A constant: an operation whose type is no function type. */
  def constp(): Boolean = !typ.funtypep
  /** A predicate: its result type is bool. */
  def prdp(): Boolean = typ.funtypep && (typ.typ eq GlobalSig.bool_type)
  /** A function: neither a constant nor a predicate. */
  def fctp(): Boolean = typ.funtypep && !prdp()
  /** The tuple constructor. */
  def tupconstropp: Boolean = opp && opsym == GlobalSig.tupconstrsym
  /** A tuple selector ".i" (or "._i"): a postfix operation on one tuple. */
  def tupselopp: Boolean = opp && tupleargp && !opsym.name.endsWith(":=") &&
    (opsym.name.startsWith(".") || opsym.name.startsWith("_"))
  /** A tuple update "._i:=" (or "_i:="): changes one component of a tuple. */
  def tupupdopp: Boolean = opp && tupleargp && opsym.name.endsWith(":=")
  private def tupleargp: Boolean = typ.funtypep && typ.typelist.nonEmpty && typ.typelist.head.tupletypep
  /** The domain of a partial operation. */
  def domain: Expr = optdomain.getOrElse(throw Typeerror(List(opsym.name + " is no partial operation")))

  /** The operation at its declared type, as an expression. */
  def toInstOp(): InstOp = InstOp(this, typ)
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj
}

object NumOp {
  /**
   * Where an Op is expected, an operation known to be one (e.g. the constructor of a data
   * definition or the image of an operation renaming) may be given as NumOp; a numeral is a
   * Typeerror.
   */
  implicit def numop2op(op: NumOp): Op = op match {
    case o: Op => o
    case _ => throw Typeerror(List(op.opsym.name + " is a numeral, no operation"))
  }
  implicit def numops2ops(ops: List[NumOp]): List[Op] = ops.map(numop2op)
}
