//A module for using lemmas in KIV heuristically.
package kiv.heuristic

import kiv.expr.Exprfuns
import kiv.expr.FormulaFct
import kiv.gui.IOFunctions
import kiv.gui.OutputFunctions
import kiv.instantiation.Instres
import kiv.instantiation.QuantInst
import kiv.instantiation.Substres
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.proof.Goalinfo
import kiv.proof.Seq
import kiv.rule.ApplyLemmaarg
import kiv.util.ListFct
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList._
import kiv.util.Basicfuns._

object Lemmas {
  /**
   * Maps each 1-based position in poslist to the lemma at that position, keeping the order of
   * poslist and repeating duplicates; for example, positions List(3, 1) on List(a, b, c) give
   * List(c, a), and a position outside the list throws.
   */
  def get_selected_lemmas[A](lemmalist : List[A], poslist : List[Int]) : List[A] =
    if(poslist.isEmpty) Nil
    else lemmalist(poslist.head - 1) :: get_selected_lemmas(lemmalist, poslist.tail)

  /**
   * Keeps only the lemmas whose name is in lemmanames and pairs each name with its sequent,
   * following the order of lemmas rather than of lemmanames; names with no matching lemma are
   * dropped without notice.
   */
  def get_thelemmas(lemmanames: List[String], lemmas : List[Lemmainfo0]) : List[(String, Seq)] = {
    if(lemmas.isEmpty) Nil
    else {
      val fstlemma = lemmas.head
      val name = fstlemma.lemmaname
      val rest = get_thelemmas(lemmanames, lemmas.tail)
      if(lemmanames.contains(name)) (name, fstlemma.thelemma):: rest
      else rest
    }
  }

  /**
   * Needs a non-empty list. Takes the best substitution of the first lemma and compares it with
   * the best one Quantifier picks from the remaining lemmas, returning one lemma with a
   * single-element substitution list.
   */
  def chose_best_lemma_subst(lemmasandsubsts: List[((String, Seq), List[Substres])]): ((String, Seq), List[Substres]) = {
	  val best_subst = QuantInst.chose_best_subst(lemmasandsubsts.head._2)
	  if(lemmasandsubsts.tail.isEmpty) (lemmasandsubsts.head._1, List(best_subst))
	  else {
	    val best_lemma_subst =  Quantifier.chose_best_fma_subst(lemmasandsubsts.tail)
	    // The lower count in the first notmatchedfmas entry wins; since the test is strict, a tie
	    // goes to the remaining lemmas, so with counts 2 and 2 the later lemma is returned.
	    if(best_subst.notmatchedfmas.head._2 < best_lemma_subst._2.head.notmatchedfmas.head._2)
	      (lemmasandsubsts.head._1, List(best_subst))
	    else best_lemma_subst
	  }
	}
  
  /**
   * Does the same as chose_best_lemma_subst for Instres: a non-empty list is needed, a strictly
   * lower first notmatchedfmas count keeps the head lemma, and ties go to the rest.
   */
  def chose_best_lemma_inst(lemmasandinsts: List[((String, Seq), List[Instres])]) : ((String, Seq), List[Instres]) = {
	  val best_inst = QuantInst.chose_best_inst(lemmasandinsts.head._2)
	  if(lemmasandinsts.tail.isEmpty) (lemmasandinsts.head._1, List(best_inst))
	  else {
	    val best_lemma_inst =  Quantifier.chose_best_fma_inst(lemmasandinsts.tail)
	    if(best_inst.notmatchedfmas.head._2 < best_lemma_inst._2.head.notmatchedfmas.head._2)
	      (lemmasandinsts.head._1, List(best_inst))
	    else best_lemma_inst
	  }
  }
 
  /**
   * Fails on an empty list and skips the lemma dialog when only one lemma is offered. Otherwise
   * the user picks a lemma, then one of its substitutions, and only that substitution is returned.
   */
  def ask_lemma_subst(lemmasandsubsts: List[((String, Seq), List[Substres])]) : ((String, Seq), List[Substres]) = {
	  if(lemmasandsubsts.isEmpty) fail
	  else {
	    val lemmaandsubsts = if(lemmasandsubsts.tail.isEmpty) lemmasandsubsts.head
	    else {
	       val buttons = lemmasandsubsts.map(_._1._1)
	       val lbl = lformat("Found instantiations for the following LEMMAS.~%~\n                                                Chose one to apply")
	       val choice = OutputFunctions.print_buttonlist("Choose Lemma", lbl, buttons) 
	       // Button choices are numbered from 1, so one is subtracted to index the list.
	       val chosed = lemmasandsubsts(choice._1 - 1)
	       (chosed._1, chosed._2)
	    }
 
	    val buttons = lemmaandsubsts._2.map(x => lformat("~A", x.substreslist)) 
	    val lbl = lformat("~A ~% ~% ~A ~A ~% ~% ~A", "APPLY LEMMA", "Choose a SUBSTITUTION for lemma ", 
	        		    lemmaandsubsts._1._1, lemmaandsubsts._1._2)
	    val choice = OutputFunctions.print_buttonlist("Lemma", lbl, buttons)
	    val chosed = lemmaandsubsts._2(choice._1 - 1)
	    (lemmaandsubsts._1, List(chosed))
	  }
	}
 
 /**
  * Works like ask_lemma_subst, but each button shows an instance's instreslist.
  */
 def ask_lemma_inst(lemmasandinsts: List[((String, Seq), List[Instres])]) : ((String, Seq), List[Instres]) = {
	  if(lemmasandinsts.isEmpty) fail
	  else {
	    val lemmaandinsts = if(lemmasandinsts.tail.isEmpty) lemmasandinsts.head
	    else {
	       val buttons = lemmasandinsts.map(_._1._1)
	       val lbl = lformat("Found instantiations for the following LEMMAS.~%~\n                                                Chose one to apply")
	       val choice = OutputFunctions.print_buttonlist("Choose Lemma", lbl, buttons)
	       val chosed = lemmasandinsts(choice._1 - 1)
	       (chosed._1, chosed._2)
	     }
	    val buttons = lemmaandinsts._2.map(x => lformat("~A", x.instreslist)) 
	    val lbl = lformat("~A ~% ~% ~A ~A ~% ~% ~A", "APPLY LEMMA", "Choose a SUBSTITUTION for lemma ", 
	        		    lemmaandinsts._1._1, lemmaandinsts._1._2)
	    val choice = OutputFunctions.print_buttonlist("Lemma", lbl, buttons)
	    val chosed = lemmaandinsts._2(choice._1 - 1)
	    (lemmaandinsts._1, List(chosed))
	  }
	}
   
  
  // Lists the sequent lemmas sorted by name, with an extra first entry that selects all of them,
  // and stores the chosen names as heuristic info. It also makes sure the current goal carries a
  // substitution store.
  def init_h_lemma(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val goalinfo = devinfo.devinfogoalinfo
    val datas = sysinfo.sysdatas
    datas.speclemmabases
    val lemmas = base.theseqlemmas.sortBy(_.lemmaname)
    val lemma_names = IOFunctions.format_lemmanames(lemmas, sysinfo.is_specpt)
  // res._1 holds the positions the user ticked. With no lemmas no dialog is shown, and both parts
  // of the result are empty.
  val res =
      if (!lemma_names.isEmpty) 
    	  OutputFunctions.print_multichoice_list("Please select LEMMAS to work with.", "### All lemmas ###" :: lemma_names)
       else (Nil,Nil)
    // position 1 is the "all lemmas" entry
    val selectedlemmas = if (res._1.contains(1)) lemmas.lemmanames
    else ListFct.gets(res._1.map(ListFct.dec),lemmas).lemmanames
    // keep existing heuristic infos, otherwise initialise them
    val newsysinfo = orl({ sysinfo.get_heuristic_info("lemmas to apply"); sysinfo }, 
      sysinfo.set_heuristic_info("lemmas to apply", Lemmastoinsertinfo(selectedlemmas)))
    val newgoalinfo = orl({ goalinfo.get_goal_heuristic_info("lemma substitutions"); goalinfo },
      goalinfo.set_goal_heuristic_info("lemma substitutions", Lquantinfo(Nil)))
    devinfo.set_devinfosysinfo(newsysinfo).adjust_goalinfo(newgoalinfo)
 }
  	
  // Loads the lemmas named in the "lemmas to apply" info and any stored goal substitutions, with
  // Nil when none are stored. It asks the sequent for their instances, picks one according to
  // lemmatyp and hands it to the "apply lemma" heuristic switch.
  def h_lemma_all(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, lemmatyp : Heutype) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val simpstuff = sysinfo.sysdatas.datasimp
    val options = sysinfo.sysoptions
    val easyrules = simpstuff.deasyrules
    val lemmanames = sysinfo.get_heuristic_info("lemmas to apply").thelemmanames
    val lemmas = get_thelemmas(lemmanames, base.theseqlemmas)
    val substinfo = orl(goalinfo.get_goal_heuristic_info("lemma substitutions").thelquantinfo, Nil)
    val result = seq.get_lemmas_instances(lemmas, simpstuff, options, easyrules, substinfo, lemmatyp)
    val lemmaandinst = lemmatyp match{
      // If result._2 is set, every mode takes the first instance directly. Otherwise the automatic
      // mode fails when nothing was found and picks the instance with the fewest unmatched
      // formulas.
      case Heuautomatictype => if (result._2) result._1.head 
      						   else if (result._1.isEmpty) fail else chose_best_lemma_inst(result._1) 
      // The closing mode fails unless result._2 is set, so it never chooses among several
      // instances.
      case Heuclosingtype => if (!result._2) fail else result._1.head
      case Heuinteractivetype => if (result._2) result._1.head else ask_lemma_inst(result._1)
      case _ => fail
    }
    
    val lemma_name = lemmaandinst._1._1 
    val lemma_fma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lemmaandinst._1._2.ant),
      FormulaFct.mk_disjunction(lemmaandinst._1._2.suc))
    // Only the first instance of the chosen lemma is applied. The chooser and ask methods return
    // single-element lists.
    val instl = lemmaandinst._2.head.instreslist
    val some = Some(ApplyLemmaarg(None, lemma_name, Seq.null_seq, instl, false))
    // Any other lemmatyp has already failed in the earlier match, so only these three cases can
    // reach this point.
    val s = lemmatyp match {
      case Heuautomatictype => "lemma"
      case Heuclosingtype => "lemma closing"
      case Heuinteractivetype => "lemma interactive"
    }
    HeuristicSwitch.heu_switch("apply lemma", some, None, s, seq, goalinfo, devinfo)
   }
    
  // Runs the lemma heuristic in closing mode.
  def h_lemma_closing(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = 
    h_lemma_all(seq, goalinfo, devinfo, Heuclosingtype)
  
  // Runs the lemma heuristic in interactive mode, which asks the user when result._2 is not set.
  def h_lemma_interactive(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = 
    h_lemma_all(seq, goalinfo, devinfo, Heuinteractivetype)
    
  
}
