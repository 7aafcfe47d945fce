/*
 * Pairs a name with an expression, mixing in mapping and morphism support.
 */
package kiv.expr
import kiv.spec.{ApplyMappingNamedExpr, ApplyMorphismNamedExpr}

case class NamedExpr(name:String, expr:Expr)
    extends ApplyMappingNamedExpr with ApplyMorphismNamedExpr
