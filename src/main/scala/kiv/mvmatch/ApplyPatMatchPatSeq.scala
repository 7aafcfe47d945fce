/*
 * Instantiates a sequent pattern by instantiating the antecedent and the succedent and rebuilding
 * the sequent with mkseq.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.proof._

trait ApplyPatMatchPatSeq extends ApplyPatMatchPatTree { self: PatSeq =>
  override def apply_patmatch(mt: MVMatch): Seq = TreeConstrs.mkseq(patant.apply_patmatch(mt), patsuc.apply_patmatch(mt))
}
