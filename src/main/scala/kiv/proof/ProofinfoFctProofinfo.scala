/*
 * Gives a Proofinfo, through its self-type, accessors for what its proof used, reading its
 * proofgoalinfos and proofextras. Most methods forward one of these lists to the matching
 * ProofinfoFct function. The rest scan proofextras directly for Gens and assertions, or combine
 * spec-lemma goals with goals built from simprules into grouped or flat lemma-goal lists.
 */
package kiv.proof

import kiv.prog.Procdecl
import kiv.expr.Op
import kiv.spec.Gen
import kiv.simplifier._
import kiv.lemmabase.Lemmagoal
import kiv.util.ScalaExtensions._
import kiv.util.Primitive.FlatMap

trait ProofinfoFctProofinfo { self: Proofinfo =>

  def speclemmas_of_proofinfo: List[Seq] =
    ProofinfoFct.speclemmas_of_goalinfos(proofgoalinfos)

  def simprules_of_proofinfo: List[Csimprule] =
    ProofinfoFct.simprules_of_proofextras(proofextras)

  def simpseqs_of_proofinfo: List[Seq] =
    ProofinfoFct.simpseqs_of_proofextras(proofextras)

  def simpdecls_of_proofinfo: List[Procdecl] =
    ProofinfoFct.simpdecls_of_proofextras(proofextras)

  def simplesspreds_of_proofinfo: List[Op] =
    ProofinfoFct.simplesspreds_of_proofextras(proofextras)

  def simpgens_of_proofinfo: List[Gen] =
    ProofinfoFct.simpgens_of_proofextras(proofextras)

  /**
   * Reads only usedgens extras; getGeneratedBys also adds Gens found in Csimpgen rules.
   */
  def generatedbys_of_proofinfo: List[Gen] = {
    val extras = proofextras
    val rus = FlatMap((the_extra: Proofextra) => if (the_extra.usedgensp) the_extra.theusedgens else Nil, extras);
    rus.distinct
  }

  /**
   * Keeps only the rules that are CsimpAssertion instances; all other extras contribute Nil.
   */
  def assertions_of_proofinfo: List[CsimpAssertion] =
    proofextras
      .flatMap({
        case Concretesimprules(ru) => ru.filterType[CsimpAssertion];
        case _                     => Nil
      })
      .distinct

  /**
   * Each Usedgens extra adds its Gens directly, each concrete-simprules extra adds the Gen of
   * every Csimpgen rule, and duplicates across both sources are dropped.
   */
  def getGeneratedBys: List[Gen] =
    proofextras
      .flatMap({
        case Usedgens(l) => l;
        case Concretesimprules(ru) =>
          ru.flatMap({
            case Csimpgen(g) => Some(g); case _ => None
          });
        case _ => Nil;
      })
      .distinct

  def used_seq_properties_of_proofinfo: (List[Seq], List[Seq]) = {
    /* specification lemmas and simp-lemmas are determined as being the
    used properties of a proof */
    val spec_lem_seqs = speclemmas_of_proofinfo
    val csimp_seqs = simpseqs_of_proofinfo
    (spec_lem_seqs, csimp_seqs)
  }

  /**
   * Returns seven lists: the six groups from used_csimpstuff_proofextras_complex, followed by the
   * spec-lemma goals as the last entry.
   */
  def used_properties_proofinfo_complex: List[List[Lemmagoal]] = {
    val (ginfos, pextras) = (proofgoalinfos, proofextras)
    val speclem_goals = ProofinfoFct.speclemmagoals_of_goalinfos(ginfos)
    val csimp_stuff = ProofinfoFct.used_csimpstuff_proofextras_complex(pextras)
    //seqgoals, eliminationgoals, forwardgoals, declgoals, gengoals, noethgoals,
    //speclemmas
    (csimp_stuff :+ speclem_goals)
  }

  /**
   * Returns one deduplicated list with the spec-lemma goals first. Each non-assertion simprule is
   * converted through its own toLemmagoal rather than through the wrappers that the complex form
   * builds.
   */
  def used_properties_proofinfo_flat: List[Lemmagoal] = {
    val (ginfos, pextras) = (proofgoalinfos, proofextras)
    /* apart from the specification lemmas all used csimprules
    except assertions are returned */
    val speclem_goals = ProofinfoFct.speclemmagoals_of_goalinfos(ginfos)
    val csimp_goals = (for (the_extra <- pextras; r <- if (the_extra.concretesimprulesp)
      the_extra.theconcretesimprules.filterNot(_.csimpassertionp).map(_.toLemmagoal)
    else Nil)
      yield r)
    (speclem_goals ::: csimp_goals).distinct
  }

}
