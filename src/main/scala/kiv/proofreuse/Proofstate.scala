/*
 * Records a backtrace state tied to a proof sequent, its nested conditions, a proof flag and node
 * infos.
 */
package kiv.proofreuse

import kiv.proof.Seq
import kiv.expr.{Expr}
import kiv.util.Fileerror

case class Proofstate(override val proofstatesequence:Seq,
                      override val proofstatecondition:List[List[Expr]],
                      override val proofstateproofp:Boolean,
                      override val proofstatenodeinfo:Nodeinfo,
                      override val proofstatenodeinfolist:List[Nodeinfo]
                       ) extends Backtracestate {
  /**
   * Identifies this case as the proof-state kind of Backtracestate.
   */
  override def proofstatep = true

  def convertSave: (String, List[Any]) = throw(new Fileerror(List("Cannot save Backtracestate")))

}
