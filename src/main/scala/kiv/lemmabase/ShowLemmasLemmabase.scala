/*
 * Builds a dependency list of this lemma base: lemma-to-used-lemma pairs are sorted topologically
 * and each name is given a status plus a flag for proved sub-lemmas.
 */
package kiv.lemmabase

import scala.language.postfixOps

import kiv.util.Primitive._
import kiv.util.TopsortFct
import kiv.util.Basicfuns._
import kiv.lemmabase.LemmainfoList._
import scala.collection.mutable

trait ShowLemmasLemmabase { this: Lemmabase =>

 /**
  * Status is checked in this order: axiom, invalid, proved, partial, unproved. The flag is false
  * for axioms and unproved lemmas. For invalid lemmas it requires every used lemma to be
  * transitively proved; otherwise the lemma itself must be. A name get_lemma cannot resolve
  * becomes "deleted".
  */
 def compute_lemma_dependency_list[A](lem_hier : (mutable.HashMap[String, List[String]], A)) =
  {val trans_pros = all_trans_proved_hierarchy(lem_hier)
   val linfos = thelemmas
   val lem_ps = FlatMap((linfo : Lemmainfo0) => linfo.usedlemmas map (linfo.lemmaname ->), linfos)
   val res = TopsortFct.topsort_abort(lem_ps)
   (res._1 map (x => orl (() => 
           {val linfo = linfos get_lemma x
            (x, (if (linfo.is_axiom) "axiom" else if (!linfo.strongvalidp) "invalid"
            else if (linfo.provedp) "proved" 
            else if (linfo.proofexistsp) "partial" else "unproved"),
            (if (linfo.is_axiom) false 
            else if (!linfo.strongvalidp) subsetp(linfo.usedlemmas, trans_pros)
            else if (linfo.provedp) trans_pros.contains(x) 
            else if (linfo.proofexistsp) trans_pros.contains(x) else false),
            linfo.usedlemmas)},
            () => (x, "deleted", false, Nil))), res._2)}

 
}
