/*
 * Collects the lemmas and simplifier material a proof relied on, from its goal infos and its proof
 * extras. Goal infos yield specification-lemma sequents, either as plain Seqs or wrapped as
 * Seqgoals. Proof extras of the concrete-simprules kind are flattened and sorted by the kind of
 * each Csimprule. The single-kind extractors each pull one field out of the matching rules. The
 * two complex functions split all rules into ordered groups through a chain of partitions and
 * report any rule no group claims. Every result is deduplicated with distinct, which keeps first
 * occurrences in input order.
 */
package kiv.proof

import kiv.expr.Op
import kiv.lemmabase._
import kiv.prog.Procdecl
import kiv.util.ScalaExtensions._
import kiv.printer.Prettyprint
import kiv.simplifier.{ Csimprule, CsimpAssertion }
import kiv.spec.Gen
import kiv.util.Basicfuns
import kiv.util.ListFct
import kiv.util.Primitive.{ FlatMap, mapremove }

object ProofinfoFct {

  //speclemmas erkennen: Goaltype speclemmagoaltype und gti pllemmagoaltypeinfo oder speclemmagoaltypeinfo.
  //seqs zurueckgeben.

  def speclemmas_of_goalinfos(ginfos: List[Goalinfo]): List[Seq] =
    // Only Speclemmagoaltype goals contribute. Their info is tested for the pl-lemma form first
    // and then the spec-lemma form, and the sequent comes from the first flag that is set. If
    // neither flag is set, an error is printed. Other goal types take the Basicfuns.fail branch
    // inside the mapremove call.
    mapremove(
      (ginfo: Goalinfo) =>
        ginfo.goaltype match {
          case Speclemmagoaltype => {
            val gti = ginfo.goaltypeinfo;
            if (gti.pllemmagoaltypeinfop) gti.pllemmagtiseq
            else if (gti.speclemmagoaltypeinfop) gti.thespeclemmagtinfo
            else Basicfuns.print_error_anyfail("Illegal goaltypeinfo for a spec lemma.")
          }
          case _ => Basicfuns.fail
        },
      ginfos
    ).distinct

  /**
   * Selects goals exactly as speclemmas_of_goalinfos does, but wraps each sequent in a Seqgoal, so
   * distinct compares the wrapped goals. Keep the branches of the two functions in step.
   */
  def speclemmagoals_of_goalinfos(ginfos: List[Goalinfo]): List[Lemmagoal] =
    mapremove(
      (ginfo: Goalinfo) =>
        ginfo.goaltype match {
          case Speclemmagoaltype => {
            val gti = ginfo.goaltypeinfo;
            if (gti.pllemmagoaltypeinfop) Seqgoal(gti.pllemmagtiseq)
            else if (gti.speclemmagoaltypeinfop) Seqgoal(gti.thespeclemmagtinfo)
            else Basicfuns.print_error_anyfail("Illegal goaltypeinfo for a spec lemma.")
          }
          case _ => Basicfuns.fail
        },
      ginfos
    ).distinct

  //die csimprs einer proof_extras liste. Nutzt aus, dass die csimprss nicht geschachtelt sind (sonst Map).
  def simprules_of_proofextras(proof_extras: List[Proofextra]): List[Csimprule] = {
    // Extras that are not concrete simprules contribute Nil, so a list with no such extras gives
    // an empty result.
    val rus = FlatMap((the_extra: Proofextra) =>
                        if (the_extra.concretesimprulesp) the_extra.theconcretesimprules
                        else Nil, proof_extras);
    rus.distinct
  }

  def simpseqs_of_proofextras(proof_extras: List[Proofextra]): List[Seq] = {
    // Takes the sequent only from rules whose hascsimpseqp is set; other rules take the fail
    // branch of mapremove.
    val seqs = FlatMap((the_extra: Proofextra) =>
                         if (the_extra.concretesimprulesp)
                           mapremove((c_simp: Csimprule) => if (c_simp.hascsimpseqp) c_simp.thecsimpseq else Basicfuns.fail,
                                     the_extra.theconcretesimprules)
                         else Nil, proof_extras);
    seqs.distinct
  }

  /**
   * Takes the declaration only from rules with csimpdeclp set.
   */
  def simpdecls_of_proofextras(proof_extras: List[Proofextra]): List[Procdecl] = {
    val pdecls = FlatMap((the_extra: Proofextra) =>
                           if (the_extra.concretesimprulesp)
                             mapremove((c_simp: Csimprule) => if (c_simp.csimpdeclp) c_simp.thecsimpdecl else Basicfuns.fail,
                                       the_extra.theconcretesimprules)
                           else Nil, proof_extras);
    pdecls.distinct
  }

  /**
   * Takes the less predicate only from rules with csimplesspredp set.
   */
  def simplesspreds_of_proofextras(proof_extras: List[Proofextra]): List[Op] = {
    val lprds = FlatMap((the_extra: Proofextra) =>
                          if (the_extra.concretesimprulesp)
                            mapremove((c_simp: Csimprule) => if (c_simp.csimplesspredp) c_simp.thecsimplesspred else Basicfuns.fail,
                                      the_extra.theconcretesimprules)
                          else Nil, proof_extras);
    lprds.distinct
  }

  /**
   * Takes the Gen only from rules with csimpgenp set.
   */
  def simpgens_of_proofextras(proof_extras: List[Proofextra]): List[Gen] = {
    val genbys = FlatMap((the_extra: Proofextra) =>
                           if (the_extra.concretesimprulesp)
                             mapremove((c_simp: Csimprule) => if (c_simp.csimpgenp) c_simp.thecsimpgen else Basicfuns.fail,
                                       the_extra.theconcretesimprules)
                           else Nil, proof_extras);
    genbys.distinct
  }

  /**
   * Splits every concrete simprule into seven groups: rewrite, elim and forward sequents (named
   * forwards count as forward), procedure declarations, Gens, less predicates and assertions. Each
   * test runs on what the previous test left over, so a rule lands only in the first group whose
   * flag matches. For example, a rule with both isrewritep and csimpelimp set appears in the
   * rewrite list and not in the elim list.
   */
  def used_csimpstuff_proofextras_complex_plus(proof_extras: List[Proofextra])
      : (List[Seq], List[Seq], List[Seq], List[Procdecl], List[Gen], List[Op], List[CsimpAssertion]) = {
    /* also extract used assertions, not only rules,
    seqs (simplifer seqs) etc. */
    val concr_simprules = for (pextra <- proof_extras; r <- if (pextra.concretesimprulesp) pextra.theconcretesimprules else Nil)
      yield r

    /* simp-rules of the form seq --> fma */
    val (simpseqs, others1) = ListFct.PartitionMap((cs: Csimprule) =>
                                                     if (cs.isrewritep) Some(cs.thecsimpseq) else None,
                                                   concr_simprules)
    /* simp-rules of the form elim seq */
    val (elimseqs, others2) = ListFct.PartitionMap((cs: Csimprule) =>
                                                     if (cs.csimpelimp) Some(cs.thecsimpseq) else None,
                                                   others1)
    //simp-rules of the form forward seq, including named forwards
    val (forwseqs, others3) = ListFct.PartitionMap((cs: Csimprule) =>
                                                     if (cs.csimpforwardp || cs.csimpnamedforwardp) Some(cs.thecsimpseq)
                                                     else None,
                                                   others2)
    /* declarations */
    val (decls, others4) = ListFct.PartitionMap((cs: Csimprule) =>
                                                  if (cs.csimpdeclp) Some(cs.thecsimpdecl) else None,
                                                others3)
    /* stuff used for lemma generation */
    val (gens, others5) = ListFct.PartitionMap((cs: Csimprule) =>
                                                 if (cs.csimpgenp) Some(cs.thecsimpgen) else None,
                                               others4)
    /* stuff used for noetherian induction */
    val (lprds, others6) = ListFct.PartitionMap((cs: Csimprule) =>
                                                  if (cs.csimplesspredp) Some(cs.thecsimplesspred) else None,
                                                others5)
    /* stuff used for assertions */
    val (lassertions, others7) = others6.partitionType[CsimpAssertion]

    /* check that no concrete simprules are left */
    if (others7.nonEmpty)
      // Rules still here matched none of the flags and are not CsimpAssertion instances. The
      // ~{~A~^,~} directive lists them separated by commas.
      Basicfuns.print_error_fail(
        Prettyprint.xformat("Unknown csimprules ~{~A~^,~} in used_csimpstuff_proofextras_complex", others7))

    (simpseqs.distinct,
     elimseqs.distinct,
     forwseqs.distinct,
     decls.distinct,
     gens.distinct,
     lprds.distinct,
     lassertions.distinct)
  }

  /**
   * Uses the same tests in the same order as used_csimpstuff_proofextras_complex_plus, but wraps
   * each item as a Lemmagoal. Sequents become Seqgoals, declarations become Declarationgoals
   * paired with thecsimppre, Gens become Gengoals and less predicates become Noethgoals.
   * Assertions are removed rather than collected, so the result has six lists, in the order
   * rewrite, elim, forward, decl, gen, noeth.
   */
  def used_csimpstuff_proofextras_complex(proof_extras: List[Proofextra]): List[List[Lemmagoal]] = {
    /* constructs goals instead of pure data for
    compatibility with used_properties_proofinfo_complex*/
    val concr_simprules = for (pextra <- proof_extras; r <- if (pextra.concretesimprulesp) pextra.theconcretesimprules else Nil)
      yield r

    /*simp-rules of the form seq --> fma */
    val (simpseqs, others1) = ListFct.PartitionMap((cs: Csimprule) =>
                                                     if (cs.isrewritep) Some(Seqgoal(cs.thecsimpseq)) else None,
                                                   concr_simprules)
    /* simp-rules of the form elim seq */
    val (elimseqs, others2) = ListFct.PartitionMap((cs: Csimprule) =>
                                                     if (cs.csimpelimp) Some(Seqgoal(cs.thecsimpseq)) else None,
                                                   others1)
    //simp-rules of the form forward seq, including named forwards
    val (forwseqs, others3) = ListFct.PartitionMap((cs: Csimprule) =>
                                                     if (cs.csimpforwardp || cs.csimpnamedforwardp) Some(Seqgoal(cs.thecsimpseq))
                                                     else None,
                                                   others2)
    /* declarations */
    val (decls, others4) = ListFct.PartitionMap((cs: Csimprule) =>
                                                  if (cs.csimpdeclp) Some(Declarationgoal(cs.thecsimppre, cs.thecsimpdecl))
                                                  else None,
                                                others3)
    /* stuff used for lemma generation */
    val (gens, others5) = ListFct.PartitionMap((cs: Csimprule) =>
                                                 if (cs.csimpgenp) Some(Gengoal(cs.thecsimpgen)) else None,
                                               others4)
    /* stuff used for noetherian induction */
    val (lprds, others6) = ListFct.PartitionMap((cs: Csimprule) =>
                                                  if (cs.csimplesspredp) Some(Noethgoal(cs.thecsimplesspred))
                                                  else None,
                                                others5)
    /* assertions are dropped */
    val others = others6.filterNot(_.csimpassertionp)
    /* check that no concrete simprules are left */
    if (others.nonEmpty)
      // The check runs after assertions have been filtered out, so assertions never trigger this
      // report.
      Basicfuns.print_error_fail(
        Prettyprint.xformat("Unknown csimprules ~{~A~^,~} in used_csimpstuff_proofextras_complex", others))

    // used_properties_proofinfo_complex appends the spec-lemma goals after these six lists, so the
    // position of each group is part of the result's meaning.
    List(simpseqs.distinct, elimseqs.distinct, forwseqs.distinct, decls.distinct, gens.distinct, lprds.distinct)
  }

}
