/*
 * Values a program at 25 for while or loop, else 15.
 */
package kiv.instantiation

import kiv.expr.PExpr

trait FindInstsBasicPExpr { this: PExpr =>
  def calc_prog_value : Int =
   (if (whilep||loopp) 25 else 15) 
}
