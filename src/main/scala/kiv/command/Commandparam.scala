/*
 * Plain parameter records for the begin-proof and apply-rule commands, holding their flags, names
 * and rule arguments.
 */
package kiv.command

import kiv.rule.Rulearg
import kiv.rule.Testresult

case class Beginproofcmdparam(proofname : String, continueoldproofp : Boolean, discardcurrentproofp : Boolean, heuristicsoffp : Boolean, optheuristics : Option[List[String]])

case class Applyrulecmdparam(interactivep : Boolean, rulename : String, rulearg : Rulearg, applier : String, testres: Testresult)
