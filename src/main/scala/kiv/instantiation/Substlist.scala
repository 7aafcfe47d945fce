package kiv.instantiation

import kiv.util.{KivType, LazyHashCode, Primitive}
import kiv.expr._
import kiv.latex.LatexSequentSubstlist
import kiv.signature.CurrentsigSubstlist
import kiv.printer.{Prepenv, Prepobj}

//--------------------------------------
// Substitution list - intermediate result/global variable.
//--------------------------------------

/**
 * Substitution lists describe substitutions from universal variables to expressions.
 * Invariant: the list suvarlist must not contain duplicates.
 * @param suvarlist Immutable list of unique universal variables.
 * @param sutermlist Immutable list of expressions. The order of the expressions
 *                   corresponds to the variables at the same position in 'suvarlist'.
 */
case class Substlist(suvarlist: List[Xov], sutermlist: List[Expr]) extends KivType with LatexSequentSubstlist
with FindSubstsBasicSubstlist with CurrentsigSubstlist with AllvarsSubstlist with DefOpArgsSubstlist
with OldvarsSubstlist with SubstReplSubstlist with InstSubstlist with TypeSubstSubstlist
with VarsSubstlist with SubstTermSubstlist with LazyHashCode {
  /**
   * Create a term displaying the substitution.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_substlist(container, pos, this)

  /**
   * True iff this substitution list is equivalent to 'otherSubst'.
   * Example: [x |-> 9, y |-> 1] is equivalent to [y |-> 1, x |-> 9].
   * @param otherSubst Other substitution.
   * @return True iff 'this' and 'other' are equivalent.
   */
  def equivalentSubstlist(otherSubst: Substlist): Boolean = {
    /**
     * True iff two substitutions are equivalent. Each substitution is given as two lists of
     * variables and associated terms.
     * @param suvarlist1 Variables of substitution 1.
     * @param sutermlist1 Values from substitution 1.  Have to be in the same order than the variables from 'suvarlist1'.
     * @param suvarlist2 Variables of substitution 2.
     * @param sutermlist2 Values from substitution 2. Have to be in the same order than the variables from 'suvarlist2'.
     * @return True iff for all variables from 'suvarlist1' the variable is substituted in substitution 2 as well
     *          and the substituted values are equal between the two substitutions.
     */
    def equivalentSubstlist_h(suvarlist1: List[Xov], sutermlist1: List[Expr],
                              suvarlist2: List[Xov], sutermlist2: List[Expr]): Boolean =
      if (suvarlist1.nonEmpty) {
        // First variable of substitution 1.
        val firstVar = suvarlist1.head
        // Get the index of the variable in the second list in order to be able to compare the substitution values.
        val posInSecond = Primitive.indexOf_eq(suvarlist2, firstVar)

        // Primitive.indexOf_eq gives -1 for a missing variable, so this test must come before
        // indexing sutermlist2. Terms are compared with != equality.
        if (posInSecond == -1 || sutermlist1.head != sutermlist2(posInSecond)) false
        else equivalentSubstlist_h(suvarlist1.tail, sutermlist1.tail, suvarlist2, sutermlist2)
      } else true

    // Equal lengths are what make the one-way check in the helper enough. With no duplicate
    // variables, finding every variable of this list in the other means both lists hold the same
    // variable set. Without this check, [x |-> 9] would count as equivalent to [x |-> 9, y |-> 1].
    if (suvarlist.length != otherSubst.suvarlist.length) false
    else equivalentSubstlist_h(suvarlist, sutermlist, otherSubst.suvarlist, otherSubst.sutermlist)
  }

  /**
   * From each substitution, substitute the variables that appear in the substitution 'subst' by
   * the mapped values in 'subst'.
   * Example: [x |-> u, y |-> v] and the substitution [x |-> y, u |-> y] is given, we get [x |-> y, y |-> v].
   * @param subst Substitution list according to which the other substitution is changed.
   * @return 'this' substitution in which all variables that appear in the list 'subst' are replaced by their
   *          associated value from 'subst'.
   */
  def merge(subst: Substlist) : Substlist = {
    val Substlist(mergeSuvarlist, mergeSutermlist) = subst
    // The index found in mergeSuvarlist is used directly on mergeSutermlist, so both lists must
    // have the same length.
    assert(mergeSuvarlist.length == mergeSutermlist.length)

    // Only terms change; variables and their order stay. Variables only in 'subst' are not added.
    // Example: [x |-> u, y |-> v] merged with [x |-> w, z |-> c] gives [x |-> w, y |-> v].
    val merged = suvarlist.zip(sutermlist). map {
      case (xov, term) =>
        val index = Primitive.indexOf_eq(mergeSuvarlist, xov)
        if (index == -1) (xov, term)
        else (xov, mergeSutermlist(index))
    }
    val (newSuvarlist, newSutermlist) = merged.unzip
    Substlist(newSuvarlist, newSutermlist)
  }

  /**
   * Append two substitutions.
   * @param substlist Substitution to append to this substitution.
   * @return 'this' appended by 'substlist'.
   */
  def append(substlist : Substlist) = {
    // No duplicate check is done, so the caller must pass a substitution with variables disjoint
    // from this one to keep the no-duplicates invariant.
    Substlist(suvarlist ++ substlist.suvarlist, sutermlist ++ substlist.sutermlist)
  }

  /**
   * Filter according to list of variables.
   * @param vl List of variables that are kept.
   * @return Substitution where all variables that do not appear in 'vl' are removed.
   */
  def filter(vl: List[Xov]) = {
    // Pairs keep their original order, so variables and terms stay aligned after unzip.
    val zipped = suvarlist.zip(sutermlist)
    val (filteredSuvarlist, filteredSutermlist) = zipped.filter(x => vl.contains(x._1)).unzip
    Substlist(filteredSuvarlist, filteredSutermlist)
  }

  /**
   * Filter according to predicate.
   * @param p Predicate that evaluates to true if the variable should be kept.
   * @return Substitution where all variables for which the predicate is not fulfilled are removed.
   */
  def filter(p: (Xov, Expr) => Boolean) = {
    val zipped = suvarlist.zip(sutermlist)
    val (filteredSuvarlist, filteredSutermlist) = zipped.filter(vt => p(vt._1, vt._2)).unzip
    Substlist(filteredSuvarlist, filteredSutermlist)
  }
}
