/*
 * Builds the test and apply functions for sequent rules from small pieces: a criterion that picks
 * a formula and a function that rewrites it. Test builders turn a per-formula predicate into a
 * Testresult, either for a whole sequent or for the formula named by a Rulearg. Rule builders find
 * a formula position in one of three ways: from the Rulearg, by searching, or by asking the user
 * with a button list when several formulas match. They then compute replacement formulas, build
 * one premise sequent per replacement and wrap everything with TreeConstrs.mkvtree into a
 * Ruleresult. generic_update_fun then derives one Goalinfo per premise of that tree.
 */
package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.kivstate.{Devinfo, Unitinfo}
import kiv.proof.{Goalinfo, Tree, Seq, TreeConstrs, Maingoaltype, Text}
import kiv.gui.OutputFunctions
import kiv.printer.Prettyprint
import kiv.simplifier.{PLSimplifier, Forwardsimpinfo}
import kiv.util.Basicfuns._
import kiv.util.Primitive._

object RuleGenerator {
  /**
   * Predicate decides whether a single formula qualifies. The L variants also receive the side the
   * formula sits on (Leftloc for the antecedent, Rightloc for the succedent). The Tr variants
   * return a Testresult instead of a Boolean and also see the whole sequent and the goal info.
   */
  type Predicate = ((Expr, Devinfo) => Boolean)
  type LPredicate = ((Fmaloc, Expr, Devinfo) => Boolean)
  type TrPredicate = ((Expr, Seq, Goalinfo, Devinfo) => Testresult)
  type LTrPredicate = ((Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult) 
  /**
   * RuleTestFun and RuleTestArgFun are the test signatures, without and with an explicit Rulearg.
   * RuleFun and RuleArgFun are the matching apply signatures, which also receive the Testresult
   * produced by the test.
   */
  type RuleTestFun = ((Seq, Goalinfo, Devinfo) => Testresult)
  type RuleTestArgFun = ((Seq, Goalinfo, Devinfo, Rulearg) => Testresult)
  type RuleFun = ((Seq, Goalinfo, Testresult, Devinfo) => Ruleresult)
  type RuleArgFun = ((Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult)
 
  /**
   * ModifyFun gets the chosen formula and the sequent with that formula removed, and returns one
   * replacement per premise, so an empty list gives an empty premise list. ModifyRenameFun adds
   * two variable lists per premise, which are handed to repl_and_rename.
   */
  type ModifyFun = ((Expr, Seq, Devinfo) => List[Expr] )
  type ModifyRenameFun = ((Expr, Seq, Devinfo) => List[(Expr, List[Xov], List[Xov])] )
  
  /**
   * Succeeds as soon as any antecedent formula satisfies the predicate. Unlike the right and both
   * variants, it does not check isMainGoal, so side goals are tested too.
   */
  def gen_test_left(predicate : Predicate) : RuleTestFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) => if (seq.ant.exists((x:Expr) => predicate(x, devinfo))) Oktestres else Notestres
  }
  /**
   * Only main goals are tested; on any other goal the result is Notestres whatever the succedent
   * holds.
   */
  def gen_test_right(predicate : Predicate) : RuleTestFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) => 
      if (!goalinfo.isMainGoal) Notestres
      else if (seq.suc.exists((x:Expr) => predicate(x, devinfo))) Oktestres else Notestres
  }
  /**
   * Antecedent formulas are tested with Leftloc and succedent formulas with Rightloc. The
   * antecedent is scanned first, so a match there skips the succedent scan.
   */
  def gen_test_both(lpredicate : LPredicate) : RuleTestFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) => 
      if (!goalinfo.isMainGoal) Notestres
      else if (seq.ant.exists((x:Expr)=> lpredicate(Leftloc, x, devinfo)) || seq.suc.exists((x:Expr) => lpredicate(Rightloc, x, devinfo))) Oktestres
      else Notestres
  }
  /**
   * Any extended-predicate result other than Notestres counts as a match, but the specific result
   * is discarded and only Oktestres is returned.
   */
  def gen_test_both_ext(ltrpredicate : LTrPredicate) : RuleTestFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) => 
      if (!goalinfo.isMainGoal) Notestres
      else if (seq.ant.exists((x:Expr)=> ltrpredicate(Leftloc, x, seq, goalinfo, devinfo) != Notestres) || 
    		   seq.suc.exists((x:Expr) => ltrpredicate(Rightloc, x, seq, goalinfo, devinfo) != Notestres)) Oktestres
      else Notestres
  }

  /**
   * Proceeds only for a formula-position argument, an empty argument, or one for which
   * annotationruleargp or rgparcomplemmaargp holds; every other argument kind gives Notestres at
   * once.
   */
  private def gen_test_arg(loc:Fmaloc, predicate : Predicate) : RuleTestArgFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, ruleargument : Rulearg) => 
     if( !(ruleargument.fmaposargp || ruleargument.emptyargp || ruleargument.annotationruleargp || ruleargument.rgparcomplemmaargp) ) Notestres
     else{
      // An empty argument defaults to the first formula on side loc; otherwise the argument's own
      // position is used, and that position may lie on the other side.
      val fpos = getFmaPos(loc, ruleargument)
      val location = fpos.theloc
      // Selection and testing run inside orl, with Notestres as the alternative outcome.
      orl(
      {
    	val testfma = seq.select_fpos(fpos)
        // The location check rejects positions on the wrong side. For example, gen_test_arg_left
        // given a succedent position returns Notestres even if that formula satisfies the
        // predicate.
        if (location == loc && predicate(testfma, devinfo)) Oktestres
        else Notestres
    	}, Notestres)
      }
  }

  def gen_test_arg_left(predicate : Predicate) : RuleTestArgFun = gen_test_arg(Leftloc, predicate)

  def gen_test_arg_right(predicate : Predicate) : RuleTestArgFun = gen_test_arg(Rightloc, predicate)
  
  /**
   * Only a formula-position argument can succeed, and an empty argument is not defaulted. The
   * predicate is given the side stored in the position itself.
   */
  def gen_test_arg_both(lpredicate : LPredicate) : RuleTestArgFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, ruleargument : Rulearg) => {
      orl(
      {
        val fpos = ruleargument.thefmapos
        val testfma = seq.select_fpos(fpos)
        if (ruleargument.fmaposargp && lpredicate(fpos.theloc, testfma, devinfo)) Oktestres
        else Notestres
      }, Notestres)
    }
  }
  /**
   * Returns the extended predicate's own Testresult unchanged, so a rule can pass details found by
   * the test on to its apply function.
   */
  def gen_test_arg_both_ext(ltrpredicate : LTrPredicate) : RuleTestArgFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, ruleargument : Rulearg) => {
      orl(
      {
        val fpos = ruleargument.thefmapos  
    	val testfma = seq.select_fpos(fpos)
        if (ruleargument.fmaposargp) ltrpredicate(fpos.theloc, testfma, seq, goalinfo, devinfo)
        else Notestres
      }, Notestres)
    }
  }
  
  /**
   * The formula at the argument position is taken out, modifyFun computes its replacements, and
   * each replacement is put back at the same position to form one premise. Example: replacements
   * [a, b] for the formula at Leftloc 2 give two premises, each equal to seq except at antecedent
   * position 2.
   */
  def gen_rule_arg(loc:Fmaloc, ruleName : String, modifyFun : ModifyFun) : RuleArgFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, ruleargument : Rulearg) =>
      val fpos = getFmaPos(loc, ruleargument)
      val oldExpr = seq.select_fpos(fpos)
      // modifyFun sees the rest of the sequent as context, without the formula being rewritten.
      val newExprList = modifyFun(oldExpr, seq.remove_fpos(fpos), devinfo)
      val premises = { for (newExpr <- newExprList) yield { seq.repl(fpos, newExpr)} }
      val tree = TreeConstrs.mkvtree(seq, premises , Text(ruleName))
      // Fmaposrestarg(fpos) carries the position as the rest argument, the form that
      // generic_update_fun reads through thefmaposrestarg.
      Ruleresult(ruleName, tree, Refineredtype, ruleargument, Fmaposrestarg(fpos) , testres)
  }  
  /**
   * Has the same body as gen_rule_arg, so both names produce identical results.
   */
  def gen_rule_arg_nosplit(loc:Fmaloc, ruleName : String, modifyFun : ModifyFun) : RuleArgFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, ruleargument : Rulearg) =>
      val fpos = getFmaPos(loc, ruleargument)
      val oldExpr = seq.select_fpos(fpos)
      val newExprList = modifyFun(oldExpr, seq.remove_fpos(fpos), devinfo)
      val premises = { for (newExpr <- newExprList) yield { seq.repl(fpos, newExpr)} }
      val tree = TreeConstrs.mkvtree(seq, premises, Text(ruleName))
      Ruleresult(ruleName, tree, Refineredtype, ruleargument, Fmaposrestarg(fpos) , testres)
  }
  
  /**
   * An empty argument maps to position 1 on side loc. For example, an empty argument with Rightloc
   * selects the first succedent formula.
   */
  def getFmaPos(loc:Fmaloc, ruleArgument : Rulearg):Fmapos  = {
    val fpos = if(ruleArgument.emptyargp) Fmapos(loc, 1) else ruleArgument.thefmapos
    fpos
  }
  
  /**
   * Shortcuts with a fixed side: l variants use Leftloc and r variants Rightloc. The side only
   * matters as the default when the argument is empty.
   */
  def gen_l_rule_arg_nosplit (ruleName : String, modifyFun : ModifyFun) : RuleArgFun = gen_rule_arg_nosplit(Leftloc, ruleName, modifyFun)
  def gen_l_rule_arg (ruleName : String, modifyFun : ModifyFun) : RuleArgFun = gen_rule_arg(Leftloc, ruleName, modifyFun)
  def gen_r_rule_arg (ruleName : String, modifyFun : ModifyFun) : RuleArgFun = gen_rule_arg(Rightloc, ruleName, modifyFun)
  def gen_r_rule_arg_nosplit (ruleName : String, modifyFun : ModifyFun) : RuleArgFun = gen_rule_arg_nosplit(Rightloc, ruleName, modifyFun)  
  /**
   * Like gen_rule_arg, but each premise also receives the two variable lists returned alongside
   * its formula, and these are applied by repl_and_rename.
   */
  def gen_rule_rename_arg(loc:Fmaloc, ruleName : String, modifyRenameFun : ModifyRenameFun) : RuleArgFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, ruleargument : Rulearg) =>
      val fpos = getFmaPos(loc, ruleargument)
      val oldExpr = seq.select_fpos(fpos)
      val newExprandRenList = modifyRenameFun(oldExpr, seq.remove_fpos(fpos), devinfo)
      val premises = { for (newExprandRen <- newExprandRenList) yield { seq.repl_and_rename(fpos, newExprandRen._1, newExprandRen._2, newExprandRen._3)} }
      val tree = TreeConstrs.mkvtree(seq, premises , Text(ruleName))
      Ruleresult(ruleName, tree, Refineredtype, ruleargument, Fmaposrestarg(fpos) , testres)
  }
  /**
   * Same body as gen_rule_rename_arg.
   */
  def gen_rule_rename_arg_nosplit(loc:Fmaloc, ruleName : String, modifyRenameFun : ModifyRenameFun) : RuleArgFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, ruleargument : Rulearg) =>  
      val fpos = getFmaPos(loc, ruleargument)
      val oldExpr = seq.select_fpos(fpos)
      val newExprandRenList = modifyRenameFun(oldExpr, seq.remove_fpos(fpos), devinfo)
      val premises = { for (newExprandRen <- newExprandRenList) yield { seq.repl_and_rename(fpos, newExprandRen._1, newExprandRen._2, newExprandRen._3)} }
      val tree = TreeConstrs.mkvtree(seq, premises, Text(ruleName))
      Ruleresult(ruleName, tree, Refineredtype, ruleargument, Fmaposrestarg(fpos) , testres)
  }
  /**
   * Turns an argument-based rule into one that finds its own position. RuleIO.get_position
   * searches the chosen side with the predicate, and the index is wrapped as a Fmaposarg, so
   * ruleArgumentFun always gets a formula-position argument.
   */
  private def gen_rule(location : Fmaloc, ruleName : String, predicate : Predicate,  ruleArgumentFun : RuleArgFun) : RuleFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) =>
      val antsuc = if (location == Leftloc) seq.ant else seq.suc
      // The index is 1-based, matching Fmapos(loc, 1) meaning the first formula in getFmaPos.
      val pos = RuleIO.get_position(antsuc : List[Expr], ruleName : String, predicate(_:Expr, devinfo))
      val fpos = Fmapos(location, pos)
      ruleArgumentFun(seq, goalinfo, testres, devinfo, Fmaposarg(fpos))
  }

  /**
   * In this variant the Testresult found at the chosen formula replaces the one passed in, so the
   * rule works with the result of its own search.
   */
  private def gen_rule_testres(location : Fmaloc, ruleName : String, trpredicate : TrPredicate,  ruleArgumentFun : RuleArgFun) : RuleFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) =>
      // Only main goals are accepted; any other goal type throws fail.
      if (goalinfo.goaltype != Maingoaltype) throw fail
      // In the antecedent only the first antmainfmano formulas are searched, while the succedent
      // is searched in full.
      val antsuc = if (location==Leftloc) seq.ant.take(goalinfo.antmainfmano) else seq.suc
      val (pos, newTestres) = RuleIO.get_position_testres(antsuc : List[Expr], ruleName : String, trpredicate(_:Expr, seq, goalinfo, devinfo))
      val fpos = Fmapos(location, pos)
      ruleArgumentFun(seq, goalinfo, newTestres, devinfo, Fmaposarg(fpos))
  }
  
  /**
   * Public entry points that fix the side for gen_rule and gen_rule_testres.
   */
  def gen_rule_left(ruleName : String, predicate : Predicate, ruleResult : RuleArgFun) : RuleFun = gen_rule(Leftloc, ruleName, predicate, ruleResult)
  def gen_rule_left_testres(ruleName : String, trPredicate : TrPredicate, ruleResult : RuleArgFun) : RuleFun = gen_rule_testres(Leftloc, ruleName, trPredicate, ruleResult)
  def gen_rule_right(ruleName : String, predicate : Predicate, ruleResult : RuleArgFun) : RuleFun = gen_rule(Rightloc, ruleName, predicate, ruleResult)
  def gen_rule_right_testres(ruleName : String, trPredicate : TrPredicate, ruleResult : RuleArgFun) : RuleFun = gen_rule_testres(Rightloc, ruleName, trPredicate, ruleResult)
  /**
   * Searches both sides at once. get_position_both returns a single index that counts antecedent
   * formulas first and succedent formulas after them.
   */
  def gen_rule_both(ruleName : String, lpredicate : LPredicate, rule_arg_fun : RuleArgFun) : RuleFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) =>
      val antecedentFmaList = seq.ant
      val pos = RuleIO.get_position_both(antecedentFmaList, seq.suc, ruleName, lpredicate(_:Fmaloc,_:Expr, devinfo))
      // Example: with 3 antecedent formulas, pos 2 becomes Fmapos(Leftloc, 2) and pos 5 becomes
      // Fmapos(Rightloc, 2).
      val fpos = if(pos <= antecedentFmaList.length) Fmapos(Leftloc, pos) else Fmapos(Rightloc, pos - antecedentFmaList.length)
      rule_arg_fun(seq, goalinfo, testres, devinfo, Fmaposarg(fpos))
  }
  /**
   * Any predicate result except Notestres counts as a match. The testres passed in, not the
   * predicate's result, is forwarded to rule_arg_fun.
   */
  def gen_rule_both_ext(ruleName : String, ltrpredicate : LTrPredicate, rule_arg_fun : RuleArgFun) : RuleFun = {
    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) =>
      val antecedentFmaList = seq.ant
      val pos = RuleIO.get_position_both(antecedentFmaList, seq.suc, ruleName, (loc:Fmaloc, x:Expr) => ltrpredicate(loc, x, seq, goalinfo, devinfo) != Notestres)
      val fpos = if(pos <= antecedentFmaList.length) Fmapos(Leftloc, pos) else Fmapos(Rightloc, pos - antecedentFmaList.length)
      rule_arg_fun(seq, goalinfo, testres, devinfo, Fmaposarg(fpos))
  }
  
   // Produces one Goalinfo per premise: info rotated around the rule's formula position, tagged
   // with its 1-based premise number. Example: 2 premises give [rotated.setFromrule(1),
   // rotated.setFromrule(2)], and 0 premises give an empty list.
   def generic_update_fun(tree:Tree, info:Goalinfo, rest:Rulerestarg):List[Goalinfo] = {
    val thePos = rest.thefmaposrestarg
    for(n <- (List.range(1, tree.prems.length + 1 )) ) yield {(info.rotate_info (thePos::Nil)).setFromrule(n)}
  }
  
  
   // Asks the propositional simplifier whether the propositional part of the sequent implies expr.
   // It uses the datasimp simplifier data, the system options and the forward rules, and passes
   // dlprogp through.
   def logic_test_uniform(expr:Expr, seq : Seq, goalInfo : Goalinfo, devInfo : Devinfo, dlprogp : Boolean) : Testresult = {
         val si = devInfo.devinfosysinfo
	 val simpstuff = si.sysdatas.datasimp
	 /**
	  * Forward rules come from the simplifier data. The cut formulas come from the goal's
	  * "forward" heuristic info, with Nil as orl's alternative.
	  */
	 val caseforwardinfo = Forwardsimpinfo(simpstuff.forwardrules, orl(goalInfo.get_goal_heuristic_info("forward").cutfmalist, Nil))
         // Only formulas for which plfmap holds are kept on both sides, so the check runs on a
         // reduced sequent.
         val new_seq = TreeConstrs.mkseq(seq.ant.filter(_.plfmap), seq.suc.filter(_.plfmap))
         PLSimplifier.testSeqImpliesPhi(new_seq, expr , simpstuff, si.sysoptions,  caseforwardinfo, dlprogp)
  }
  
  /**
   * Applies the predicate through tryf to the first antmainfmano antecedent formulas, with
   * Notestres as orl's alternative; side goals give Notestres directly.
   */
  def gen_test_left_testres(trPredicate:TrPredicate) : RuleTestFun = {
    (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =>  
      if (!goalinfo.isMainGoal) Notestres
      else {
      val antecedentFmaList = seq.ant
      orl(tryf(trPredicate(_:Expr, seq, goalinfo, devinfo), antecedentFmaList.take(goalinfo.antmainfmano)),Notestres)
      }
  }
  /**
   * Succedent counterpart, which tests the whole succedent rather than a prefix.
   */
  def gen_test_right_testres(trPredicate:TrPredicate) : RuleTestFun = {
    (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =>  
      if (!goalinfo.isMainGoal) Notestres
      else orl(tryf(trPredicate(_:Expr, seq, goalinfo, devinfo), seq.suc),Notestres)
  }
  /**
   * Accepts an empty argument, which defaults to the first formula on location, or a formula
   * position on location. Positions on the other side and other argument kinds give Notestres, and
   * the predicate's Testresult is returned as is.
   */
  def gen_test_arg_testres(location:Fmaloc, trPredicate:TrPredicate) : RuleTestArgFun = {
    (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, ruleargument : Rulearg) => {

      if (goalinfo.goaltype != Maingoaltype) Notestres
      else 
	if (ruleargument.emptyargp || (ruleargument.fmaposargp && ruleargument.thefmapos.theloc == location)) 
	  orl(
      {
        val fpos = getFmaPos(location, ruleargument)
        val phi = seq.select_fpos(fpos)
        trPredicate(phi, seq, goalinfo, devinfo)
      },
      Notestres) 
	else Notestres
    }
  } 
  
  def gen_test_arg_left_testres(trPredicate:TrPredicate) : RuleTestArgFun = gen_test_arg_testres(Leftloc, trPredicate)
  def gen_test_arg_right_testres(trPredicate:TrPredicate) : RuleTestArgFun = gen_test_arg_testres(Rightloc, trPredicate)
  
  // Builds one premise per (new equations, new formula) pair. The new formula goes to the front of
  // the side given by fpos, and the equations are always appended to the antecedent. Example: fpos
  // on the right, pair ([e], p), rest_ant [a] and rest_suc [s] give a, e |- p, s.
  def make_new_goals (eqs_phis : List[(List[Expr], Expr)], fpos : Fmapos, rest_ant : List[Expr], rest_suc : List[Expr]) : List[Tree] =
  	for (p <- eqs_phis ) yield { p match {case (new_eqs, new_phi) =>
		val new_ant = (if ((fpos.theloc).leftlocp) (new_phi :: rest_ant) else rest_ant ) ::: new_eqs
  	 	val new_suc = if ((fpos.theloc).rightlocp) (new_phi :: rest_suc) else rest_suc
  	 	TreeConstrs.mkseq(new_ant, new_suc)
  	 	}}

  /* 
   * builds one goal for each pair of new antecedent and succedent formulas,
   * placing the new formulas between the two parts of the rest antecedent and succedent
   */
  def make_new_any_goals (new_fmas : List[(List[Expr], List[Expr])], rest_ant : (List[Expr],List[Expr]), rest_suc : (List[Expr],List[Expr])) : List[Tree] =
  	// Example: rest_ant ([a1],[a2]) with pair ([n],[]) gives the antecedent a1, n, a2 and leaves
  	// the succedent as rest_suc._1 followed by rest_suc._2.
  	for (p <- new_fmas ) yield { p match {case (new_ants, new_sucs) =>
		val new_ant = rest_ant._1 ::: new_ants ::: rest_ant._2
  	 	val new_suc = rest_suc._1 ::: new_sucs ::: rest_suc._2
  	 	TreeConstrs.mkseq(new_ant, new_suc)
  	 	}}

  // tests whether the formula selected by the rule argument is a good fma
  def generic_test_arg(is_good_fma:(Expr,Unitinfo) => Boolean)(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, args:Rulearg) : Testresult =
	  // The formula comes from get_rulearg_fma, and the test runs inside orl with Notestres as its
	  // alternative.
	  orl(
	  {
	    val unit_info = devinfo.devinfounitinfo
	    val phi = seq.get_rulearg_fma(args)
	    val res = is_good_fma(phi, unit_info)
	    if (res) Oktestres
	    else Notestres
	  }, Notestres)

  // like generic_test_arg, is_good_fma additionally gets whether the formula is in the antecedent
  def genericx_test_arg(is_good_fma:(Boolean,Expr,Unitinfo) => Boolean)(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, args:Rulearg) : Testresult =
	  orl(
	  {
	    val unit_info = devinfo.devinfounitinfo
	    val phi = seq.get_rulearg_fma(args)
	    val fpos = args.thefmapos
	    // The side flag is thefmapos.theloc.leftlocp, which is true for an antecedent position.
	    val res = is_good_fma(fpos.theloc.leftlocp, phi, unit_info)
	    if (res) Oktestres
	    else Notestres
	  }, Notestres)

	/*
	 * a generic test: does there exist a fma in seq suc or ant that is a good fma according to
	 * certain criterion 
	 * the first argument contains this criterion is_good_fma 
	 */
  def generic_test(is_good_fma:(Expr,Unitinfo) => Boolean)(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
	    val unit_info = devinfo.devinfounitinfo 
	    // Only main goals qualify, and only the first antmainfmano antecedent and first
	    // sucmainfmano succedent formulas are checked.
	    if ((goalinfo.goaltype==Maingoaltype) && (seq.ant.take(goalinfo.antmainfmano) ::: seq.suc.take(goalinfo.sucmainfmano)).exists(is_good_fma(_,unit_info))) Oktestres
  	    else Notestres; 
  }

  // Like generic_test, but the criterion gets true for antecedent formulas, false for succedent
  // ones, and no Unitinfo.
  def genericx_test(is_good_fma:(Boolean,Expr) => Boolean)(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
	    if ((goalinfo.goaltype==Maingoaltype) && (
	    (seq.ant.take(goalinfo.antmainfmano)).exists(is_good_fma(true,_)) || 
	    (seq.suc.take(goalinfo.sucmainfmano)).exists(is_good_fma(false,_)))) Oktestres
  	    else Notestres; 
  }
/* 
 * apply a rule to the fma in fpos, rest_fma is the list of the other fmas, rule_fun is returns
 * for fma the list of new fmas in place of fma together with a set of new equations for each premise
 */
  def genericx_rule_arg_fun_pos(rule_name:String, rule_fun:(Expr, Fmapos, List[Expr], Unitinfo) => List[(List[Expr], Expr)], seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = {
	    // get_fma_and_rest splits the sequent into the chosen formula and the remaining antecedent
	    // and succedent. rule_fun sees both rests concatenated, plus the unit info.
	    val fpos = args.thefmapos
	    val (fma, rest_ant, rest_suc) = fpos.get_fma_and_rest(seq)  
	    val rest_fma = rest_ant ::: rest_suc
	    val eqs_phis = rule_fun (fma, fpos, rest_fma, devinfo.devinfounitinfo)
	    // Premises are rebuilt by make_new_goals, so unlike gen_rule_arg the rewritten formula
	    // moves to the front of its side and the equations join the antecedent.
	    val new_seqs = make_new_goals (eqs_phis, fpos, rest_ant, rest_suc)
	    val res_tree = TreeConstrs.mkvtree(seq, new_seqs , Text(rule_name))
  	 	Ruleresult(rule_name, res_tree, Refineredtype, args, Fmaposrestarg(fpos) , testres)
  }

  /* 
   * apply a rule to the fma in fpos, rest_fma is the list of the other fmas, rule_fun is returns
   * for fma the list of new fmas in place of fma together with a set of new equations for each premise
   */
  def generic_rule_arg_fun_pos(rule_name:String, rule_fun:(Expr, Fmapos, List[Expr]) => List[(List[Expr], Expr)], seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = {
	    // Same as genericx_rule_arg_fun_pos, except that rule_fun gets no Unitinfo.
	    val fpos = args.thefmapos
	    val (fma, rest_ant, rest_suc) = fpos.get_fma_and_rest(seq)  
	    val rest_fma = rest_ant ::: rest_suc
	    val eqs_phis = rule_fun (fma, fpos, rest_fma)
	    val new_seqs = make_new_goals (eqs_phis, fpos, rest_ant, rest_suc)
	    val res_tree = TreeConstrs.mkvtree(seq, new_seqs , Text(rule_name))
  	 	Ruleresult(rule_name, res_tree, Refineredtype, args, Fmaposrestarg(fpos) , testres)
  }

  def generic_rule_arg_fun(rule_name:String, rule_fun:(Expr, List[Expr]) => List[(List[Expr], Expr)], seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = {
    // Adapts a position-free rule_fun by ignoring fpos.
    def rule_fun_1(fma:Expr, fpos:Fmapos, rest_fma:List[Expr]) : List[(List[Expr], Expr)] = rule_fun(fma, rest_fma)
    generic_rule_arg_fun_pos(rule_name, rule_fun_1, seq, goalinfo, testres, devinfo, args)
  }

  def genericx_rule_arg_fun (rule_name:String, rule_fun:(Expr, List[Expr], Unitinfo) => List[(List[Expr], Expr)], seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = {
    // The same adaptation, keeping the unit info.
    def rule_fun_1(fma:Expr, fpos:Fmapos, rest_fma:List[Expr], unit_info:Unitinfo) : List[(List[Expr], Expr)] = rule_fun(fma, rest_fma, unit_info)
    genericx_rule_arg_fun_pos(rule_name, rule_fun_1, seq, goalinfo, testres, devinfo, args)
  }

   // Curried form: fixing rule_name and rule_fun first yields a function with the RuleArgFun
   // shape.
   def generic_rule_arg(rule_name:String, rule_fun:(Expr, List[Expr]) => List[(List[Expr], Expr)])(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = 
     	generic_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)

   def genericx_rule_arg(rule_name:String, rule_fun:(Expr, List[Expr], Unitinfo) => List[(List[Expr], Expr)])(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = 
     	genericx_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)


   def generic_rule_arg_pos(rule_name:String, rule_fun:(Expr, Fmapos, List[Expr]) => List[(List[Expr], Expr)])(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = 
     	generic_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)

   def genericx_rule_arg_pos(rule_name:String, rule_fun:(Expr, Fmapos, List[Expr], Unitinfo) => List[(List[Expr], Expr)])(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = 
     	genericx_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)
   
   /* 
 * apply a rule to the fma in fpos, rest_fma is the list of the other fmas, rule_fun is returns
 * for fma the list of new fmas in place of fma together with a set of new equations for each premise
 */
  def generic_rule_pos(rule_name:String, is_good_fma:(Expr,Unitinfo) => Boolean, rule_fun:(Expr, Fmapos, List[Expr]) => List[(List[Expr], Expr)])(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo) : Ruleresult = {
	    // enumerate_fmas yields (formula, position) pairs for every qualifying formula. With
	    // exactly one candidate it is used directly; otherwise the user picks one from a button
	    // list.
	    val unit_info = devinfo.devinfounitinfo 
    	val posses = seq.enumerate_fmas (is_good_fma(_,unit_info))
    	val nas = OutputFunctions.format_fmas(fsts(posses))
  	val res = if (1 == nas.length) 1
		  else 	    	  
  	    	// The first component of print_buttonlist's result is used as a 1-based choice, hence
  	    	// res - 1 when indexing posses.
  	    	OutputFunctions.print_buttonlist(rule_name,Prettyprint.lformat("~A for which formula?",rule_name), nas)._1;
  	val arg = Fmaposarg(posses(res - 1)._2)
    	generic_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg)
  }   
  def genericx_rule_pos(rule_name:String, is_good_fma:(Expr,Unitinfo) => Boolean, rule_fun:(Expr, Fmapos, List[Expr], Unitinfo) => List[(List[Expr], Expr)])(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo) : Ruleresult = {
	    // Same selection flow as generic_rule_pos, but the unit info is handed on to rule_fun.
	    val unit_info = devinfo.devinfounitinfo 
    	val posses = seq.enumerate_fmas (is_good_fma(_,unit_info))
    	val nas = OutputFunctions.format_fmas(fsts(posses))
  	val res = if (1 == nas.length) 1
  	    	else OutputFunctions.print_buttonlist(rule_name,Prettyprint.lformat("~A for which formula?",rule_name), nas)._1;
  	val arg = Fmaposarg(posses(res - 1)._2)
    	genericx_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg)
  }

  def genericx_rule(rule_name:String, is_good_fma:(Expr,Unitinfo) => Boolean, rule_fun:(Expr, List[Expr], Unitinfo) => List[(List[Expr], Expr)]) :
    (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult = {
     	// Wraps a rule_fun that takes no position so it fits genericx_rule_pos; the result has the
     	// RuleFun shape.
     	def my_rule_fun(fma:Expr, f:Fmapos,rest_fma:List[Expr],unit_info:Unitinfo):List[(List[Expr], Expr)] = 
     	  rule_fun(fma, rest_fma, unit_info)

     	genericx_rule_pos(rule_name, is_good_fma, my_rule_fun)
   }

   

/*
 * a generic test: does there exist a fma in the antecedent (resp. succedent) that is a good fma
 * according to the criterion is_good_fma
 */
  def gany_left_test(is_good_fma:Expr => Boolean): (Seq, Goalinfo, Devinfo) => Testresult = 
	  (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =>  
	    // There is no main-goal check and the whole antecedent is searched, unlike generic_test.
	    if (seq.ant.exists(is_good_fma)) Oktestres
  	    else Notestres; 

  def gany_left_test_arg(is_good_fma:Expr => Boolean): (Seq, Goalinfo, Devinfo,Rulearg) => Testresult = 
	  (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, arg:Rulearg) =>
	  // Only a formula-position argument on the antecedent side reaches generic_test_arg, and the
	  // Unitinfo is dropped for the one-argument criterion.
	  if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp) 
	    generic_test_arg ((a:Expr, b:Unitinfo) => is_good_fma(a)) (seq, goalinfo, devinfo, arg)
  	  else Notestres; 

  def gany_right_test(is_good_fma:Expr => Boolean) :(Seq, Goalinfo, Devinfo) => Testresult= 
	  (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =>  
	    if (seq.suc.exists(is_good_fma)) Oktestres
  	    else Notestres; 

  def gany_right_test_arg(is_good_fma:Expr => Boolean): (Seq, Goalinfo, Devinfo,Rulearg) => Testresult = 
	  (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, arg:Rulearg) =>
	  // Succedent counterpart of gany_left_test_arg.
	  if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp) 
	    generic_test_arg ((a:Expr, b:Unitinfo) => is_good_fma(a)) (seq, goalinfo, devinfo, arg)
  	  else Notestres; 

  /* 
	 * apply a rule to the fma in fpos, rest_fma is the list of the other fmas, rule_fun is returns
	 * for fma the list of new fmas in place of fma together with a set of new equations for each premise
	 */
	  def gany_rule_arg_fun(rule_name:String, rule_fun:Expr => List[(List[Expr], List[Expr])], seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) : Ruleresult = {
		    // The rests come back as pairs of lists, which make_new_any_goals wraps around the new
		    // formulas. rule_fun sees only the formula, and each pair it returns holds the new
		    // antecedent and succedent formulas for one premise.
		    val fpos = args.thefmapos
			val (fma, rest_ants, rest_sucs) = fpos.get_any_fma_and_rest(seq)  
			val new_fmas = rule_fun (fma)
			val new_seqs = make_new_any_goals (new_fmas, rest_ants, rest_sucs)
			val res_tree = TreeConstrs.mkvtree(seq, new_seqs , Text(rule_name))
	  	 	Ruleresult(rule_name, res_tree, Refineredtype, args, Fmaposrestarg(fpos) , testres)
	  }

   	// Curried to the RuleArgFun shape.
   	def gany_rule_arg(rule_name:String, rule_fun:Expr => List[(List[Expr], List[Expr])]):(Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult = 
	 	(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo, args:Rulearg) =>
	 	  gany_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)

	 /*
	 * given a criterion taken by test (the second argument) and 
	 * take the new equations obtained by applying rules to the premise
	 * create new premises, attach new equations to them and mk a new tree
	 */
   	
   	def gany_left_rule(rule_name:String, is_good_fma:Expr => Boolean, rule_fun:Expr => List[(List[Expr], List[Expr])]) :
   	(Seq, Goalinfo, Testresult, Devinfo) => Ruleresult = {
   		(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo) =>
	    	// enumerate_left_fmas limits the candidates to the antecedent; the choice then works
	    	// as in generic_rule_pos.
	    	val posses = seq.enumerate_left_fmas (is_good_fma)
	    	val nas = OutputFunctions.format_fmas(fsts(posses))
	  	val res = if (1 == nas.length) 1
	  	    	else OutputFunctions.print_buttonlist(rule_name,Prettyprint.lformat("~A for which formula?",rule_name), nas)._1;
	  	val arg = Fmaposarg(posses(res - 1)._2)
	    	gany_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg)
  	}

   	def gany_right_rule(rule_name:String, is_good_fma:Expr => Boolean, rule_fun:Expr => List[(List[Expr], List[Expr])]) :
   	(Seq, Goalinfo, Testresult, Devinfo) => Ruleresult = {
   		(seq:Seq, goalinfo:Goalinfo, testres : Testresult, devinfo:Devinfo) =>
	    	// Succedent counterpart, with candidates taken from enumerate_right_fmas.
	    	val posses = seq.enumerate_right_fmas (is_good_fma)
	    	val nas = OutputFunctions.format_fmas(fsts(posses))
	  	val res = if (1 == nas.length) 1
	  	    	else OutputFunctions.print_buttonlist(rule_name,Prettyprint.lformat("~A for which formula?",rule_name), nas)._1;
	  	val arg = Fmaposarg(posses(res - 1)._2)
	    	gany_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg)
  	}

}
