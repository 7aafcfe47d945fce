package kiv.dataasm.assertions

import kiv.dataasm.assertions.LockTyp._
import kiv.spec.LabelRange
import kiv.signature.Signature

import scala.collection.mutable.ListBuffer

/**
 * Generation of ownership assertions for acquire/release calls. They are built like the mutex
 * assertions: a lock of sort owner is held by tid when not idle(o, tid); functions and stores of
 * owner locks use the predicates noowner, oneowner and twoowner.
 */
class OwnerAssertion(sig : Signature)
  extends MutexAssertion(sig, "owner", List("acquire"), SINGLEOWNER, FUNOWNER, STOREOWNER) {

  def isSameSingleOwnerAssertionGroup(existingAssertion : LabelRangedAssertion, assertionGroup : ListBuffer[LabelRangedAssertion]) =
    isSameSingleMutexAssertionGroup(existingAssertion, assertionGroup)

  def createComplementarySingleOwnerAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] =
    createComplementarySingleMutexAssertion(assertionGroup, labelRanges)

  def createComplementaryFunOwnerAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] =
    createComplementaryFunMutexAssertion(assertionGroup, labelRanges)

  def createComplementaryStoreOwnerAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] =
    createComplementaryStoreMutexAssertion(assertionGroup, labelRanges)
}
