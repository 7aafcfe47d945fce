/*
 * Bundles goal infos with proof extras, and builds a new Proofinfo with lemma names renamed across
 * every goal.
 */
package kiv.proof
import kiv.util._

import scala.collection.mutable.HashMap

case class Proofinfo (proofgoalinfos : List[Goalinfo], proofextras : List[Proofextra])
  extends KivType with ProofinfoFctProofinfo
  {
    /**
     * Only each goal's type info is rewritten by the renaming map, and the extras list is passed
     * to the result unchanged.
     */
    def rename_lemmas(renaming: HashMap[String, String]): Proofinfo = {
      val new_goalinfos = proofgoalinfos.map(goalinfo =>
        goalinfo.setGoaltypeinfo(goalinfo.goaltypeinfo.rename_lemmas(renaming)))
      val new_proofinfo = Proofinfo(new_goalinfos, proofextras)
      new_proofinfo
    }
  }

object Proofinfo {
  def null_proofinfo() = Proofinfo(List(), List()) 
}
