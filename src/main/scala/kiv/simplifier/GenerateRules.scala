/*
 * Builds simplifier rule collections from lists of sequents with features, printing to standard
 * error those that could not be turned into rules. For a fresh list, entries for the acili field
 * are split off first by MtermFct.create_acilist and stored in an otherwise empty Simpllist, which
 * then generates rules from the remaining sequents. An existing Simpllist can instead regenerate
 * its rules from sequents to add, delete and newly simplify, reporting failed adds and deletes
 * separately.
 */
package kiv.simplifier

import kiv.printer.Prettyprint._
import kiv.rewrite.MtermFct
import kiv.rewrite.Simpllist

trait GenerateRulesSeqWithFeaturesList { self: SeqWithFeaturesList =>

  /* ******************************************************************
  * generate_all_simplify_rules                                   *
  * (generate_simplifierrules <....>).                            *
  ****************************************************************** */
  def generate_all_simplify_rules = {
    val (simplli,bogus) = generate_simplifierrules
    // Failures are only printed, and the rules that were built are still returned.
    if (!bogus.isEmpty) System.err.println(xformat("Could not add simplifierrules: ~%~{~A~^,~%~}",bogus))
    simplli
  }

  /* ******************************************************************
  * generate_simplifierrules                                          *
  * generate the collection of simplifier rules that are given by the *
  * sequents with features of this list.                              *
  * It returns two result, a simpllist and all fmas,features pairs    *
  * which did not result in a rewrite rule,                           *
  ****************************************************************** */
  def generate_simplifierrules = {
    val seqflist = seqwithfeatureslist
    val (acili,rest) = MtermFct.create_acilist(seqflist)
    // copy keeps every other field of null_simpllist, so only acili is filled before generation.
    val ac_simplli = Simpllist.null_simpllist.copy(acili = acili)
    ac_simplli.generate_simplifierrules_h(true, rest)
  }

}

trait GenerateRulesSimpllist {self : Simpllist =>

  /* ******************************************************************
  * regenerate_all_simplify_rules                                 *
  * (generate_simplifierrules <....>).                            *
  ****************************************************************** */
  def regenerate_all_simplify_rules(toaddseqs : List[SeqWithFeatures],
				    todelseqs : List[SeqWithFeatures],
				    newsimpseqs : List[SeqWithFeatures]) = {
  val (simplli,bogus1,bogus2) = regenerate_simplifierrules(toaddseqs,
							   todelseqs,
							   newsimpseqs)
  if (!bogus1.isEmpty) System.err.println(xformat("Could not add simplifierrules: ~%~{~A~^,~%~}",bogus1))
  if (!bogus2.isEmpty) System.err.println(xformat("Could not delete simplifierrules: ~%~{~A~^,~%~}",bogus2))
  simplli
  }


}
