/*
 * Literal operators for string or char constants and integer constants; each is total, has no
 * domain, uses its printed literal as operator and entry symbol, and delegates printing to
 * Prepenv.
 */
package kiv.expr

import kiv.signature.GlobalSig
import kiv.printer.{Prepenv, Prepobj}

/**
 * The quoting test uses reference equality, so only the GlobalSig.char_type object itself gets
 * single quotes.
 */
@SerialVersionUID(123L)
case class Numstring(override val numstring: String, override val typ: Type) extends NumOp {
  // char constants print in single quotes, all other strings in double quotes
  override val opsym = if (typ eq GlobalSig.char_type) Symbol("'" + numstring + "'")
                       else Symbol("\"" + numstring + "\"")
  override def entrysym = opsym
  override def totalopp = true
  override def numstringp = true
  override def optdomain: Option[Expr] = None
  override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_numstring(container,pos,this)
  }

@SerialVersionUID(123L)
case class Numint(override val numint: BigInt, override val typ: Type) extends NumOp {
  override def totalopp = true
  /**
   * BigInt prints in decimal, so -7 gets symbol -7, minus sign included.
   */
  override val opsym = Symbol(numint.toString)
  override def entrysym = opsym
  override def numintp = true
  override def optdomain: Option[Expr] = None
  override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_numint(container,pos,this)
  }
