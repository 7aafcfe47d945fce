/*
 * Gives any Expr default collectors that find nothing: empty lists and no-op hooks.
 */
package kiv.prog

import kiv.expr.Expr

trait CalledprocsExpr {self: Expr =>

  def calls: List[Call] = Nil

  def calledprocs: (List[Proc], List[Symbol]) = (Nil, Nil)

  def precalled_procsyms: List[Symbol] = (Nil)

  def calledprcs(): Unit = {}

  def clls(): Unit = {}
}
