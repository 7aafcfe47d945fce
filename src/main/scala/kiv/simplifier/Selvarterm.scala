/*
 * Pairs two operator lists; noselvarterm has both lists empty.
 */
package kiv.simplifier

import kiv.expr.Op
import kiv.util.KivType

case class Selvarterm(svtconstrs : List[Op],svtpseudoconstrs : List[Op]) extends KivType
object Selvarterm{val noselvarterm = Selvarterm(List(),List())}
