package kiv

package object expr {
  /** Formulas are the expressions of type bool. */
  type Fma = Expr
  /** Type variables. */
  type Tyvar = TyOv
}
