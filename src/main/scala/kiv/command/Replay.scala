/*
 * Builds the local rules of a proof to replay and registers the replay heuristic.
 * compute_locsfseqs pairs each premise goal info with the matching premise of replaytree. Lemma
 * goals marked local simp become Csimpseq and those marked local forward become Csimpforward;
 * other cases call fail. The resulting list is deduplicated.
 */
package kiv.command

import kiv.proofreuse.Replay.h_replay_proof
import kiv.kivstate.Devinfo
import kiv.simplifier.{Csimpforward, Csimpseq}
import kiv.simplifier.Csimprule

import kiv.proof._
import kiv.util.Basicfuns._
import kiv.util.ListFct.mapremove2

object Replay {
   def compute_locsfseqs[A,B](premgoalinfos : List[Goalinfo], replaytree : Tree, sysinfo : A, base : B) : List[Csimprule] =
      mapremove2((oldinfo : Goalinfo, aprem : Seq) =>
                 if(oldinfo.goaltype == Lemmagoaltype) {
                    if(oldinfo.goaltypeinfo.localsimptypeinfop) Csimpseq(aprem)
                    else if(oldinfo.goaltypeinfo.localforwardtypeinfop) Csimpforward(aprem)
                    else fail
                 } else fail, premgoalinfos, replaytree.prems).distinct



   // replay heuristic

   val replay_heuristic : List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)] =
      List(("Replay", Heuristic.no_heu_init _, h_replay_proof _))
}
