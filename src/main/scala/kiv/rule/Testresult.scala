package kiv.rule

import kiv.proof.Proofextra
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Typeerror}

//Datastructures used in rules.

/*Rules are applied to create new proof situations. If preconditions are not met or a failure
case is detected, this is communicated by returning an error message. If some status of the
rule has to be communicated back, this is done with the testresult.
An application of a rule may return a protocol item. This should be kept separate from the
status communicated back by the rule.*/

sealed abstract class Testresult extends KivType{
  /**
   * Sealed, so every case is in this file; each predicate is false unless a case overrides it.
   */
  def simplifierresultp = false
  def extrasimplifierresultp = false
  def oktestresp = false
  def argtestresp = false
  def notestresp = false
  def proofextrasp = false
  /**
   * These accessors throw Typeerror unless the case overrides them, so test the matching predicate
   * first.
   */
  def simpresused : List[Csimprule] = throw Typeerror(simpleClassName+".simpresused undefined" :: Nil)
  def simpresproofextras : List[Proofextra] = throw Typeerror(simpleClassName+".simpresproofextras undefined" :: Nil)
  def theargtestres : Rulearg = throw Typeerror(simpleClassName+".theargtestres undefined" :: Nil)
  def theproofextras : List[Proofextra] = throw Typeerror(simpleClassName+".theproofextras undefined" :: Nil)
}

case object Oktestres extends Testresult{
  override def oktestresp = true
}

case object Notestres extends Testresult{
  override def notestresp = true
}

case class Proofextras(override val theproofextras : List[Proofextra]) extends Testresult{
  override def proofextrasp = true
}

case class Simplifierresult(override val simpresused : List[Csimprule]) extends Testresult{
  override def simplifierresultp = true
}

/**
 * Only extrasimplifierresultp is true here, not simplifierresultp, so a check on simplifierresultp
 * alone misses this case.
 */
case class Extrasimplifierresult(override val simpresused : List[Csimprule], override val simpresproofextras : List[Proofextra]) extends Testresult{
  override def extrasimplifierresultp = true
}
