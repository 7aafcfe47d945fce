/*
 * Two boolean parse nodes share one abstract shape. That shape is a variable list, the rely, guar
 * and inv formulas, a program, a body formula and exceptions. PreRgdia adds a run formula, which
 * it exposes through optrun, while PreRgbox returns None there. Each node offers one constructor
 * for Expr and one for PatExpr, both taking the converted parts in field order.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.signature._

abstract sealed class PreRGFma extends PreExpr {
  val vl: PreVl
  val rely: PreExpr
  val guar: PreExpr
  val inv: PreExpr
  /**
   * Declared as a def so that each subclass can decide whether a run formula exists: Some(run) in
   * PreRgdia and None in PreRgbox.
   */
  def optrun: Option[PreExpr]
  val prog: PrePExpr
  val fma: PreExpr
  val exceptions: PreEsl

  /**
   * Collects tokens from the seven members declared here, in the order variable list, rely, guar,
   * inv, prog, fma and exceptions.
   */
  override def progTokens =
    List(vl.getAllPreExprs.flatMap(_.progTokens), rely.progTokens, guar.progTokens, inv.progTokens, prog.progTokens,
      fma.progTokens, exceptions.progTokens).flatten
}

case class PreRgbox(openLocation: Location, vl: PreVl, rely: PreExpr, guar: PreExpr, inv: PreExpr,
                    prog: PrePExpr, fma: PreExpr, exceptions: PreEsl, closeLocation: Location) extends PreRGFma {
  def optrun: Option[PreExpr] = None
  /**
   * The opening position comes first and the closing position is appended last, with the positions
   * of every part in field order between them.
   */
  override def locations = (openLocation :: vl.locations ++ rely.locations ++ guar.locations ++ inv.locations ++ prog.locations ++
    fma.locations ++ exceptions.locations) :+ closeLocation
  /**
   * The arguments follow the field order, with the variable list already converted to Xov and the
   * exceptions to ExceptionSpecification.
   */
  def expr_constr: (List[Xov], Expr, Expr, Expr, PExpr, Expr, List[ExceptionSpecification]) => Expr =
    (vl, rel, gua, inv, prg, phi, exceptions) => ExprConstrs.mkrgbox(vl, rel, gua, inv, prg, phi, exceptions)
  def patexpr_constr: (PatVl, PatExpr, PatExpr, PatExpr, PatPExpr, PatExpr, PatEsl) => PatExpr =
    (patvl, patrel, patgua, patinv, patprg, patphi, exceptions) => PatConstrs.mkpatrgbox(patvl, patrel, patgua, patinv, patprg, patphi, exceptions)
  override def typ = GlobalSig.bool_type
}

case class PreRgdia(openLocation: Location, vl: PreVl, rely: PreExpr, guar: PreExpr, inv: PreExpr, run: PreExpr,
                    prog: PrePExpr, fma: PreExpr, exceptions: PreEsl, closeLocation: Location) extends PreRGFma {
  /**
   * Same order as PreRgbox, with the run formula's positions placed between inv and prog.
   */
  override def locations = (openLocation :: vl.locations ++ rely.locations ++ guar.locations ++ inv.locations ++ run.locations ++
    prog.locations ++ fma.locations ++ exceptions.locations) :+ closeLocation
  def optrun: Option[PreExpr] = Some(run)
  /**
   * Takes one more argument than the box form, the converted run formula, which sits between inv
   * and the program.
   */
  def expr_constr: (List[Xov], Expr, Expr, Expr, Expr, PExpr, Expr, List[ExceptionSpecification]) => Expr =
    (vl, rel, gua, inv, run, prg, phi, exceptions) => ExprConstrs.mkrgdia(vl, rel, gua, inv, run, prg, phi, exceptions)
  def patexpr_constr: (PatVl, PatExpr, PatExpr, PatExpr, PatExpr, PatPExpr, PatExpr, PatEsl) => PatExpr =
    (patvl, patrel, patgua, patinv, patrun, patprg, patphi, exceptions) => PatConstrs.mkpatrgdia(patvl, patrel, patgua, patinv, patrun, patprg, patphi, exceptions)
  override def typ = GlobalSig.bool_type
}
