/*
 * Functional updates on a Goalinfo, where each method returns a new Goalinfo built through setters
 * or copy. Three parts of a goal are managed. Per-formula infos are kept in antecedent and
 * succedent lists whose head is the formula a rule acts on. Fresh formula identifiers are drawn
 * from the maxfmaiden counter. Heuristic data lives in localheuinfos, a list of named pairs keyed
 * by strings such as "simplifier", "Statistic", "tl split" and "tl unwind".
 */
package kiv.proof

import kiv.util.ListFct
import kiv.prog.Prog
import kiv.util.Basicfuns
import kiv.rule.Fmapos
import kiv.rule.Rulearg
import kiv.proofreuse.Fmaidentifier
import kiv.util.Primitive
import kiv.util.Typeerror
import kiv.heuristic.Lheuinfo
import kiv.heuristic.Lsimpheuinfo
import kiv.heuristic.Lstatistic
import kiv.heuristic.Lunwindinfo
import kiv.heuristic.Statisticinfo
import kiv.heuristic.TLPrestep

trait GoalinfoFctGoalinfo {
   this: Goalinfo =>

   /**
    * Replaces only the head antecedent info and keeps the tail, so antfmainfos must be non-empty.
    */
   def subst_antfmainfo(finfo: Fmainfo0) = setAntfmainfos(finfo::antfmainfos.tail)
   def subst_sucfmainfo(finfo: Fmainfo0) = setSucfmainfos(finfo::sucfmainfos.tail)

   /**
    * The position's location picks the side, and only that side's list is rotated.
    */
   def rotate_fmapos(pos: Fmapos): Goalinfo =
   	  if(pos.theloc.leftlocp) copy(antfmainfos = ListFct.rotate_elem(pos.thepos, antfmainfos))
	  else copy(sucfmainfos = ListFct.rotate_elem(pos.thepos, sucfmainfos))

   /**
    * The rotation result pair is (antecedent, succedent).
    */
   def rotate_info(fma_posses: List[Fmapos]): Goalinfo = {
      val ant_suc = ListFct.rotate_fmaposlist(fma_posses, antfmainfos, sucfmainfos)
      setSucfmainfos(ant_suc._2).setAntfmainfos(ant_suc._1)}

   def indhypp = !indhypinfos.isEmpty

   /**
    * Only this goal's localheuinfos carry over; everything else comes from new_info.
    */
   def copy_goalinfo(new_info: Goalinfo) = new_info.setLocalheuinfos(localheuinfos) 

   /**
    * Identifiers are numbered across the whole sequent. For 2 antecedent and 3 succedent formulas,
    * the start numbers are 1 and 3, and maxfmaiden becomes 6, the next free identifier.
    */
   def mk_big_pl_info(no: Int, seq: Seq): Goalinfo = {
      val info1 = copy_goalinfo(Goalinfo.default_goalinfo).setGoalno(no)
      val ant_len = seq.ant.length
      val suc_len = seq.suc.length
      val max_iden = 1 + (ant_len + suc_len)
      val finfos_l = GoalinfoFct.init_finfo_list(ant_len, 1, true)
      val finfos_r = GoalinfoFct.init_finfo_list(suc_len, 1 + ant_len, false)
      info1.setSucfmainfos(finfos_r).setAntfmainfos(finfos_l).setMaxfmaiden(max_iden)
   }

   /**
    * The goals are numbered no, no+1, and so on, in list order.
    */
   def mk_pl_info_list(no: Int, seq_list: List[Seq]): List[Goalinfo] =
      if(seq_list.isEmpty) Nil
      else mk_big_pl_info(no, seq_list.head) :: mk_pl_info_list(1 + no, seq_list.tail)

   def remove_goal_heuristic_info(na: String) = setLocalheuinfos(localheuinfos.filterNot(x=>(na==x._1)))

   /**
    * There is no fallback when the name is absent, so callers that may lack the entry wrap the
    * call in Basicfuns.orl.
    */
   def get_goal_heuristic_info(na: String) = Primitive.find((x: (String, Lheuinfo))=>(na==x._1), localheuinfos)._2

   /**
    * A position of 0 means no entry has that name, so the pair is prepended; otherwise the
    * existing entry is overwritten in place.
    */
   def set_goal_heuristic_info(na: String, value: Lheuinfo): Goalinfo = {
      val heulist = localheuinfos
      val pos = Primitive.position_test((x: (String, Lheuinfo))=>(na==x._1), heulist)
      if(pos == 0) setLocalheuinfos((na, value):: heulist)
      else setLocalheuinfos(Basicfuns.set(pos, (na, value), heulist))
   }

   def goal_heuristic_info_names = localheuinfos.map(_._1)

   def set_simpheupredtest_flags(lsiheuinfo: Lheuinfo): Goalinfo = 
      set_goal_heuristic_info("simplifier", lsiheuinfo)

   def get_simpheuflag_goalinfo =
   	  // Yields false when there is no "simplifier" entry.
   	  Basicfuns.orl(get_goal_heuristic_info("simplifier").thesimpheuinfo, false) 

   /**
    * True only when the predtest and simp flags are both set.
    */
   def get_predtestflag_goalinfo = Basicfuns.orl({
     val hi = get_goal_heuristic_info("simplifier")
     hi.thepredtestheuinfo && hi.thesimpheuinfo}, false)

   def remove_goal_value_lheuinfo = remove_goal_heuristic_info("goal value")

   /**
    * After "pl-simplify" is dropped, a simplifier entry equal to Lsimpheuinfo(false, true) becomes
    * Lsimpheuinfo(true, true), and any other or missing entry is kept.
    */
   def remove_pl_simplify_lheuinfo = {
      val gi = remove_goal_heuristic_info("pl-simplify")
      Basicfuns.orl({
	 val hi = get_goal_heuristic_info("simplifier")
	 if (Lsimpheuinfo(false, true) == hi) gi.set_simpheupredtest_flags(Lsimpheuinfo(true, true))
	 else gi}, gi)
   }

   // Resets fromrule to 0 and clears the pl-simplify and goal value entries.
   def set_initial_goalinfo = setFromrule(0).remove_pl_simplify_lheuinfo.remove_goal_value_lheuinfo

   // Rules outside the TL split and unwind name lists leave the goal unchanged. For the others,
   // the formula at the rule's position is selected, and if it is a temporal program formula,
   // (rulename, program) is prepended under the matching heuristic name. An illegal position or a
   // non-Prog program raises a Typeerror.
   def update_tl_goalinfo(rulename : String, seq : Seq, rulearg : Rulearg) : Goalinfo = {
      val heuname = if ((TLPrestep.all_tl_split_rule_names contains rulename)) "tl split" 
                    		else if((TLPrestep.all_tl_unwind_rule_names contains rulename)) "tl unwind" 
                    		else ""
                    		
      if (heuname == "") this
      else {
    	  val thePos = rulearg.thefmapos
    	  val phi = Basicfuns.orl( seq.select_fpos(thePos), throw Typeerror.apply("Internal error in update_tl_goalinfo: illegal position.") )
    	  if (!phi.tlprogfmap) this //only temporal program formulas are remembered
    	  else {
    	    // A missing entry starts a new, empty list.
    	    val proglist = Basicfuns.orl(get_goal_heuristic_info(heuname).rulenameproglist, List())
    	    if (!phi.prog.progp) throw Typeerror("Internal error in update_tl_goalinfo: selected fma.prog is not a Prog.")
    	    val phi_prog = phi.prog.asInstanceOf[Prog]
    	    val info = set_goal_heuristic_info(heuname, Lunwindinfo((rulename, phi_prog)::proglist))
    	    info
    	  }
     }
   }
   
   def remove_statistic_lheuinfo = remove_goal_heuristic_info("Statistic")

   // Sets or overwrites the key in the statistic association list and stores it back under
   // "Statistic".
   def add_to_statistic_lheuinfo(key: String, value: Statisticinfo): Goalinfo = {
      val old_list = Basicfuns.orl(get_goal_heuristic_info("Statistic").thestatisticinfo, List())
      val new_list = ListFct.set_assoc(key, value, old_list)
      set_goal_heuristic_info("Statistic", Lstatistic(new_list))
   }

   def get_from_statistic_lheuinfo(key: String) = Primitive.assoc(key,get_goal_heuristic_info("Statistic").thestatisticinfo)._2

   // When this goal has no statistic entry, new_info is returned unchanged.
   def copy_statistic_lheuinfo(new_info: Goalinfo): Goalinfo = 
      Basicfuns.orl(new_info.set_goal_heuristic_info("Statistic",get_goal_heuristic_info("Statistic")),new_info)

   // Unlike set_initial_goalinfo, this keeps fromrule and also drops the statistic entry.
   def adjust_initial_goalinfo =
      remove_pl_simplify_lheuinfo.remove_goal_value_lheuinfo.remove_statistic_lheuinfo

   // The head info is replaced by two infos whose identifiers derive from its own through
   // inc_fmaid(1) and inc_fmaid(2), so the list grows by one.
   def split_ant_finfo = {
      val finfos = antfmainfos
      val fin = finfos.head
      val fin1 = fin.setFmaid(fin.fmaid.inc_fmaid(1))
      val fin2 = fin.setFmaid(fin.fmaid.inc_fmaid(2))
      val newfinfos = fin1::fin2::finfos.tail
      setAntfmainfos(newfinfos)
   }
   def split_suc_finfo =  {
      val finfos = sucfmainfos
      val fin = finfos.head
      val fin1 = fin.setFmaid(fin.fmaid.inc_fmaid(1))
      val fin2 = fin.setFmaid(fin.fmaid.inc_fmaid(2))
      val newfinfos = fin1::fin2::finfos.tail
      setSucfmainfos(newfinfos)
   }
   // If maxfmaiden is 6, the new head info gets Fmaidentifier(List(6)) and the counter becomes 7,
   // so identifiers are not reused.
   def add_new_ant_finfo = {
      val max = maxfmaiden
      val fin = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier(List(max)))
      val finfos = fin::antfmainfos
      val newm = 1+max
      setMaxfmaiden(newm).setAntfmainfos(finfos)
   }
   def add_new_suc_finfo = {
      val max = maxfmaiden
      val fin = Fmainfo.default_fmainfo(false).setFmaid(Fmaidentifier(List(max)))
      val finfos = fin::sucfmainfos
      val newm = 1+max
      setMaxfmaiden(newm).setSucfmainfos(finfos)
   }
   // n must be non-negative, or the recursion never reaches 0.
   def add_new_ant_finfos(n:Int) : Goalinfo = if(n==0) this else add_new_ant_finfo.add_new_ant_finfos(n-1)
   def add_new_suc_finfos(n:Int) : Goalinfo = if(n==0) this else add_new_suc_finfo.add_new_suc_finfos(n-1)
   def add_new_ant_suc_finfos(m:Int,n:Int) = add_new_ant_finfos(m).add_new_suc_finfos(n)
   // Both lists are emptied, but maxfmaiden is kept. With m=2, n=1 and a counter of 5, the
   // antecedent becomes ids [6,5] and the succedent [7], and the counter ends at 8.
   def init_new_ant_suc_finfos(m:Int,n:Int) = 
   	  {val ginfo = setSucfmainfos(List()).setAntfmainfos(List()); ginfo.add_new_ant_suc_finfos(m,n)} 
   // From the head succedent info, the inc_fmaid(1) copy goes to the antecedent front and the
   // inc_fmaid(2) copy replaces the succedent head.
   def add_suc_to_ant_finfo = {
      val finfos = sucfmainfos
      val fin = finfos.head
      val fin1 = fin.setFmaid(fin.fmaid.inc_fmaid(1))
      val fin2 = fin.setFmaid(fin.fmaid.inc_fmaid(2))
      val nants = fin1::antfmainfos
      val nsucs = fin2::finfos.tail
      setSucfmainfos(nsucs).setAntfmainfos(nants)
   }
   // Mirrors add_suc_to_ant_finfo, with the inc_fmaid(1) copy going to the succedent.
   def add_ant_to_suc_finfo = {
      val finfos = antfmainfos
      val fin = finfos.head
      val fin1 = fin.setFmaid(fin.fmaid.inc_fmaid(1))
      val fin2 = fin.setFmaid(fin.fmaid.inc_fmaid(2))
      val nants = fin2::finfos.tail
      val nsucs = fin1::sucfmainfos
      setSucfmainfos(nsucs).setAntfmainfos(nants)
   }
   // Moves the head info unchanged, identifier included; the succedent must be non-empty.
   def shift_suc_to_ant_finfo = {
      val sucfs = sucfmainfos
      val fin = sucfs.head
      val nsucs = sucfs.tail
      val nants = fin::antfmainfos
      setSucfmainfos(nsucs).setAntfmainfos(nants)
   }
   def shift_ant_to_suc_finfo = {
      val sucfs = antfmainfos
      val fin = sucfs.head
      val nants = sucfs.tail
      val nsucs = fin::sucfmainfos
      setSucfmainfos(nsucs).setAntfmainfos(nants)
   }

}
