/*
 * Maps an operation's contract under a Sigmap, simply or fully. Pre, guarantee, guards, post and,
 * for incremental contracts, the established and strengthened formulas each become one mapped
 * formula. Thrown exceptions get their operation mapped by ap_hmap_partialop and their formula
 * mapped. Contracts are always rebuilt.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._

trait ApplyMappingOperationContract { this: OperationContract =>

  def ap_simplehmap(hmap : Sigmap) : OperationContract = this match {
    case c@Contract0(cpre, cguar, cguards, cpost, cthrows) =>
      val guards_morph = cguards.map(_.ap_simplehmap_fma(hmap))
      // The throws list is matched only against OpExceptionSpecification, so any other entry
      // raises a MatchError.
      val throws_morph = cthrows map {
        case OpExceptionSpecification(op, expr) =>
          OpExceptionSpecification(op.ap_hmap_partialop(hmap), expr.ap_simplehmap_fma(hmap))
      }
      Contract0(cpre.ap_simplehmap_fma(hmap), cguar.ap_simplehmap_fma(hmap),
        guards_morph, cpost.ap_simplehmap_fma(hmap), throws_morph)
    case c@IncrementalContract0(establishedPre, establishedGuar, establishedPost,
    strengthenedPre, strengthenedGuar, strengthenedPost, guards, throws) =>
      val guards_morph = guards.map(_.ap_simplehmap_fma(hmap))
      val throws_morph = throws map {
        case OpExceptionSpecification(op, expr) =>
          OpExceptionSpecification(op.ap_hmap_partialop(hmap), expr.ap_simplehmap_fma(hmap))
      }
      IncrementalContract0(establishedPre.ap_simplehmap_fma(hmap), establishedGuar.ap_simplehmap_fma(hmap), establishedPost.ap_simplehmap_fma(hmap),
        strengthenedPre.ap_simplehmap_fma(hmap), strengthenedGuar.ap_simplehmap_fma(hmap), strengthenedPost.ap_simplehmap_fma(hmap),
        guards_morph, throws_morph)
  }

  /**
   * Differs from ap_simplehmap only in mapping every formula, exception formulas included, with
   * ap_hmap_fma, which puts needed programs into diamonds.
   */
  def ap_hmap(hmap : Sigmap) : OperationContract = this match {
    case c@Contract0(cpre, cguar, cguards, cpost, cthrows) =>
      val guards_morph = cguards map (_.ap_hmap_fma(hmap))
      val throws_morph = cthrows map {
        case OpExceptionSpecification(op, expr) =>
          OpExceptionSpecification(op.ap_hmap_partialop(hmap), expr.ap_hmap_fma(hmap))
      }
      Contract0(cpre.ap_hmap_fma(hmap), cguar.ap_hmap_fma(hmap),
        guards_morph, cpost.ap_hmap_fma(hmap), throws_morph)
    case c@IncrementalContract0(establishedPre, establishedGuar, establishedPost, strengthenedPre,
    strengthenedGuar, strengthenedPost, guards, throws) =>
      val guards_morph = guards map (_.ap_hmap_fma(hmap))
      val throws_morph = throws map {
        case OpExceptionSpecification(op, expr) =>
          OpExceptionSpecification(op.ap_hmap_partialop(hmap), expr.ap_hmap_fma(hmap))
      }
      IncrementalContract0(establishedPre.ap_hmap_fma(hmap), establishedGuar.ap_hmap_fma(hmap), establishedPost.ap_hmap_fma(hmap),
        strengthenedPre.ap_hmap_fma(hmap), strengthenedGuar.ap_hmap_fma(hmap), strengthenedPost.ap_hmap_fma(hmap),
        guards_morph, throws_morph)

  }

}
