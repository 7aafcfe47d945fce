package kiv.spec

import kiv.expr.NumOp
import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.util.{Basicfuns, Primitive}

trait SpecFctLemmabase {
  self : Lemmabase =>

	def eps_lemmagoals_from_base(spec_name:String, inst_name:String)=
      // Each goal is tagged with (spec name, instance name, lemma name).
      self.thelemmas.map(linfo => (linfo.lemmagoal, (spec_name, inst_name, linfo.lemmaname)))

	// lemmas without a noetherian goal fail and are left out
	def get_lprds_from_base =
      Primitive.mapremove((linfo: Lemmainfo0) =>
        if (linfo.lemmagoal.noethgoalp) linfo.lemmagoal.goalnoeth
        else throw Basicfuns.fail,
        self.thelemmas)

	def get_all_gens_from_base = for(genlem <- self.thegenlemmas) yield genlem.thegenlemma

	/* simprules_from_base(hide, hidden) hides a simprule if hide is the same as
	   hidden memq lemname, therefore
	   if hide is true : all lems but the hidden will be returned
	   if hide is false : only the lems hidden will be returned */

	def simprules_from_base(hide:Boolean, hidden:List[String]) = {
      val linfos = self.thelemmas
      // For example, with hidden = [a], hide = true yields every seq simprule except a, and hide =
      // false yields only a.
      linfos.filter(linfo =>
        linfo.lemmagoal.seqgoalp && linfo.is_simprule && hide != (hidden contains linfo.lemmaname))
    }

	def forwardrules_from_base = {
      val linfos = self.thelemmas
      linfos.filter(linfo => linfo.lemmagoal.seqgoalp && linfo.is_forwardrule)
    }
    
    def rewrite_equiv_rules_from_base = {
      val linfos = self.thelemmas
      linfos.filter(linfo =>
        linfo.lemmagoal.seqgoalp &&
          (linfo.thelemma.is_weak_rewrite_seq || linfo.thelemma.is_equiv_seq))
    }

     def featurelinfos_from_base(features:List[String], sub_or_intp:Boolean) =
       // Only lemmas with a seq goal are considered, as in all the rule selectors below.
       self.thelemmas.filter(linfo =>
         linfo.lemmagoal.seqgoalp && {
           val lem_feats = linfo.simpfeatures
           // When sub_or_intp is set, every requested feature must be among the lemma's; otherwise
           // one shared feature is enough. For example, features [simp, x] and a lemma with [simp]
           // is kept only in the second mode.
           if (sub_or_intp) Primitive.subsetp(features, lem_feats)
           else !Primitive.disjoint(features, lem_feats)
         })
	  
     // allconfigs is not used; the result depends only on hide and hidden
	def get_simprules_base_config(allconfigs:List[(String,List[List[String]])],
                                      hide:Boolean, hidden:List[String]) =
        simprules_from_base(hide, hidden)

     /* local rules, seq only */
     def localsimprules_from_base = {
       val linfos = self.thelemmas
       linfos.filter(linfo => linfo.lemmagoal.seqgoalp && linfo.is_localsimprule)
     }

     def localforwardrules_from_base = {
       val linfos = self.thelemmas
       linfos.filter(linfo => linfo.lemmagoal.seqgoalp && linfo.is_localforwardrule)
     }

     def cutrules_from_base = {
       val linfos = self.thelemmas
       linfos.filter(linfo => linfo.lemmagoal.seqgoalp && linfo.is_cutrule)
     }

     def localcutrules_from_base = {
       val linfos = self.thelemmas
       linfos.filter(linfo => linfo.lemmagoal.seqgoalp && linfo.is_localcutrule)
     }

     // Predicates, size functions and constructor functions are all slots of the stored spec
     // heuristic info.
     def get_prds = self.get_specheuinfo_base.prdslot
     def get_sizefcts = self.get_specheuinfo_base.sizeslot
	 def get_constrfcts : List[NumOp] = self.get_specheuinfo_base.constrslot

     /* the spec heuristic info is the one stored in the lemmabase */
     def get_specheuinfo = self.get_specheuinfo_base
}
