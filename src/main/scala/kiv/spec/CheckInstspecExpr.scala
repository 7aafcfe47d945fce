/*
 * Helpers for expressions used when checking instantiated specifications: one builds fresh
 * variables group by group, and the other applies a mapping to this expression.
 */
package kiv.spec

import kiv.expr._
import kiv.signature._

trait CheckInstspecExpr { this : Expr =>

  /**
   * Each group's fresh variables are added to the pattern and forbidden lists passed to later
   * groups, so no two groups get the same names.
   */
  def get_new_varlis_if_needed(vlili : List[List[Xov]], pats : List[Xov], forbs : List[Xov], mk_current: Boolean) : List[List[Xov]] =
    if(vlili.isEmpty)
      Nil
    else {
      val newvs = DefNewSig.new_xov_list(vlili.head, pats, forbs, mk_current)
      newvs::get_new_varlis_if_needed(vlili.tail, newvs:::pats, newvs:::forbs, mk_current)}

  def apply_mapping_domain(mapping : Mapping, varmaps : List[Varmap], genvars : List[Xov], actvars : List[Xov], simple : Boolean) : Expr = {
    // The cast throws if this expression lacks the trait.
    val adjhmap = mapping.toSigMap(allvars,genvars,actvars)
    val simple = ApplyMapping.is_simple_hmap(adjhmap, mapping.progopli)
    val resexpr = this.asInstanceOf[ApplyMappingExpr].ap_hmap_domain(adjhmap,simple)
    return resexpr
  }

}
