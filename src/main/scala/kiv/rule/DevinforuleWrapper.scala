package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq}

/**
 * A rule that does not build a proof step but acts on the whole Devinfo (e.g. showing
 * information); its application returns the new Devinfo.
 */
class DevinforuleWrapper(name : String,
                         goalTypes : Set[Goaltype],
                         test : (Seq, Goalinfo, Devinfo) => Testresult,
                         rule : (Seq, Goalinfo, Testresult, Devinfo) => Devinfo,
                         testArg : (Seq, Goalinfo, Devinfo, Rulearg) => Testresult,
                         ruleArg : (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Devinfo) extends Anyrule(name, goalTypes) {
  def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = test(seq, goalinfo, devinfo)
  def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    testArg(seq, goalinfo, devinfo, args)
  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Devinfo =
    rule(seq, goalinfo, testres, devinfo)
  def apply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Devinfo =
    ruleArg(seq, goalinfo, testres, devinfo, args)
}
