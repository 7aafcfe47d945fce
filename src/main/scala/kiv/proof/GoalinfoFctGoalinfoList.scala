/*
 * Counts, for each lemma info, the lemma goals in the list.
 */
package kiv.proof

import kiv.util.ListFct
import kiv.proof.GoalinfoList._

trait GoalinfoFctGoalinfoList {
   this: GoalinfoList =>

   def lemmacount: List[(String, Int)] =
      if(goalinfolist.isEmpty) List()
      else
	 // Proof-lemma goals and non-lemma goals are skipped.
	 if(goalinfolist.head.goaltype == Lemmagoaltype && !goalinfolist.head.goaltypeinfo.prooflemmagoaltypeinfop)
	    ListFct.increment_entry(goalinfolist.head.goaltypeinfo.thelemmagtinfo, goalinfolist.tail.lemmacount) 
	 else goalinfolist.tail.lemmacount
}
