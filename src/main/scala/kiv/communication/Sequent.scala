/*
 * Records pairing a proof sequent with display text, markings and goal differences.
 */
package kiv.communication

import kiv.proof.Seq

case class Sequent(text: String, sequent: Seq, markings: List[Marking], contextTree: ContextNode)
case class Goal(sequent: Seq, differences: List[kiv.rule.Fmapos], abbreviate_rgi_labsubst: Boolean = false)
