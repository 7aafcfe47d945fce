/*
 * Transfers proof results into the lemma base, held in the unit info. devinput_update_lemma runs
 * only when the current proof has changed. It goes through update_lemma to update_lemma_always,
 * which sends sequent trees to tocosi.update_lemma_seq and real trees to update_lemma_real_tree,
 * then recomputes the lemma hierarchy if the used lemmas changed. The discard functions reload the
 * base from the lemma directory, check the loaded entries for cycles and put them back in place of
 * the in-memory ones. No state is changed in place: each step returns a new Systeminfo and
 * Lemmabase pair.
 */
package kiv.lemmabase

import kiv.proof._
import kiv.proof.GoalinfoList.toGoalinfoList
import kiv.kivstate._
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.gui.OutputFunctions
import kiv.printer.Prettyprint
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.Misc.get_tree_lemma_names

trait TocosiGoalinfoList{
    this : GoalinfoList =>


/**
 * Removes the "pl-simplify" heuristic info from each goal info before it is stored with the proof.
 */
def update_lemma_goalinfos : List[Goalinfo] = 
     goalinfolist.map(_.remove_goal_heuristic_info("pl-simplify"))

}


trait TocosiLemmabase{
    this : Lemmabase =>

/**
 * Only sets the lemma's proof data; sysinfo comes back unchanged. Validity is cleared, the tree
 * and infos are kept with their save flags set, and aname is marked modified so the base will be
 * saved.
 */
def update_lemma_real_tree(aname:String,linfo0:Lemmainfo0,tree:Tree,infos:List[Goalinfo],used_lemmas : List[String],
			   sysinfo:Systeminfo) : (Systeminfo,Lemmabase) = {
  val lemmas = this.thelemmas
  // Keeps the goal numbers of open main goals only. For example, open main goals 2 and 5 give
  // maingoals [2,5] and provedp false.
  val main_goals = mapremove((ginfo: Goalinfo) => if(ginfo.goaltype == Maingoaltype) ginfo.goalno else fail,infos)
  val nodes = tree.nodecount
  val inters = tree.interactioncount
  val extra_used = tree.extra_used_of_tree
  val proof_info = Proofinfo(infos.update_lemma_goalinfos,extra_used)
  val provedp = main_goals.isEmpty
  // A "proved" history entry is added only when no main goal remains open and
  // loghistoryfortheoremsp is on.
  val hist = if(provedp && sysinfo.sysoptions.loghistoryfortheoremsp)
		 Lemmainfo.update_lemma_history(linfo0.histinfo,"proved")
	     else
		 linfo0.histinfo
  val linfo = linfo0.copy(validity= List(),usedlemmas=used_lemmas,maingoals=main_goals,useractions=inters,
			  proofsteps=nodes,provedp=provedp,
			  lemmaproofbag=Some(tree),savetreep=true,lemmaproofinfobag=Some(proof_info),saveinfosp=true,histinfo=hist)
  val new_lemmas = lemmas.subst_linfo(aname,linfo)
  val new_modified = detunion(List(aname),this.modifiedlemmas)
  val new_base =
    this.copy(savelemmasp=true,modifiedlemmas = new_modified,thelemmas=new_lemmas)
  (sysinfo,new_base)
}

/**
 * Does not check the proof state. A sequent tree records no used lemmas. A lemma name missing from
 * the base reports an error.
 */
def update_lemma_always(aname:String,tree:Tree,infos:List[Goalinfo],sysinfo:Systeminfo) :
         (Systeminfo,Lemmabase) = {
  val lems = if(tree.seqp) List() else get_tree_lemma_names(infos)
  val linfo = orl(this.thelemmas.get_lemma(aname),
		  print_error_anyfail(Prettyprint.lformat("Ooops: ~A not found in the theorem base.",aname)))
  val (sysinfo01,base11) =
    if(tree.seqp)
      tocosi.update_lemma_seq(this,aname,linfo,tree,infos,sysinfo)
    else
      this.update_lemma_real_tree(aname,linfo,tree,infos,lems,sysinfo)
  // Compared as sets: stored [a,b] against new [b,a] keeps sysinfo01, while new [a] recomputes the
  // hierarchy over base11.
  val sysinfo1 = if(set_equal(lems,linfo.usedlemmas)) sysinfo01
		 else sysinfo01.compute_lemma_hierarchy_sysinfo(base11)
  (sysinfo1,base11)
}

/**
 * Entry point with a guard: nothing is changed unless the proof is current and has changed.
 */
def update_lemma(aname:String,tree:Tree,infos:List[Goalinfo],sysinfo:Systeminfo) :
         (Systeminfo,Lemmabase) =  
  //only update when we have a new proof
   if(sysinfo.current_proofp && !sysinfo.proofunchangedp)
     this.update_lemma_always(aname,tree,infos,sysinfo)
   else (sysinfo,this)

/**
 * Works left to right, passing each updated base and sysinfo to the next entry. The proof-state
 * guard is skipped. An empty list returns the inputs.
 */
def update_some_lemmas(name_tree_infos : List[(String,Tree,List[Goalinfo])],sysinfo : Systeminfo) :
                          (Systeminfo,Lemmabase) = {
  if(name_tree_infos.isEmpty)
    (sysinfo,this)
  else {
    val hd_info = name_tree_infos.head
    val aname = hd_info._1
    val tree = hd_info._2
    val infos = hd_info._3
    val (sysinfo1,base1) = this.update_lemma_always(aname,tree,infos,sysinfo)
    base1.update_some_lemmas(name_tree_infos.tail,sysinfo1)
  }
}

}


object tocosi {

/**
 * Resets the lemma to unproved with no stored tree or infos. tree and infos are ignored, so any
 * types fit.
 */
def update_lemma_seq[A, B](base : Lemmabase, aname:String,linfo0:Lemmainfo0,tree:A,infos:B,sysinfo:Systeminfo) :
         (Systeminfo,Lemmabase) = {
  val lemmas = base.thelemmas
  val linfo = linfo0.copy(usedlemmas= List(),maingoals= List(),useractions=0,proofsteps=0,provedp=false,
			  lemmaproofbag=None,savetreep=false,validity=List(),lemmaproofinfobag=None,saveinfosp=false)
  val new_lemmas = lemmas.subst_linfo(aname,linfo)
  val new_modified = detunion(List(aname),base.modifiedlemmas)
  val new_base =
    base.copy(savelemmasp=true,modifiedlemmas = new_modified,thelemmas=new_lemmas)
  (sysinfo,new_base)
}

}
    


trait TocosiDevinfo{
   this : Devinfo =>
/*This function updates the proof for a lemma. Note that this only
   transfers the proof into the lemmabase. It does not store the
   lemmabase on disk! */
def devinput_update_lemma : Devinfo = {
   val unit_info = get_unitinfo
   val sysinfo = unit_info.unitinfosysinfo
   val base = unit_info.unitinfobase
   val tree_info = unit_info.unitinfotreeinfo
   val c_tree = tree_info.treeinfotree
   val seq_info = tree_info.treeinfoinfos
   // Same guard as update_lemma. Setting proofunchangedp afterwards makes a second call do nothing
   // until the proof changes again.
   if(!sysinfo.current_proofp || sysinfo.proofunchangedp) this
   else { val (sysinfo1,new_base) = base.update_lemma(sysinfo.proofname,c_tree,seq_info,sysinfo)
	  val new_sysinfo = sysinfo1.setProofunchangedp(true)
          val new_devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo,unitinfobase = new_base))
          new_devinfo.dlg_send_current_theorembase
	  new_devinfo}
}

/*Updating the base after some proofs have been discarded.*/
def devinput_discard_some_proofs_arg(lem_names : List[String]) =  {
  val unit_info = get_unitinfo
  val sysinfo = unit_info.unitinfosysinfo
  val base = unit_info.unitinfobase
  sysinfo.check_proofstate; sysinfo.check_currentproof
  // Entries read from disk replace the in-memory ones for the names asked for.
  val new_base = Basicfuns.load_lemmabase_no_fuss(base.lemmadir)
  val linfos = new_base.thelemmas.get_some_lemmas(lem_names)
  // The current proof's name is left out, so it stays in modifiedlemmas.
  val real_names = detdifference(linfos.map(_.lemmaname),List(sysinfo.proofname))
  // If some names are missing on disk, the user is asked; declining fails.
  if(linfos.length!=lem_names.length &&
     !print_confirm(Prettyprint.lformat("Warning: The following theorems are not in ~\n                       the loaded theorem base: ~A~2%Still continue?",
                                        detdifference(lem_names,linfos.map(_.lemmaname)))))
    fail
  // A cycle between the loaded lemmas and the current base aborts the discard.
  val cy = orl(DetectCycle.detect_any_circle_lemmas(linfos,base.thelemmas),Nil)
  if(cy.nonEmpty) show_info_fail(Prettyprint.lformat("Loading and merging the lemmabase would lead to a cycle by ~A.",cy))
  val new_lems = base.thelemmas.subst_some_linfos(linfos)
  val ret_base = base.
    copy(modifiedlemmas = detdifference(base.modifiedlemmas,real_names),thelemmas = new_lems)
  put_unitinfo(unit_info.copy(unitinfobase = ret_base))
}

def devinput_discard_some_proofs = {
  val unit_info = get_unitinfo
  val sysinfo = unit_info.unitinfosysinfo
  val base = unit_info.unitinfobase
  sysinfo.check_proofstate; sysinfo.check_currentproof
  // Candidates are lemmas that are modified but not newly added and that have a stored proof.
  val gos = detdifference(base.modifiedlemmas, base.addedlemmas)
  val golems = base.thelemmas.filter(x => (x.proofstoredp && gos.contains(x.lemmaname)))
  val gonams = golems.map(_.lemmaname)
  if(gonams.isEmpty) show_info_fail("You don't have any loaded proofs anyway.")
  val res1 = OutputFunctions.print_multichoice_list("Discard the proofs for which theorems?",("### all loaded proofs ###"::gonams))
  // Choice 1 is the "all loaded proofs" entry, which selects every candidate.
  val res = if(res1._1.contains(1)) gonams else res1._2
  devinput_discard_some_proofs_arg(res)
}

}
