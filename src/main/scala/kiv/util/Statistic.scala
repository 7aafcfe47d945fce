package kiv.util

import kiv.printer.Prettyprint.xformat
import kiv.rule.{Notestres, Oktestres, Rulearg, Testresult}

/**
 * Statistics of proofs and theorem bases, and the rule "show info for symbol".
 */
object Statistic {

  /**
   * The share of proof steps that were not user interactions, in percent, as the whole percent
   * and the first decimal: not_percent(1, 8) = (87, 5) for 87.5 %. A proof without steps counts
   * as fully automatic.
   */
  def not_percent(interactions : Int, steps : Int) : (Int, Int) =
    if (steps <= 0) (100, 0)
    else {
      val permille = ((steps - interactions).toLong * 1000 / steps).toInt
      (permille / 10, permille % 10)
    }

  /* "show info for symbol" (sequent, goal info and devinfo are not used): it needs the
     expression as argument, so without an argument it never applies. */

  def showinfo_test[A, B, C](seq : A, goalinfo : B, devinfo : C) : Testresult = Notestres

  def showinfo_rule[A, B, C, D](seq : A, goalinfo : B, testres : C, devinfo : D) : D = Basicfuns.fail()

  def showinfo_test_arg[A, B, C](seq : A, goalinfo : B, devinfo : C, arg : Rulearg) : Testresult =
    if (arg.fmaargp) Oktestres else Notestres

  /**
   * Shows the selected expression with its type and, for an application, its function symbol
   * with the symbol's type. The proof is not changed.
   */
  def showinfo_rule_arg[A, B, C, D](seq : A, goalinfo : B, testres : C, devinfo : D, arg : Rulearg) : D = {
    val xpr = arg.thefma
    val exprinfo = xformat("~A~%has type ~A", xpr, xpr.typ)
    val symbolinfo = if (xpr.app) xformat("~2%Its function symbol ~A has type ~A", xpr.fct, xpr.fct.typ) else ""
    Basicfuns.show_info(exprinfo + symbolinfo)
    devinfo
  }
}
