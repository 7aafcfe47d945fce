/*
 * Renames the expression of a named expression; the name stays.
 */
package kiv.spec

import kiv.expr.NamedExpr

trait ApplyMorphismNamedExpr { this: NamedExpr =>

  def apply_morphism(morphism: Morphism): NamedExpr = NamedExpr(name, expr.apply_morphism(morphism))
}
