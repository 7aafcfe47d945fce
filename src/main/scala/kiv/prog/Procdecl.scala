/*
 * Pairs a procedure with an Fpl and a program expression, and mixes in many traits that supply its
 * operations.
 */
package kiv.prog

import kiv.dataasm.refinement.{DeterminizeProcdecl, LinearizeProcdecl}
import kiv.expr._
import kiv.latex.LatexSequentProcdecl
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.CurrentsigProcdecl
import kiv.spec.{ApplyMappingProcdecl, ApplyMorphismProcdecl, MorphismFctProcdecl}
import kiv.util._

case class Procdecl(proc:Proc,fpl:Fpl,prog:PExpr)
  extends KivType
  with LatexSequentProcdecl with TestsFctProcdecl with RemnumexprProcdecl with MorphismFctProcdecl
  with ApplyMappingProcdecl with ApplyMorphismProcdecl with CalledprocsProcdecl with AllvarsProcdecl
  with VarsProcdecl with CurrentsigProcdecl with rmghostProcdecl with RemoveAnnotationsProcdecl
  with DeterminizeProcdecl with LinearizeProcdecl {

  /**
   * Delegates to proc, so it always agrees with the declared procedure's symbol.
   */
  def procsym: Symbol = proc.procsym

  /**
   * Printing preparation is handed to the environment's procedure-declaration handler, passing the
   * container and position through unchanged.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
        pe.prep_procdecl(container, pos, this)
}
