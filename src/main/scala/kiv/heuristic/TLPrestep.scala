/*
 * Groups temporal-logic program rules into lists by whether they take a step and whether they
 * split the goal, and offers heuristics that apply the first fitting rule to a program formula of
 * the current goal. Each h_ method lists the positions of program formulas among the main formulas
 * via prestep_all_progposses, and picks the left or right rule list by the position's side. It
 * then tries the rules in order and hands the first one whose argument check passes to
 * HeuristicSwitch.heu_switch. The split and unwind heuristics also skip a rule already recorded
 * with the same program in the goal's heuristic info. h_tl_prefix_cut instead cuts on the test of
 * a prefix formula that the simplifier can decide neither way.
 */
package kiv.heuristic

import kiv.expr.Exprfuns.mkneg
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.proof.TreeConstrs.mkseq
import kiv.tlrule.TLRules
import kiv.rule.{Anyrule, Fmaarg, Fmapos, Fmaposarg, Leftloc, Notestres, Oktestres, Rightloc, Rule, Rulearg}
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.{Brancherror, StringFct}
import kiv.util.Primitive._
import kiv.simplifier.Forwardsimpinfo
import kiv.simplifier.PLSimplifier.testSeqImpliesPhi

/*Dinge, die man pruefen sollte: Wird irgendein sinnvoller Fortschritt mit dieser Heuristik gemacht?
Nicht im zyklus laufen.
 */

object TLPrestep {
  /**
   * Names carry no side suffix; get_left_rules and get_right_rules append " left" or " right" for
   * the lookup, so "tl let*" is found as "tl let* left" and "tl let* right".
   */
  val nostep_nosplit_rule_names : List[String] = List("tl if* positive", "tl if* negative",
                                                      "tl while* exit", "tl let*", "tl or*",
                                                      "tl ipar", "tl nfipar")
  /**
   * Built when the object is initialised; a name with no matching rule in TLRules.all_tl_rules
   * throws Brancherror at that point, so each entry must exist in the side form it is looked up
   * in.
   */
  val nostep_nosplit_left_rules :  List[Anyrule] = get_left_rules(nostep_nosplit_rule_names)
  val nostep_nosplit_right_rules : List[Anyrule] = get_right_rules(nostep_nosplit_rule_names)

  val nostep_split_rule_names : List[String] = List("tl choose*", "tl if*",  "tl or* split",
                                                    "tl ipar split", "tl nfipar split", "tl atomic", "tl assert")
  /**
   * Full rule names with both suffixes, all left forms first, e.g. "tl atomic left" and later "tl
   * atomic right".
   */
  val all_tl_split_rule_names = nostep_split_rule_names.map(_+" left") ::: nostep_split_rule_names.map(_+" right")
  val nostep_split_left_rules : List[Anyrule] = get_left_rules(nostep_split_rule_names)
  /**
   * Only the right list starts with "rg invariant right", so that rule is tried before every other
   * right split rule; the left list has no such entry.
   */
  val nostep_split_right_rules : List[Anyrule] = get_right_rules("rg invariant"::nostep_split_rule_names)

  val step_nosplit_rule_names : List[String] = List("tl assign", "tl skip",  "tl while exit", "tl if positive"
                                              , "tl if negative", "tl let", "tl or")
  val step_nosplit_left_rules :  List[Anyrule] = get_left_rules(step_nosplit_rule_names)
  val step_nosplit_right_rules : List[Anyrule] = get_right_rules(step_nosplit_rule_names)

  val step_split_rule_names  : List[String] = List("tl choose","tl if","tl or split")
  val step_split_left_rules: List[Anyrule]   = get_left_rules(step_split_rule_names)
  val step_split_right_rules: List[Anyrule]  = get_right_rules(step_split_rule_names)

  val prestep_unwind_rule_names : List[String] = List("tl while unwind","tl while* unwind",
                                                      "tl while", "tl while*", "tl await")
  val all_tl_unwind_rule_names = prestep_unwind_rule_names.map(_+" left") ::: prestep_unwind_rule_names.map(_+" right")

  val prestep_unwind_left_rules : List[Anyrule] = get_left_rules(prestep_unwind_rule_names)
  val prestep_unwind_right_rules : List[Anyrule]  = get_right_rules(prestep_unwind_rule_names)

  private def get_right_rules(rulenames : List[String]) : List[Anyrule] = get_rules(rulenames," right")
  private def get_left_rules(rulenames : List[String]) : List[Anyrule] = get_rules(rulenames, " left")

  /**
   * Keeps the order of rulenames, which is the order the heuristics try the rules in.
   */
  private def get_rules(rulenames : List[String], rule_postfix : String) : List[Anyrule] =
  {
    for(rule_name <- rulenames) yield
      {
          val search_rule_name = StringFct.concat(List(rule_name, rule_postfix))
          val ruleOpt = TLRules.all_tl_rules.find(_.name==search_rule_name)
          ruleOpt.getOrElse(throw new Brancherror)
      }
  }

  /**
   * Returns 1-based positions of temporal program formulas among the first antmainfmano antecedent
   * and sucmainfmano succedent formulas, interleaved by index. Example: antno=2, sucno=1 and all
   * three formulas programs gives Left 1, Right 1, Left 2.
   */
  def prestep_all_progposses(seq : Seq, goalinfo : Goalinfo) : List[Fmapos] =
  {
    val antno =  goalinfo.antmainfmano()
    val sucno =  goalinfo.sucmainfmano()
    var restant : List[kiv.expr.Fma] = seq.ant
    var restsuc : List[kiv.expr.Fma] = seq.suc
    var curpos = 1
    val lb = new scala.collection.mutable.ListBuffer[Fmapos]()
    // Loops up to the larger of the two counts; each side advances only while its own count is not
    // exceeded.
    while (curpos<=antno || curpos<=sucno) {
      if (curpos <= antno) {
        val hdant = restant.head
        restant = restant.tail
        if (hdant.tlprogfmap) lb += new Fmapos(Leftloc,curpos)
      }
      if (curpos <= sucno) {
        val hdsuc = restsuc.head
        restsuc = restsuc.tail
        if (hdsuc.tlprogfmap) lb += new Fmapos(Rightloc,curpos)
      }
      curpos+=1
    }
    lb.toList
  }

  /* Applies the first rule of red_list whose argument check succeeds at fposarg */
  @scala.annotation.tailrec
  def heu_prestep_h(red_list : List[Anyrule], seq : Seq, goalinfo : Goalinfo,
                    devinfo : kiv.kivstate.Devinfo, fposarg : Rulearg, heuname : String) : kiv.kivstate.Devinfo =
    (red_list, seq, goalinfo, devinfo, fposarg) match
    {
      // No rule in the list fits at this position; fail lets the caller move on.
      case (List(), _, _, _, _) => fail
      case (redu :: redulist, seq, goalinfo, devinfo, fposarg) =>
        val red_test = (seq1 : Seq, goalinfo1 : Goalinfo, devinfo1 : kiv.kivstate.Devinfo, args : Rulearg) =>
          redu.checkArguments(seq1, goalinfo1, devinfo1, args)
        val red_step = redu.asInstanceOf[Rule]
        val test_res = red_test(seq, goalinfo, devinfo, fposarg)
        // A notestres result means the rule does not apply here; any other result is passed on
        // with the rule name and position to heu_switch.
        if (!test_res.notestresp)
          HeuristicSwitch.heu_switch(redu.name, Some(fposarg), Some(test_res), heuname, seq :Seq, goalinfo, devinfo)
        else heu_prestep_h(redulist, seq, goalinfo, devinfo, fposarg, heuname)
    }

  /* Like heu_prestep_h, but skips rules already applied to the same program under this heuristic */
  def heu_prestep_prog_once(red_list : List[Anyrule], seq : Seq, goalinfo : Goalinfo,
                    devinfo : kiv.kivstate.Devinfo, fposarg : Rulearg, heuname : String) : kiv.kivstate.Devinfo =
    (red_list, seq, goalinfo, devinfo, fposarg) match
    {
      case (List(), _, _, _, _) => fail
      case (redu :: redulist, seq, goalinfo, devinfo, fposarg) =>
        val red_test = (seq1 : Seq, goalinfo1 : Goalinfo, devinfo1 : kiv.kivstate.Devinfo, args : Rulearg) =>
          redu.checkArguments(seq1, goalinfo1, devinfo1, args)
        val red_step = redu.asInstanceOf[Rule]
        val test_res = red_test(seq, goalinfo, devinfo, fposarg)
        if (test_res.notestresp)
          heu_prestep_prog_once(redulist, seq, goalinfo, devinfo, fposarg, heuname)
      else
        {
          val phi = seq.select_fpos(fposarg.thefmapos)
          // The record is keyed on the program, so a position that holds no program formula cannot
          // be checked against it and the rule is skipped.
          if (!phi.tlprogfmap) heu_prestep_prog_once(redulist, seq, goalinfo, devinfo, fposarg, heuname) else
          {
            val rulenameprog = (redu.name, phi.prog)
            // Pairs already recorded under heuname for this goal, with List() as the fallback when
            // orl gets no list.
            val rnplist = orl(goalinfo.get_goal_heuristic_info(heuname).rulenameproglist,List())
            // Skipping a recorded pair keeps the same rule from being applied again to the same
            // program, e.g. unwinding one loop over and over.
            if (rnplist.contains(rulenameprog)) heu_prestep_prog_once(redulist, seq, goalinfo, devinfo, fposarg, heuname) else
            HeuristicSwitch.heu_switch(redu.name, Some(fposarg), Some(test_res), heuname, seq :Seq, goalinfo, devinfo)
          }
        }
    }

  def h_tl_nostep_nosplit(seq : Seq, goalinfo : Goalinfo, devinfo : kiv.kivstate.Devinfo) =
  {
    val allfposses = prestep_all_progposses(seq, goalinfo)
    // The rules are tried under the heuristic name "tl nosplit"; no per-program record is
    // consulted.
    tryf((fpos : Fmapos) => heu_prestep_h( if (fpos.theloc.leftlocp) nostep_nosplit_left_rules else nostep_nosplit_right_rules
                                                         , seq, goalinfo, devinfo, Fmaposarg(fpos), "tl nosplit"), allfposses)
  }

  def h_tl_nostep_split(seq : Seq, goalinfo : Goalinfo, devinfo : kiv.kivstate.Devinfo) =
  {
    val allfposses = prestep_all_progposses(seq, goalinfo)
    // Uses the once-per-program variant, checking pairs recorded under "tl split".
    tryf((fpos : Fmapos) => heu_prestep_prog_once( if (fpos.theloc.leftlocp) nostep_split_left_rules else nostep_split_right_rules
                                                , seq, goalinfo, devinfo, Fmaposarg(fpos), "tl split"), allfposses)
  }

  def h_tl_step_nosplit(seq : Seq, goalinfo : Goalinfo, devinfo : kiv.kivstate.Devinfo) =
  {
    val allfposses = prestep_all_progposses(seq, goalinfo)
    tryf((fpos : Fmapos) => heu_prestep_h( if (fpos.theloc.leftlocp) step_nosplit_left_rules else step_nosplit_right_rules
                                                                      , seq, goalinfo, devinfo, Fmaposarg(fpos), "tl step nosplit"), allfposses)
  }

  def h_tl_step_split(seq : Seq, goalinfo : Goalinfo, devinfo : kiv.kivstate.Devinfo) =
  {
    val allfposses = prestep_all_progposses(seq, goalinfo)
    // Split rules that take a step still use plain heu_prestep_h, so no per-program record is
    // consulted.
    tryf((fpos : Fmapos) => heu_prestep_h( if (fpos.theloc.leftlocp) step_split_left_rules else step_split_right_rules
                                                                      , seq, goalinfo, devinfo, Fmaposarg(fpos), "tl step split"), allfposses)
  }

  def h_tl_unwind(seq : Seq, goalinfo : Goalinfo, devinfo : kiv.kivstate.Devinfo) =
    {
      val allfposses = prestep_all_progposses(seq, goalinfo)
      // Unwind rules go through the once-per-program variant under "tl unwind", so a rule is
      // skipped for a program already paired with it there.
      tryf((fpos : Fmapos) => heu_prestep_prog_once( if (fpos.theloc.leftlocp) prestep_unwind_left_rules else prestep_unwind_right_rules
                                                          , seq, goalinfo, devinfo, Fmaposarg(fpos), "tl unwind"), allfposses)
    }

  // cuts the test of a prefix formula in the succedent when the simplifier can decide it neither way
  def h_tl_prefix_cut(seq : Seq, goalinfo : Goalinfo, devinfo : kiv.kivstate.Devinfo) =
  {
    // Only main goals are handled.
    if (goalinfo.goaltype != Maingoaltype) fail
    // The first prefix formula in the succedent; its second subformula is the test to cut on.
    val phi = find((x: kiv.expr.Expr) => x.tlprefixp,seq.suc)
    val test = phi.fma2
    // Goes on only when the antecedent holds an until formula whose second subformula equals that
    // same test.
    if (!seq.ant.exists((x) => x.untilp && x.fma2==test)) fail
    val new_ant = seq.maingoal_get_sides(goalinfo)
    // Side formulas of the main goal as antecedent and an empty succedent, so the simplifier asks
    // whether the context alone implies the test or its negation.
    val testseq =  mkseq(new_ant,Nil)
    val sysinfo = devinfo.devinfosysinfo
    val simpstuff = sysinfo.sysdatas.datasimp
    val syoptions = sysinfo.sysoptions
    simpstuff.selvt
    // Forward simplification starts from the forward rules plus the cut formulas recorded under
    // the "forward" heuristic info.
    val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist,List()))
    val postest = orl(testSeqImpliesPhi(testseq,test,simpstuff,syoptions,initialforwardinfo,false),Notestres)
    val negtest = orl(testSeqImpliesPhi(testseq,mkneg(test),simpstuff,syoptions,initialforwardinfo,false),Notestres)
    // If either direction is decided, a cut would add nothing, so fail; only when both checks give
    // notestres is the cut issued with Oktestres.
    if (!postest.notestresp || !negtest.notestresp) fail else
      HeuristicSwitch.heu_switch("cut formula", Some(Fmaarg(test)), Some(Oktestres) , "tl prefix cut", seq, goalinfo, devinfo)
  }
}
