package kiv.spec

import kiv.expr.{NamedExpr, Xov}

trait ApplyMappingNamedExpr { this: NamedExpr =>

  /** the named formula mapped (to exactly one formula) */
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): NamedExpr =
    NamedExpr(name, expr.apply_mapping_expr_simple(mapping, genvars, actvars))
}
