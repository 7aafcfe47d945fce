/*
 * Offers the user interactive choices for proof rules and turns each answer into a position,
 * substitution, instance list or rule argument. Several methods count candidate formulas in a
 * sequent and return the index of the one the user picks, skipping the dialog when exactly one
 * candidate fits. The formatters build the header text and one-line choice labels for substitution
 * dialogs, and the get_*_input methods pair those labels with the underlying Substlist, Instlist
 * or InstResult values, so a button index maps back to the value at the same index. The induction
 * methods list candidate terms and temporal formulas, then read any extra terms and build an
 * Indhyparg or ApplyLemmaarg.
 */
package kiv.rule

import kiv.expr._
import kiv.proof._
import kiv.util._
import kiv.kivstate.Devinfo
import kiv.gui.{Edit, IOFunctions, OutputFunctions}
import kiv.printer.Prettyprint
import kiv.signature.{Currentsig, GlobalSig}
import kiv.instantiation.{Instlist, Substlist, SubstitutionFct}
import kiv.lemmabase.Lemmainfo0

object RuleIO {

  /**
   * Returns the sequent position of the formula the rule should act on. When exactly one formula
   * passes testpred, its position is returned without a dialog; zero or several candidates both go
   * to the button dialog. The selection is 1-based, so res._1 - 1 indexes the candidate list and
   * its second component is the stored position.
   */
  def get_position(fmas: List[Expr], rulestring: String, testpred: Expr => Boolean): Int =
  {import IOFunctions._
    import OutputFunctions._
    val fmas_pos = enumerate_list_test(testpred, fmas)
    if(fmas_pos.length == 1) fmas_pos.head._2
    else {val out = fmas_pos map (_._1)
          val lbl = Prettyprint.lformat("Apply ~A on which formula?", rulestring)
          val res = print_buttonlist(rulestring, lbl, out)
          fmas_pos(res._1 - 1)._2}}

  /**
   * Works like get_position, but over both halves of the sequent, with testpred also told which
   * side a formula is on. The succedent helper gets antfmas.length+1 as its first argument, so
   * antecedent and succedent positions form one running count. With 3 antecedent formulas, for
   * example, a matching first succedent formula would get position 4.
   */
  def get_position_both(antfmas: List[Expr], sucfmas: List[Expr], rulestring: String, testpred: (Fmaloc, Expr) => Boolean): Int =
  {import IOFunctions._
    import OutputFunctions._
    val antfmas_pos = enumerate_list_test((x: Expr) => testpred(Leftloc, x), antfmas)
    val sucfmas_pos = enumerate_list_test_h(antfmas.length+1, (x: Expr) => testpred(Rightloc, x), sucfmas)
    // Antecedent candidates come first, so the button order matches the running position order.
    val fmas_pos = antfmas_pos ::: sucfmas_pos
    if(fmas_pos.length == 1) fmas_pos.head._2
    else {val out = fmas_pos map (_._1)
          val lbl = Prettyprint.lformat("Apply ~A on which formula?", rulestring)
          val res = print_buttonlist(rulestring, lbl, out)
          fmas_pos(res._1 - 1)._2}}

  /**
   * Recursively pairs each formula whose test result is not Notestres with a truncated
   * pretty-print label and its 1-based position. Rejected formulas still advance pos, so positions
   * stay indices into the full list. For [a, b, c] where only b and c pass, the result holds
   * (label_b, (2, rb)) and (label_c, (3, rc)). An empty list gives Nil.
   */
  def enumerate_list_testres_h(pos: Int, testfun: Expr => Testresult, ll: List[Expr]): List[(String,(Int,Testresult))] = 
    if (ll.isEmpty) Nil 
    else 
	    { val testres = Basicfuns.orl(testfun(ll.head),Notestres)
        // The result is compared to Notestres only after passing through Basicfuns.orl with
        // Notestres as the second argument, so that value marks a formula as rejected.
        if (testres != Notestres)
		   (Prettyprint.xpp_truncated(ll.head,0,5, false),(pos,testres)) :: 
		   enumerate_list_testres_h(pos+1,testfun,ll.tail)
		else
		   enumerate_list_testres_h(pos+1,testfun,ll.tail)
      }

  def enumerate_list_testresult(testfun: Expr => Testresult, ll: List[Expr]) = enumerate_list_testres_h(1,testfun,ll)

  /**
   * Like get_position, but also returns the Testresult computed for the chosen formula, so the
   * caller need not run the test again.
   */
  def get_position_testres(fmas: List[Expr], rulestring: String, testpred: Expr => Testresult): (Int,Testresult) =
  {import OutputFunctions._
    val fmas_posandtestres = enumerate_list_testresult(testpred, fmas)
    if(fmas_posandtestres.length == 1) fmas_posandtestres.head._2
    else {val out = fmas_posandtestres map (_._1)
          val lbl = Prettyprint.lformat("Apply ~A on which formula?", rulestring)
          val res = print_buttonlist(rulestring, lbl, out)
          fmas_posandtestres(res._1 - 1)._2}}

  /**
   * Like get_position, but each candidate carries the list returned by testpred, and that list is
   * returned with the position. The dialog title and question are fixed strings.
   */
  def get_position_ext[A,B](fmas: List[Expr], rulestring: A, testpred: Expr => List[B]): (Int,List[B]) =
  { val fmas_pos_li = IOFunctions.enumerate_list_test_ext(testpred, fmas)
    if(fmas_pos_li.length == 1) fmas_pos_li.head._2
    else {val out = fmas_pos_li map (_._1)
          val res = OutputFunctions.print_buttonlist("Merge ilv var", "Apply merge ilv var on which formula?", out)
          fmas_pos_li(res._1 - 1)._2}}

  /**
   * Picks a universally quantified formula, leaving out the induction hypothesis indhyp. The side
   * flag only changes the dialog title.
   */
  def get_all_position(fmas: List[Expr], indhyp: Expr, leftp: Boolean) =
    get_position(fmas, Prettyprint.lformat("all ~A", if(leftp) "left" else "right"), ((phi:Expr) => phi.allp && phi != indhyp))

  /**
   * Picks an equation whose left term has a function type, and whose argument types pass
   * Primitive.subsetp_eq against sos.
   */
  def get_expand_position(fmas: List[Expr], sos: List[Type], leftp: Boolean) =
    get_position(fmas, Prettyprint.lformat("expand ~A", if(leftp) "left" else "right"),
                 (phi =>  phi.eqp && phi.term1.typ.funtypep && (Primitive.subsetp_eq(phi.term1.typ.typelist, sos))))

  /**
   * Builds the quantifier dialog header: the formula truncated for display, the variables to
   * substitute, and any earlier substitutions. The last part is omitted when used_substs is empty.
   */
  def print_quant_header(quantfma: Expr, vars: List[Xov], used_substs: List[List[Expr]]): String = {
    Prettyprint.xformat("~2%~A~2%Variables to substitute: ~A~A", Prettyprint.xpp_truncated(quantfma, 0, 10, true), IOFunctions.format_vars(25,vars),
      if (used_substs.isEmpty) "" else Prettyprint.xformat("~%Substitutions already used:~%~{~A~%~}", used_substs))
  }

  /**
   * Pairs vars and vals element-wise into "var ← term" strings.
   */
  def print_substlist_hh[A,B](vars: List[A], vals: List[B]) = 
    Primitive.Map2((vr: A,te: B) => Prettyprint.xformat("~A ← ~A",vr,te),vars,vals)
  /**
   * Prints the substitution in chunks of param_starmatches_on_one_linestar pairs per line, each
   * line tabbed to column offset plus three spaces. Each chunk except the last ends with ", ", and
   * the tail is printed by recursion. With 7 pairs, for example, a line of 5 pairs ending in a
   * comma is followed by a line of 2.
   */
  def print_substlist_h[A,B,C](offset: A, vars: List[B], vals: List[C]): String = 
	if (param_starmatches_on_one_linestar>=vars.length) Prettyprint.xformat("~VT   ~{~A~^, ~}",offset, print_substlist_hh(vars, vals))
	else Prettyprint.xformat("~VT   ~{~A, ~}~%~A",offset,print_substlist_hh(vars.take(param_starmatches_on_one_linestar), vals.take(param_starmatches_on_one_linestar)),
	  print_substlist_h(offset,vars.drop(param_starmatches_on_one_linestar),vals.drop(param_starmatches_on_one_linestar)))
  // The most "var ← term" pairs printed on one line of a substitution label.
  val param_starmatches_on_one_linestar = 5
  // Formats a substitution as a choice label: the first five pairs on one line, and any further
  // pairs on indented lines by print_substlist_h. If vars is non-empty and the substitution covers
  // fewer variables, the uncovered ones are appended. For example, vars [x, y, z] with x and y
  // bound gives "x ← t1, y ← t2 [missing: z]". Callers pass Nil for vars to suppress the missing
  // suffix.
  def print_substlist_plus(sulist: Substlist, vars: List[Xov]): String = {
    val res1 =
      if (param_starmatches_on_one_linestar>=sulist.suvarlist.length)
	       Prettyprint.xformat("~{~A~^, ~}", print_substlist_hh(sulist.suvarlist, sulist.sutermlist))
      else Prettyprint.xformat("~{~A~^, ~}~%~A",
			      print_substlist_hh(sulist.suvarlist.take(param_starmatches_on_one_linestar),
				  sulist.sutermlist.take(param_starmatches_on_one_linestar)),
			      print_substlist_h(5,sulist.suvarlist.drop(param_starmatches_on_one_linestar),
				   sulist.sutermlist.drop(param_starmatches_on_one_linestar)))
    // Completeness compares lengths only, so it assumes the substitution's variables are drawn
    // from vars.
    val completep = vars.isEmpty || (sulist.suvarlist.length == vars.length)
    if(completep) res1
    else {val miss_vars = Primitive.detdifference_eq(vars, sulist.suvarlist)
          val res2 = Prettyprint.xformat("~A [missing: ~{~A~^, ~}]", res1, miss_vars)
          res2}}
      

  // Chooses the instruction text from the suggestions: none at all, complete suggestions, or
  // partial ones the user must finish by typing. Only emptiness is inspected, so the element type
  // does not matter.
  def print_match_suggestion_header[A](sulists: List[A], completep: Boolean): String = 
    if(sulists.isEmpty) "\nNo substitution suggestions were computed. Enter an instance\nfor each variable (separated by commas)."
    else if (completep) "\nChoose one of the following substitutions or enter an instance\nfor each variable (separated by commas)."
    else "\nThe following *partial* suggestions were computed. Select one\nand enter the missing substitutions at the end or enter an\ninstance for each variable (separated by commas)."

  // Header for the case where one partial match exists: it shows the match and lists the variables
  // still to be filled in.
  def print_partial_match_suggestion_header(rem_vars: List[Xov], sulist: Substlist): String = 
  { Prettyprint.xformat("The following partial match has been computed:~%~A~2%Enter a substitution for the ~\n              following missing variables:~%~A",
                        print_substlist_plus(sulist,Nil), IOFunctions.format_vars(25,rem_vars))}

  // The lemma name gets a " (rotated)" marker when rotatep holds, and the variable list comes
  // last.
  def print_rewrite_lemma_header(lem_name: String, lemma: Seq, rotatep: Boolean, vars: List[Xov], rule_string: String): String =
  { Prettyprint.xformat("~A ~A~A~2%~A~2%Variables to substitute: ~A~%", rule_string, lem_name, if(rotatep) " (rotated)" else "", lemma, IOFunctions.format_vars(25,vars))}

  // When indlemp is present, its third component is named as the predicate variable that the full
  // sequent will instantiate.
  def print_lemma_header_with_used_substs(lem_name: String, lemma: Seq, indlemp: Option[(List[Expr],Expr,Xov,List[Xov])],
                                          vars: List[Xov], used_substs: List[List[Expr]]): String =
  { Prettyprint.xformat("Apply lemma ~A~2%~A~2%Variables to substitute: ~A~A~A",
                        lem_name, Prettyprint.xformat("~A", lemma),
                        IOFunctions.format_vars(25,vars),
                        if(indlemp.isDefined)
                           Prettyprint.lformat("~%Predicate variable ~A will be instantiated with full sequent~2%", indlemp.get._3)
                        else "",
                        if (used_substs.isEmpty) "" else Prettyprint.xformat("~%Substitutions already used:~%~{~A~%~}", used_substs))}

  // Prettyprint.alias is called before formatting, as in the VD variant below. Here, the earlier
  // substitutions appear before the variable list.
  def print_apply_induction_header_with_used_substs[A,B](indhyp: A, vars: List[Xov], used_substs: List[B]): String = {
    Prettyprint.alias
    Prettyprint.xformat("Apply induction~2%~A~2%~AVariables to substitute: ~A",
      indhyp, if (used_substs.isEmpty) "" else Prettyprint.xformat("Substitutions already used:~%~{~A~%~}", used_substs),
      IOFunctions.format_vars(25,vars))
  }

  def print_apply_vd_induction_header_with_used_substs[A,B](indhyp: A, vars: List[Xov], used_substs: List[B]): String = {
    Prettyprint.alias
    Prettyprint.xformat("Apply VD induction~2%~A~2%Variables to substitute: ~A~A",
       indhyp, IOFunctions.format_vars(25,vars),
      if (used_substs.isEmpty) "" else Prettyprint.xformat("~%Substitutions already used:~%~{~A~%~}", used_substs))
  }

  // Asks for the rewrite lemma substitution in one of three ways. (1) If there are no computed
  // suggestions and exactly one partial substitution, only the remaining variables are asked for,
  // with no choices. (2) If there is exactly one non-empty partial substitution and some
  // suggestions, the partial variables are removed from each suggestion, emptied suggestions are
  // dropped, and the rest are offered for the remaining variables. (3) In every other case, the
  // full suggestion list is offered for all variables. In (1) and (2), the user's entries are put
  // before the partial pairs.
  def get_match_rewrite_lemma_input(vars: List[Xov], computed_substs: List[Substlist], original_partial_substs: List[Substlist],
                                    lem_name: String, lemma: Seq, rotatep: Boolean, fvars: List[Xov], csig: Currentsig, rule_name_string: String, optframes:Option[(List[Xov],List[Xov])]=None): Substlist =
  {import OutputFunctions._
   import Primitive._
   // This branch is tested first, so it also handles a single partial substitution that binds no
   // variables.
   if(computed_substs.isEmpty && original_partial_substs.length==1){
      val par_subst = original_partial_substs.head
      val rem_vars = detdifference_eq(vars,par_subst.suvarlist)
      val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_partial_match_suggestion_header(rem_vars,par_subst)
      val res=print_match_input("Rewrite",header,List(),List(),rem_vars,fvars,csig, optframes)
      Substlist(res.suvarlist:::par_subst.suvarlist,res.sutermlist:::par_subst.sutermlist)}
   else if (original_partial_substs.length==1 && !original_partial_substs.head.suvarlist.isEmpty) {
      val par_subst = original_partial_substs.head
      val par_vars=par_subst.suvarlist
      val rem_vars = detdifference_eq(vars,par_vars)
      // Removing the partial variables keeps the offered choices to the variables still unbound;
      // the next step drops suggestions that bound nothing else.
      var rem_substs = computed_substs map (su => SubstitutionFct.substlist_remove(su,par_vars))
      rem_substs = rem_substs filterNot (su => su.suvarlist.isEmpty)
      val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_partial_match_suggestion_header(rem_vars,par_subst)
      val choices = rem_substs.map(print_substlist_plus(_,Nil))
      val res=print_match_input("Rewrite",header,choices,rem_substs,rem_vars,fvars,csig, optframes)
      Substlist(res.suvarlist:::par_subst.suvarlist,res.sutermlist:::par_subst.sutermlist)}
   else {val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_match_suggestion_header(computed_substs,true)
         val choices = computed_substs.map(print_substlist_plus(_,vars))
         print_match_input("Rewrite",header,choices,computed_substs,vars,fvars,csig, optframes)}
  }

  // Same three-way choice as get_match_rewrite_lemma_input, for Instlist values. Labels are built
  // from to_substlist, and the type substitution of the result is always taken from the user's
  // input.
  def get_instmatch_rewrite_lemma_input(vars: List[Xov], computed_insts: List[Instlist], original_partial_insts: List[Instlist],
                                    lem_name: String, lemma: Seq, rotatep: Boolean, fvars: List[Xov], csig: Currentsig, rule_name_string: String): Instlist =
  {import OutputFunctions._
   import Primitive._
   import SubstitutionFct._
   if(computed_insts.isEmpty && original_partial_insts.length==1){
      val par_inst = original_partial_insts.head
      val rem_vars = detdifference_eq(vars,par_inst.instvarlist)
      val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_partial_match_suggestion_header(rem_vars,par_inst.to_substlist)
      val res=print_instmatch_input("Rewrite",header,List(),List(),rem_vars,fvars,csig)
      // The partial substitution map is joined first here. The remaining-variables branch below
      // joins the user's map first, and with Map ++ the right-hand map wins on a shared key.
      Instlist(par_inst.subst++res.subst,res.tysubst)}
   else if (original_partial_insts.length==1 && !original_partial_insts.head.instvarlist.isEmpty) {
      val par_inst = original_partial_insts.head
      val par_vars=par_inst.instvarlist
      val rem_vars = detdifference_eq(vars,par_vars)
      var rem_insts = computed_insts map (su => instlist_remove(su,par_vars))
      rem_insts = rem_insts filterNot (inst => inst.instvarlist.isEmpty)
      val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_partial_match_suggestion_header(rem_vars,par_inst.to_substlist)
      val choices = rem_insts.map(inst => print_substlist_plus(inst.to_substlist,Nil))
      val res=print_instmatch_input("Rewrite",header,choices,rem_insts,rem_vars,fvars,csig)
      Instlist(res.subst++par_inst.subst,res.tysubst)}
   else {val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_match_suggestion_header(computed_insts,true)
         val choices = computed_insts.map(inst => print_substlist_plus(inst.to_substlist,vars))
         print_instmatch_input("Rewrite",header,choices,computed_insts,vars,fvars,csig)}
  }

  // Three-way choice as in get_match_rewrite_lemma_input, for InstResult values. In both partial
  // branches, the user's variable bindings are merged into the partial instance list. The
  // partial's type substitution, instlhs, restlhs and usedsimps are kept, and origlhs is handed to
  // the dialog.
  def get_instres_rewrite_lemma_input(vars: List[Xov], computed_insts: List[InstResult], original_partial_insts: List[InstResult],
                                      origlhs: Expr, lem_name: String, lemma: Seq, rotatep: Boolean, fvars: List[Xov],
                                      csig: Currentsig, rule_name_string: String): InstResult =
  {import OutputFunctions._
   import Prettyprint._
   import Primitive._
   import SubstitutionFct._
   if(computed_insts.isEmpty && original_partial_insts.length==1){
      val par_instres = original_partial_insts.head
      val par_inst=par_instres.instlist
      val rem_vars = detdifference_eq(vars,par_inst.instvarlist)
      val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_partial_match_suggestion_header(rem_vars,par_inst.to_substlist)
      val res=print_instres_input("Rewrite",header,List(),List(),rem_vars,fvars,origlhs,csig)
      // A type substitution produced by the user's input is not used: it is only reported on
      // standard error.
      if (!res.instlist.tysubst.isEmpty) {
         val tysubststring = (res.instlist.tysubst.toList.map((pa:(TyOv,Type)) => xformat("~A -> ~A", pa._1, pa._2))).mkString(", ")
         System.err.println(xformat("Nonempty typesubst ~A for ~{~A~^, ~} ignored in apply rewrite lemma", tysubststring, rem_vars))}
      val ressubst = res.instlist.subst
      InstResult(Instlist(par_inst.subst++ressubst,par_inst.tysubst), par_instres.instlhs, par_instres.restlhs, par_instres.usedsimps)}
   else if (original_partial_insts.length==1 && !original_partial_insts.head.instlist.instvarlist.isEmpty) {
      val par_instres = original_partial_insts.head
      val par_inst=par_instres.instlist
      val par_vars=par_inst.instvarlist
      val rem_vars = detdifference_eq(vars,par_vars)
      // Each suggestion keeps its lhs data and simplifier list; only the instance list loses the
      // partial variables.
      var rem_insts = computed_insts map (ir => InstResult(instlist_remove(ir.instlist,par_vars),ir.instlhs,ir.restlhs,ir.usedsimps))
      rem_insts = rem_insts filterNot (ir => ir.instlist.instvarlist.isEmpty)
      val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_partial_match_suggestion_header(rem_vars,par_inst.to_substlist)
      val choices = rem_insts.map(ir => print_substlist_plus(ir.instlist.to_substlist,Nil))
      val res=print_instres_input("Rewrite",header,choices,rem_insts,rem_vars,fvars,origlhs,csig)
      if (!res.instlist.tysubst.isEmpty) {
         val tysubststring = (res.instlist.tysubst.toList.map((pa:(TyOv,Type)) => xformat("~A -> ~A", pa._1, pa._2))).mkString(", ")
         System.err.println(xformat("Nonempty typesubst ~A for ~{~A~^, ~} ignored in apply rewrite lemma", tysubststring, rem_vars))}
      val ressubst = res.instlist.subst
      InstResult(Instlist(par_inst.subst++ressubst,par_inst.tysubst), par_instres.instlhs, par_instres.restlhs, par_instres.usedsimps)}
   else {val header = print_rewrite_lemma_header(lem_name, lemma, rotatep, vars, rule_name_string) + print_match_suggestion_header(computed_insts,true)
         val choices = computed_insts.map(ir => print_substlist_plus(ir.instlist.to_substlist,vars))
         print_instres_input("Rewrite",header,choices,computed_insts,vars,fvars,origlhs,csig)}
  }

  // Asks for the substitution of a lemma's variables. If indlemp is present, its predicate
  // variable is removed once from the list, because the header says the full sequent instantiates
  // it. Completeness is judged from the first suggestion's length alone.
  def get_match_lemma_input_print_used_substs(lem_name: String, lemvars0: List[Xov], substs: List[Substlist], lemma:Seq,
    indlemp: Option[(List[Expr],Expr,Xov,List[Xov])], fvars: List[Xov],used_substs: List[List[Expr]], csig: Currentsig): Substlist =
  { val lemvars = if(indlemp.isDefined) Primitive.remove_equal_once(indlemp.get._3, lemvars0) else lemvars0   
    val completep = (!substs.isEmpty && (substs.head.suvarlist.length == lemvars.length))
    val header = print_lemma_header_with_used_substs(lem_name,lemma, indlemp,lemvars,used_substs) + print_match_suggestion_header(substs,completep)
    val choices = substs.map(print_substlist_plus(_,lemvars))
    OutputFunctions.print_match_input("Lemma",header,choices,substs,lemvars,fvars,csig)}

  // Instance-list version of the lemma dialog. Each suggestion's map is split into variables and
  // terms and sorted into lemvars order before printing, so every label lists bindings in the same
  // variable order.
  def get_instmatch_lemma_input_print_used_substs(lem_name: String, lemvars0: List[Xov], insts: List[Instlist], lemma:Seq,
    indlemp: Option[(List[Expr],Expr,Xov,List[Xov])], fvars: List[Xov],used_substs: List[List[Expr]], csig: Currentsig): Instlist =
  {import OutputFunctions._
   import Primitive._
   import SubstitutionFct._
   val lemvars = if(indlemp.isDefined) remove_equal_once(indlemp.get._3, lemvars0) else lemvars0   
    val completep = (!insts.isEmpty && (insts.head.instvarlist.length == lemvars.length))
    val header = print_lemma_header_with_used_substs(lem_name,lemma, indlemp,lemvars,used_substs) + print_match_suggestion_header(insts,completep)
    val choices = insts.map((inst:Instlist) => {val subst = {val (vs,ts)=unzipMap(inst.subst); sort_substlist(Substlist(vs,ts),lemvars)}
                                print_substlist_plus(subst,lemvars) } )
    print_instmatch_input("Lemma",header,choices,insts,lemvars,fvars,csig)}

  // Induction-hypothesis version of the lemma dialog, reusing the "Lemma" dialog with the
  // induction header.
  def get_match_apply_induction_input_print_used_substs[A,B](vars: List[Xov], indhyp: A, substs: List[Substlist],
        fvars: List[Xov],used_substs: List[B], csig: Currentsig): Substlist =
  { val completep = (!substs.isEmpty && (substs.head.suvarlist.length == vars.length))
    val header = StringFct.concat(List(
      print_apply_induction_header_with_used_substs(indhyp, vars, used_substs), print_match_suggestion_header(substs,completep)))
    val choices = substs.map(print_substlist_plus(_,vars))
    OutputFunctions.print_match_input("Lemma",header,choices,substs,vars,fvars,csig)}

  // Moves the selected substitution's variables to the front, in the order the substitution lists
  // them, and keeps the rest in their original order. With vars [x, y, z] and a selection binding
  // [z, x], the result is [z, x, y]. None leaves vars unchanged.
  def sortedSubstitutionVariables(vars: List[Xov], optselected: Option[Substlist]): List[Xov] =
    optselected match {
      case None => vars
      case Some(selected) =>
        val remaining = vars.filterNot(elem => selected.suvarlist.contains(elem))
        selected.suvarlist ++ remaining
    }

  // Like sortedSubstitutionVariables, but partition keeps vars' own order for the selected group.
  // With vars [x, y, z] and selected variables {z, x}, the result is [x, z, y].
  def sortedInstanceVariables(vars: List[Xov], optselected: Option[Instlist]): List[Xov] =
    optselected match {
      case None => vars
      case Some(selected) =>
        val instvars = selected.instvarlist
        val (sortedinstvars, remaining) = vars.partition(elem => instvars.contains(elem))
        sortedinstvars ++ remaining
    }

  // Quantifier instantiation dialog. The header is passed as a function of the current selection,
  // so the dialog can redraw the variable list with the selected suggestion's variables first. The
  // returned Boolean is the second result of print_match_input_opt.
  def get_match_quant_input(vars: List[Xov], substs: List[Substlist], quantfma: Expr, used_substs: List[List[Expr]],
                            fvars: List[Xov], csig: Currentsig): (Substlist, Boolean) =
  { val completep = (!substs.isEmpty && (substs.head.suvarlist.length == vars.length))
    val choices = substs.map(print_substlist_plus(_, vars))
    def header(selected: Option[Substlist]) =
      StringFct.concat(List(
        print_quant_header(quantfma, sortedSubstitutionVariables(vars, selected), used_substs),
        print_match_suggestion_header(substs, completep)))
    OutputFunctions.print_match_input_opt("Quantifier", header, choices, substs, vars, fvars, csig)}

  def get_match_quantinst_input(vars: List[Xov], insts: List[Instlist], quantfma: Expr, used_substs: List[List[Expr]],
                                fvars: List[Xov], csig: Currentsig, show_discard_button: Boolean = true): (Instlist,Boolean) = {
    val completep = (!insts.isEmpty && (insts.head.instvarlist.length == vars.length))
    // Suggestions are converted to substitutions sorted by vars for display and for the header,
    // while the dialog is still given the original Instlist values to return.
    val substs = insts.map(_.to_substlist()).map(SubstitutionFct.sort_substlist(_, vars))
    val choices = substs.map(su => print_substlist_plus(su, vars))
    def header(selected: Option[Instlist]) =
      StringFct.concat(List(
        print_quant_header(quantfma, sortedInstanceVariables(vars, selected), used_substs) ,
        print_match_suggestion_header(substs ,completep)))
    OutputFunctions.print_instmatch_input_opt("Quantifier", header, choices, insts, vars, fvars, csig, show_discard_button)}

 /**
  * Wraps the quantifier dialog result in an Extquanttermlist. The last flag is true when the
  * entered term list equals the term list of one of the suggestions, whether the user picked it or
  * typed the same terms.
  */
 def get_quant_input(quant_fma: Expr, devinfo: Devinfo, vars: List[Xov], substs: List[Substlist],
         used_substs: List[List[Expr]], fvars: List[Xov], abortedp: Boolean, csig: Currentsig): Quantinput =
 { val (sulist, discard_itp) = get_match_quant_input(vars, substs, quant_fma, used_substs, fvars, csig)
   val input_termlist = sulist.sutermlist
   new Extquanttermlist(input_termlist,abortedp,discard_itp,substs.map(_.sutermlist).contains(input_termlist))}

 /**
  * Instance-list counterpart of get_quant_input, returning a tuple instead. Its last component
  * tests whether the returned Instlist equals one of the offered ones.
  */
 def get_quantinst_input(quant_fma: Expr, devinfo: Devinfo, vars: List[Xov], insts: List[Instlist],
                         used_substs: List[List[Expr]], fvars: List[Xov], abortedp: Boolean, csig: Currentsig,
                         show_discard_button: Boolean = true): (Instlist, Boolean, Boolean, Boolean) = {
 val (inst_list, discard_itp) = get_match_quantinst_input(vars, insts, quant_fma, used_substs, fvars, csig, show_discard_button)
   (inst_list, abortedp, discard_itp, insts.contains(inst_list))}

 /**
  * Suggestion sentence for the induction dialog, phrased by count: empty for no variables,
  * singular for one, a list otherwise. The trailing spaces indent the text that follows.
  */
 def print_indvars[A](indvars: List[A]) =
   if(indvars.isEmpty) ""
   else if(1==indvars.length) Prettyprint.xformat("I suggest ~A as the induction variable/term.~%       ",indvars.head)
   else Prettyprint.xformat("I suggest one of ~{~A~^, ~} as induction variable/term.~%       ",indvars)

//------------- COMPLEX INDUCTION RULE -------------
 def get_induction_predicates(ind_var: Expr, less_preds: List[Op]): List[Op] = {
   import Prettyprint._
   val prds = less_preds filter ((a_pr:Op) => ind_var.typ == a_pr.argtypes.head)
   if(prds.isEmpty){if(ind_var.typ.tupletypep){
			         val sub_ind_vars=WhileRules.selterms(ind_var,ind_var.typ.typeargs.length)
			         val iprds = Primitive.detunionmap_eq((sub_ind_var:Expr) => get_induction_predicates(sub_ind_var,less_preds),sub_ind_vars)
			         iprds}
                else throw Basicfuns.print_error_anyfail(xformat("I can't find an induction predicate for ~A with sort ~A.",ind_var, ind_var.typ))}
    else if(prds.length==1) prds
    else prds(OutputFunctions.print_buttonlist("Wellfounded Predicate", "Use which induction predicate?",(prds map ((x:Op) => xformat("~A",x))))._1 - 1) :: Nil
  }

  // Collects the simplifier data, options and easy rules from devinfo and computes induction
  // substitutions for the free variables of the pre- and postcondition. Each result is sorted into
  // f_vars order.
  def matchmv(seq: Seq, f_vars: List[Xov], pre_cond: Expr, post_cond: Expr, devinfo: Devinfo) : List[Substlist] = {
    val sysinfo = devinfo.devinfosysinfo
    val syoptions = sysinfo.sysoptions
    val sys_datas = sysinfo.sysdatas
    val simpstuff = sys_datas.datasimp
    val sig0 = devinfo.devinfobase
    val easyrules = simpstuff.deasyrules
    val induction_res = seq.get_induction_substitutions_old(f_vars, pre_cond, post_cond,simpstuff,syoptions,easyrules,
            kiv.heuristic.Heuinteractivetype)
    (induction_res map (res => SubstitutionFct.sort_substlist(res.substreslist,f_vars)))

  }

  // Reads a precondition, a postcondition and an induction term from the user. It then offers
  // matchmv's suggestions for the free variables of the two conditions and picks the well-founded
  // predicate. The first predicate returned is used for the Nonstandardinductiontype argument.
  def complex_induction_input(seq: Seq, goalinfo: Goalinfo, less_preds: List[Op], devinfo: Devinfo): Rulearg = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val pre_cond = Edit.read_fma_plus ("Precondition", "Enter the induction precondition.", sysinfo, seq.vars, csig, false)
    val post_cond = Edit.read_fma_plus ("Postcondition", "Enter the induction postcondition", sysinfo, seq.vars, csig, false)
    val ind_var = Edit.read_term_plus ("Induction", "Enter the term for induction.", sysinfo, seq.vars, csig)
    val f_vars = Primitive.detunion_eq(pre_cond.free, post_cond.free)
    val induction_res = matchmv(seq, f_vars, pre_cond, post_cond, devinfo)
    val su_list = OutputFunctions.print_match_input("Induction", Prettyprint.xformat("Enter a substitution for ~A.", f_vars),(induction_res map (x => print_substlist_plus(x, Nil))),induction_res,f_vars,seq.free,csig)
    val less_prds = get_induction_predicates(ind_var,less_preds)
    Indhyparg(Nonstandardinductiontype,pre_cond,post_cond,ind_var,su_list,less_prds.head)
  }
//--------- END OF COMPLEX INDUCTION RULE -------------

  def is_tlindfma_ant(phi : Expr) = (phi.evp || phi.untilp || (phi.alwp && phi.fma.evp))
  // Succedent temporal formulas accepted as induction candidates: always, unless, sustains or
  // rgbox formulas.
  def is_tlindfma_suc(phi : Expr) = (phi.alwp || phi.unlessp || phi.sustainsp || phi.rgboxp)
  def has_tlindfma(seq : Seq) = ((seq.ant exists is_tlindfma_ant) || (seq.suc exists is_tlindfma_suc))
  
  // Main induction dialog. The buttons are the good induction terms from the free variables, then
  // the antecedent and succedent temporal candidates, then "term induction", then "lemma
  // induction" when indLemmas is non-empty. With 3 candidates, for example, button 4 reads a term
  // and button 5 selects a lemma. The standard cases build an Indhyparg with true/false conditions
  // and an empty substitution.
  def get_induction_input[A](seq: Seq, goalinfo: Goalinfo, indvars: List[A], less_preds: List[Op], size_fcts: List[Op],
      devinfo: Devinfo, indLemmas: List[(Lemmainfo0, String, String)] = Nil) = {
    import Prettyprint._
    val allvars = seq.free
    val prd_sorts = less_preds map ((a_prd:Op) => a_prd.argtypes.head)
    val gooses1 = FormulaFct.get_good_indterms(allvars,prd_sorts, size_fcts)
    val good_evs = seq.ant filter is_tlindfma_ant
    val good_alws = seq.suc filter is_tlindfma_suc
    val gooses2 = good_evs ::: good_alws
    val gooses = gooses1 ::: gooses2
    val len = gooses.length
    val out = IOFunctions.format_buttons(gooses)
    val indLemmasEmpty = indLemmas.isEmpty
    val lbl = if (indLemmasEmpty)
      xformat("\n                 I  N  D  U  C  T  I  O  N\n\nChoose one of the offered induction variables or terms,\nor select 'term induction' to enter a term (the sort of the term " +
        "must have a well-founded order).\n~A", print_indvars(indvars))
    else
      xformat("\n                 I  N  D  U  C  T  I  O  N\n\nChoose one of the offered induction variables or terms,\n" +
        "select 'term induction' to enter a term (the sort of the term must have a well-founded order)\n" +
        "or select 'lemma induction' to apply an induction lemma.\n~A", print_indvars(indvars))
    val extraInductions = "term induction" :: (if (indLemmasEmpty) Nil else List("lemma induction"))
    // The selection is 1-based, so candidate i is gooses(i - 1) and the extra buttons follow at
    // len+1 and len+2.
    val res = OutputFunctions.print_buttonlist("Induction", lbl, out ::: extraInductions)._1
    if(res == 1+len) {
      val unit_info = devinfo.get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val csig = unit_info.unitinfocursig
      val ind_var = Edit.read_term_plus ("Induction", "Enter the term for induction.", sysinfo, seq.vars, csig)
      val le_preds = get_induction_predicates(ind_var,less_preds)
      Indhyparg(Standardinductiontype,GlobalSig.true_op,GlobalSig.false_op,ind_var,Substlist(Nil,Nil),le_preds.head)      
    } else if (!indLemmasEmpty && res == 2+len) {
      val sysinfo = devinfo.devinfosysinfo
      val curUnitName = sysinfo.sysunitname.name
      select_induction_lemma(curUnitName, indLemmas)
    }
    else{
      val ind_var = gooses(res - 1)
      // Only non-temporal candidates are given their sort's well-founded predicates; temporal
      // formulas always get nat_less_rop.
      val le_preds = if((!ind_var.evp)&&(!ind_var.alwp)&&(!ind_var.untilp)&&(!ind_var.unlessp)&&(!ind_var.sustainsp)&&(!ind_var.rgboxp)) get_induction_predicates(ind_var,less_preds)
		                 else GlobalSig.nat_less_rop::Nil
      Indhyparg(Standardinductiontype,GlobalSig.true_op,GlobalSig.false_op,ind_var,Substlist(Nil,Nil),le_preds.head)}
  }

  // Lists the induction lemmas sorted by name, so the 1-based button index refers to the sorted
  // list. The chosen lemma is returned as an ApplyLemmaarg with an empty instance list and a false
  // flag.
  def select_induction_lemma(curUnitName : String, indLemmas0 : List[(Lemmainfo0, String, String)]) : Rulearg = {
    val indLemmas = indLemmas0.sortBy(_._1.lemmaname)
    val selectionLabels = indLemmas map (li => (li._1.lemmaname, li._1.lemmagoal, ""))
    val lemmaSelection = OutputFunctions.print_buttonlist("Induction lemma", "Select the induction theorem.",
      IOFunctions.format_lemmatriples(selectionLabels, true))
    val (selectedInfo, selectedSpecName, selectedInstName) = indLemmas(lemmaSelection._1 - 1)
    // Empty spec and instance names mark a lemma of the current unit, which is passed as None; any
    // other lemma carries its spec and instance names.
    val currentp = selectedSpecName == "" && selectedInstName == ""
    ApplyLemmaarg(if (currentp) None else Some((selectedSpecName, selectedInstName)),
      selectedInfo.lemmaname, selectedInfo.thelemma, Instlist(Map(), Map()),false)
  }
}
