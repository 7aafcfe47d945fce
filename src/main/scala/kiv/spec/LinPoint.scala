/*
 * Record of a label, a test expression, a list of nondetparams expressions and a readonly flag.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.KivType


case class LinPoint(label : String,
                    test : Expr,
                    nondetparams : List[Expr],
                    readonly : Boolean) extends KivType {
  /**
   * Printing is handed to Prepenv.prep_linpoint, which receives this record itself.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = { pe.prep_linpoint(container, pos, this) }
}
