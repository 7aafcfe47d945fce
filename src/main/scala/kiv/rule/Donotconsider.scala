/*
 * Provides the test and the rule for the "donot consider" step, which gives back the sequent as
 * its only premise with type Refineredtype.
 */
package kiv.rule

import kiv.proof.Seq
import kiv.kivstate.Devinfo
import kiv.util.Misc.is_good_goal
import kiv.proof.Goalinfo
import kiv.proof.Maingoaltype

object Donotconsider {
  def donot_consider_test[A](seq : A, info : Goalinfo, devinfo : Devinfo) : Testresult =
   {val gty = info.goaltype;
    devinfo.devinfosysinfo
    val res = gty==Maingoaltype
    val res2 = devinfo.is_counterexample_proof
   // The step applies only to a main goal while the development is a counterexample proof.
   if (res && res2) Oktestres else Notestres}
  def donot_consider_test_arg[A,B,C](seq : A, info : Goalinfo, devinfo : B, arg : C) : Testresult =
   {val gty = info.goaltype;
   // The argument variant ignores devinfo and arg, and instead also requires is_good_goal.
   val res = is_good_goal(info) && gty==Maingoaltype
   if (res) Oktestres else Notestres}
  def donot_consider_rule_arg[A,B, C](seq : Seq, goalinfo : A, testres : B, devinfo : C, arg : Rulearg) : Ruleresult =
   Ruleresult("donot consider", seq, Refineredtype,
          arg, Emptyrestarg, Proofextras(List()))
  def donot_consider_rule[A,B,C](seq : Seq, goalinfo : A, testres : B, devinfo : C) : Ruleresult =
   donot_consider_rule_arg(seq,goalinfo,testres,devinfo,Emptyarg)
}
