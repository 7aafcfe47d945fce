/*
 * Boolean parse nodes that pair a program with a body formula and exceptions. There are three
 * forms, and they differ only in their keyword position and in which ExprConstrs or PatConstrs
 * builder they call. The shared members fix the boolean type and collect program tokens, so each
 * form supplies only its locations and its two constructors.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.signature.GlobalSig

abstract sealed class PreWPFma extends PreExpr {
  val prog: PrePExpr
  val fma: PreExpr
  val exceptions: PreEsl
  /**
   * Receives the program, the body and the exceptions after conversion, in the order of the
   * fields.
   */
  def expr_constr: (PExpr, Expr, List[ExceptionSpecification]) => Expr
  def patexpr_constr: (PatPExpr, PatExpr, PatEsl) => PatExpr
  override def typ = GlobalSig.bool_type
  /**
   * Token order is program, then body, then exceptions.
   */
  override def progTokens = List(prog.progTokens, fma.progTokens, exceptions.progTokens).flatten
}

case class PreBox(boxLocation: Location, prog: PrePExpr, fma: PreExpr, exceptions: PreEsl) extends PreWPFma {
  /**
   * The keyword's position is first, followed by the program's, the body's and the exceptions'
   * positions.
   */
  override def locations = boxLocation :: prog.locations ++ fma.locations ++ exceptions.locations
  def expr_constr: (PExpr, Expr, List[ExceptionSpecification]) => Expr = (prg, phi, exceptions) => ExprConstrs.mkbox(prg, phi, exceptions)
  def patexpr_constr: (PatPExpr, PatExpr, PatEsl) => PatExpr = (prg, phi, exceptions) => PatConstrs.mkpatbox(prg, phi, exceptions)
}

case class PreDia(diaLocations: Location, prog: PrePExpr, fma: PreExpr, exceptions: PreEsl) extends PreWPFma {
  /**
   * Same ordering as the box form, but the builders used are mkdia and mkpatdia.
   */
  override def locations = diaLocations :: prog.locations ++ fma.locations ++ exceptions.locations
  def expr_constr: (PExpr, Expr, List[ExceptionSpecification]) => Expr = (prg, phi, exceptions) => ExprConstrs.mkdia(prg, phi, exceptions)
  def patexpr_constr: (PatPExpr, PatExpr, PatEsl) => PatExpr = (prg, phi, exceptions) => PatConstrs.mkpatdia(prg, phi, exceptions)
}

case class PreSdia(sdiaLocations: Location, prog: PrePExpr, fma: PreExpr, exceptions: PreEsl) extends PreWPFma {
  /**
   * Same ordering as the other two forms, but the builders used are mksdia and mkpatsdia.
   */
  override def locations = sdiaLocations :: prog.locations ++ fma.locations ++ exceptions.locations
  def expr_constr: (PExpr, Expr, List[ExceptionSpecification]) => Expr = (prg, phi, exceptions) => ExprConstrs.mksdia(prg, phi, exceptions)
  def patexpr_constr: (PatPExpr, PatExpr, PatEsl) => PatExpr = (prg, phi, exceptions) => PatConstrs.mkpatsdia(prg, phi, exceptions)
}
