/*
 * Fills the gaps in lock assertion coverage. Existing label-ranged assertions are split into nine
 * kinds: the single, function and store variants of Mutex, Owner and RWLock. Each kind is grouped
 * with its own predicate. For every group, the label spans between the first and last label that
 * no member covers are computed and passed to a creator that builds the complementary assertions.
 * The two orderings and sortSet supply the label order that getLabelRanges walks, all resting on
 * StringFct.labelless.
 */
package kiv.dataasm.assertions

import kiv.dataasm.assertions.AssertionUtils._
import kiv.dataasm.assertions.LockTyp._
import kiv.spec.LabelRange
import kiv.util.StringFct

import scala.collection.{SortedSet, mutable}

object ComplementaryAssertions {

  /**
   * Create assertions that contain the remaining Mutex, Owner and RWLock triples - i.e. the ones that are not
   * already covered by existingAssertions - for the labels from the first to the last label
   */

  def createComplementaryAssertions(existingAssertions: List[LabelRangedAssertion], labels: Set[String],
                                    mutexAssertion: MutexAssertion, ownerAssertion: OwnerAssertion,
                                    rWLockAssertion: RWLockAssertion): List[LabelRangedAssertion] = {

    // Each typ is filtered on its own, so an assertion whose typ is none of these nine values
    // yields no complementary assertion.
    val singleMutexAssertions = existingAssertions.filter(assertion => assertion.typ == SINGLEMUTEX)
    val funMutexAssertions = existingAssertions.filter(assertion => assertion.typ == FUNMUTEX)
    val storeMutexAssertions = existingAssertions.filter(assertion => assertion.typ == STOREMUTEX)
    val singleOwnerAssertions = existingAssertions.filter(assertion => assertion.typ == SINGLEOWNER)
    val funOwnerAssertions = existingAssertions.filter(assertion => assertion.typ == FUNOWNER)
    val storeOwnerAssertions = existingAssertions.filter(assertion => assertion.typ == STOREOWNER)
    val singleRWLockAssertions = existingAssertions.filter(assertion => assertion.typ == SINGLERWL)
    val funRWLockAssertions = existingAssertions.filter(assertion => assertion.typ == FUNRWL)
    val storeRWLockAssertions = existingAssertions.filter(assertion => assertion.typ == STORERWL)
    // labels must be non-empty, because head and last on an empty SortedSet throw. The first and
    // last label in labelless order bound every range computed below.
    val sortedLabels = sortSet(labels)(labelOrdering)
    val firstlabel = sortedLabels.head
    val lastlabel = sortedLabels.last

    // Each call pairs one kind's list with a grouping predicate and a creator; the fun and store
    // Owner and RWLock kinds use the generic AssertionUtils predicate.
    val complementarySingleMutexAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel,
        singleMutexAssertions, labels,
        mutexAssertion.isSameSingleMutexAssertionGroup,
        mutexAssertion.createComplementarySingleMutexAssertion)

    val complementaryFunMutexAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel,
        funMutexAssertions, labels,
        mutexAssertion.isSameFunMutexAssertionGroup,
        mutexAssertion.createComplementaryFunMutexAssertion)

    val complementaryStoreMutexAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel,
        storeMutexAssertions, labels,
        mutexAssertion.isSameFunMutexAssertionGroup,
        mutexAssertion.createComplementaryStoreMutexAssertion)

    val complementarySingleOwnerAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel, singleOwnerAssertions, labels,
        ownerAssertion.isSameSingleOwnerAssertionGroup, ownerAssertion.createComplementarySingleOwnerAssertion)

    val complementaryFunOwnerAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel, funOwnerAssertions, labels,
        AssertionUtils.isSameAssertionGroup, ownerAssertion.createComplementaryFunOwnerAssertion)

    val complementaryStoreOwnerAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel, storeOwnerAssertions, labels,
        AssertionUtils.isSameAssertionGroup, ownerAssertion.createComplementaryStoreOwnerAssertion)

    val complementarySingleRWLockAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel, singleRWLockAssertions, labels,
        rWLockAssertion.isSameSingleRWLockAssertionGroup, rWLockAssertion.createComplementarySingleRWLockAssertion)

    val complementaryFunRWLockAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel, funRWLockAssertions, labels,
        AssertionUtils.isSameAssertionGroup, rWLockAssertion.createComplementaryFunRWLockAssertion)

    val complementaryStoreRWLockAssertions =
      computeComplementaryAssertion(firstlabel, lastlabel, storeRWLockAssertions, labels,
        AssertionUtils.isSameAssertionGroup, rWLockAssertion.createComplementaryStoreRWLockAssertion)

    // Results are concatenated in a fixed order: Mutex, then Owner, then RWLock, each as single,
    // fun and then store.
    complementarySingleMutexAssertions ++
      complementaryFunMutexAssertions ++
      complementaryStoreMutexAssertions ++
      complementarySingleOwnerAssertions ++
      complementaryFunOwnerAssertions ++
      complementaryStoreOwnerAssertions ++
      complementarySingleRWLockAssertions ++
      complementaryFunRWLockAssertions ++
      complementaryStoreRWLockAssertions
  }

  /**
   * Groups the assertions of one kind, maps each group to its uncovered label ranges, and lets
   * createComplementaryAssertion build assertions from the group and those ranges; empty input
   * gives no groups and an empty list.
   */
  def computeComplementaryAssertion(firstlabel: String, lastlabel: String, existingAssertions: List[LabelRangedAssertion],
                                    labels: Set[String],
                                    isSamAssertionGroup: (LabelRangedAssertion, mutable.ListBuffer[LabelRangedAssertion]) => Boolean,
                                    createComplementaryAssertion: (mutable.ListBuffer[LabelRangedAssertion], List[LabelRange]) => List[LabelRangedAssertion])
  : List[LabelRangedAssertion] = {

    // every assertion joins each matching group; without a match it starts a new group
    val assertionGroups = mutable.ListBuffer[mutable.ListBuffer[LabelRangedAssertion]]()
    existingAssertions.foreach(existingAssertion => {
      var foundGroup = false
      // The loop does not stop at the first match, so an assertion matching several groups is
      // added to each of them, and the predicate sees each group as it grows.
      assertionGroups.foreach(assertionGroup =>
        if (isSamAssertionGroup(existingAssertion, assertionGroup)) {
          assertionGroup += existingAssertion
          foundGroup = true
        }
      )
      if (!foundGroup) {
        assertionGroups += mutable.ListBuffer(existingAssertion)
      }
    })
    // Groups are processed in creation order, which follows the order of existingAssertions.
    val assertions = assertionGroups.flatMap(assertionGroup => {
      val labelRanges = getLabelRanges(assertionGroup.toList, firstlabel, lastlabel, labels)
      createComplementaryAssertion(assertionGroup, labelRanges)})
    assertions.toList
  }

  /**
   * Compares start labels only and never returns 0, so when start labels are equal the result is
   * 1.
   */
  object assertionOrdering extends Ordering[LabelRangedAssertion] {
    def compare(assertion1: LabelRangedAssertion, assertion2: LabelRangedAssertion): Int = {
      if (StringFct.labelless(assertion1.labelRange.fromlabel, assertion2.labelRange.fromlabel)) -1 else 1
    }
  }

  /**
   * Applies the same labelless comparison to bare labels; sortSet uses it to build the set whose
   * head and last bound the ranges.
   */
  object labelOrdering extends Ordering[String] {
    def compare(label1: String, label2: String): Int = {
      if (StringFct.labelless(label1, label2)) -1 else 1
    }
  }

  /**
   * Builds a SortedSet from the unordered set under the given ordering.
   */
  def sortSet[A](unsortedSet: Set[A])(implicit ordering: Ordering[A]): SortedSet[A] =
    SortedSet[A]() ++ unsortedSet

  // "-1" marks that the last label has already been covered
  def getLabelRanges(assertionGroup: List[LabelRangedAssertion], firstlabel: String, lastlabel: String,
                     labels: Set[String]): List[LabelRange] = {
    // distinct drops repeated equal assertions, and sorting by start label lets a single forward
    // scan find the gaps.
    val orderedAssertionGroup = assertionGroup.distinct.sorted(assertionOrdering)

    // currentlabel is the first label not yet known to be covered.
    var currentlabel = firstlabel
    val labelRanges = orderedAssertionGroup.flatMap(assertion => {
      if (currentlabel != "-1") {
        // A gap exists, so the range runs from currentlabel to whatever getLabelBefore returns for
        // the assertion's start. For example, with currentlabel at the first label and an
        // assertion starting at the third label, the emitted range ends at getLabelBefore of the
        // third label.
        if (StringFct.labelless(currentlabel, assertion.labelRange.fromlabel)) {
          val labelRange = LabelRange(currentlabel, getLabelBefore(assertion.labelRange.fromlabel, labels))
          // Once an assertion reaches lastlabel, nothing remains to scan, and the sentinel makes
          // every later iteration emit nothing.
          if (assertion.labelRange.tolabel == lastlabel) {
            currentlabel = "-1"
            List(labelRange)
          } else {
            currentlabel = getNextLabel(assertion.labelRange.tolabel, labels)
            List(labelRange)
          }
        } else {
          // The assertion starts at or before the current label, so no gap opens and scanning
          // resumes after its end, unless it ends before the current label.
          if (!StringFct.labelless(assertion.labelRange.tolabel, currentlabel))
            currentlabel = getNextLabel(assertion.labelRange.tolabel, labels)
          Nil
        }
      } else Nil
    })
    // No tail range is added when coverage reached lastlabel or currentlabel has moved past it;
    // otherwise the span from currentlabel to lastlabel is still uncovered. With no assertions at
    // all, this yields the single range from firstlabel to lastlabel, even when the two are equal.
    if ((currentlabel == "-1") ||
      (!StringFct.labelless(currentlabel, lastlabel) && currentlabel != lastlabel))
      labelRanges
    else labelRanges :+ LabelRange(currentlabel, lastlabel)
  }

}
