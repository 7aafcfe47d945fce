/*
 * Goal kinds form a closed set of singleton objects, and each kind can pick out of a rule list the
 * rules that declare it among their goal types.
 */
package kiv.proof

import kiv.rule.Anyrule
import kiv.util.KivType

// Proofsystem
sealed abstract class Goaltype extends KivType {
  /**
   * Keeps the input order and yields an empty list when no rule names this kind.
   */
  def rulebag_for_goaltype(rules: List[Anyrule]): List[Anyrule] = rules.filter(_.goalTypes contains this)
}
case object Lemmagoaltype extends Goaltype {
  def Lemmagoaltype: Goaltype = this
}
case object Maingoaltype extends Goaltype {
  def Maingoaltype: Goaltype = this
}
case object Basicgoaltype extends Goaltype {
  def Basicgoaltype: Goaltype = this
}
case object Unknowngoaltype extends Goaltype {
  def Unknowngoaltype: Goaltype = this
}
case object Speclemmagoaltype extends Goaltype {
  def Speclemmagoaltype: Goaltype = this
}
