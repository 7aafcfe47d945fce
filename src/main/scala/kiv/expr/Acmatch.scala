package kiv.expr

import kiv.simplifier.Csimprule

/**
 * State of AC matching: the simplifier rules (associativity, commutativity) that matching modulo
 * AC has used so far, and the number of their uses. Callers save the state before an attempt and
 * restore it with init_acmatch when the attempt fails.
 */
object Acmatch {

  private val usedrules = new scala.util.DynamicVariable[List[Csimprule]](Nil)
  private val usedrulno = new scala.util.DynamicVariable[Int](0)

  /** Sets the used rules and their number of uses. */
  def init_acmatch(rules: List[Csimprule], rulno: Int): Unit = {
    usedrules.value = rules
    usedrulno.value = rulno
  }

  /** The used rules and their number of uses. */
  def get_acmatch_usedrules(): (List[Csimprule], Int) = (usedrules.value, usedrulno.value)

  /** Records a use of rule; the rule is added to the used rules once. */
  def adjoinusedrule(rule: Csimprule): Unit = {
    if (!usedrules.value.exists(_ eq rule)) usedrules.value = rule :: usedrules.value
    usedrulno.value = usedrulno.value + 1
  }

  /**
   * Extends the type substitution tysubst so that it maps the types pattypes to the types tys, one
   * by one; None if there is no such extension.
   */
  def mtch_typelist(pattypes: List[Type], tys: List[Type], tysubst: Map[TyOv, Type]): Option[Map[TyOv, Type]] =
    if (pattypes.length != tys.length) None
    else {
      val (tyvs, tyts) = tysubst.toList.unzip
      TypeSubst.tymatch_list(pattypes, tys, tyvs, tyts).map { case (tyvs1, tyts1) => tyvs1.zip(tyts1).toMap }
    }
}
