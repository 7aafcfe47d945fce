/**
 * Contains result produced by a rule.
 * The result is always a proof tree with a root sequent.
 * The result rule/argument can differ from the originally requested rule/argument.
  *
  * @param rulename     Real name of rule.
 * @param redtree      Rule reduction into subgoals.
 * @param ruleredtype  Real type of rule reduction.
 * @param redrulearg   Real argument for rule reduction.
 * @param redrestarg   Changes to restore rule argument.
 * @param redtestresult A positive test result (true).
 */
package kiv.rule

import kiv.util.Basicfuns
import kiv.expr.TestsFct
import kiv.proof.Tree
import kiv.util.KivType
case class Ruleresult(rulename : String,
                      redtree : Tree,
                      ruleredtype : Redtype,
                      redrulearg : Rulearg,
                      redrestarg : Rulerestarg,
                      redtestresult : Testresult) extends KivType {

    //fails if the rule reduced the goal to a single premise equal to the conclusion
    def was_identity_rule: Unit = {
      // Zero or several premises return normally; only one premise equal to the conclusion reaches
      // the throw.
      if (1 != redtree.premno || !TestsFct.seq_equal(redtree.concl_2, redtree.prem(1))) return ()
      throw Basicfuns.fail
    }

}
