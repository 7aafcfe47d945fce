/*
 * Pairs a lock type and assertion with a label range, and prints it as a single-label establish or
 * a ranged assert.
 */
package kiv.dataasm.assertions

import kiv.expr.Expr
import kiv.spec._

//One assertion to be added to one labelrange
class LabelRangedAssertion(val typ:LockTyp.Value,val assertion:Expr,val labelRange:LabelRange) {
  def printAssertion(): Unit = {
    // Equal endpoints print "from: establish A;", otherwise "from → to: assert A;".
    if(labelRange.fromlabel==labelRange.tolabel) println(labelRange.fromlabel + ": establish " + assertion + ";")
    else println(labelRange.fromlabel + " → " + labelRange.tolabel + ": assert " + assertion + ";")
  }
}
