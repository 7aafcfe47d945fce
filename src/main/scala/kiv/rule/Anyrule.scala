package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq}
import kiv.util.KivType

/**
 * A rule the prover offers: its display name, the goal types it is offered for, and its tests
 * without and with a rule argument. Its application is given by the subclasses: a Rule yields a
 * Ruleresult, a DevinforuleWrapper the new Devinfo.
 */
abstract class Anyrule(val name : String, val goalTypes : Set[Goaltype]) extends KivType {
  def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult
  def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult

  /** A rule is printed as its name. */
  override def prep(container : Any, pos : Int, pe : kiv.printer.Prepenv) : kiv.printer.Prepobj = pe.prep_rawstring(name, pos)
}
