/*
 * Applies a named proof rule to the first premise of a goal tree on behalf of a heuristic. Each
 * apply path looks up the rule, takes a supplied test result or runs the rule's check, stops when
 * the test fails, calls restore_linex for the rule, applies it and passes the result through
 * Update.UPDATE. heu_switch_apply splices the resulting subtree into the given tree and returns it
 * with a stop flag. heu_switch_apply_and_update instead stores the new tree in the devinfo at the
 * goal's path, and also accepts DevinforuleWrapper rules that return a devinfo directly.
 */
package kiv.heuristic

import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule._
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.gui.IOFunctions._
import kiv.kivstate._
import kiv.util.Usererror

/* Trying to use a rule with given arguments (or rule and name and tes). */

object HeuristicSwitch {

  /**
   * With silentp false and errorp true, a missing rule prints an error and a failed test throws a
   * Usererror naming the goal; with silentp true or errorp false, both cases call fail. The
   * Boolean result is the stop flag reported by Update.UPDATE.
   */
  def heu_switch_apply (rule_name:String, optrule_arg:Option[Rulearg], opttest_res:Option[Testresult], heu_name:String,
                        opttest_fun:Option[Ruleresult=>Unit], silentp:Boolean, errorp:Boolean,
                        tree:Tree, info:Goalinfo, devinfo:Devinfo) : (Treeinfo,Boolean) = {
    // The rule works on premise 1 only; the combine call below replaces that same premise with the
    // rule's result.
    val seq=tree.prem(1)
    val sysinfo=devinfo.devinfosysinfo
    val the_rule=orl({KivRules.get_rule(rule_name, sysinfo.allrulebags)},
         {if (silentp || !errorp) fail else
          print_error_anyfail(lformat("~A: Can't find rule ~A.", heu_name, rule_name))})
    val base = devinfo.devinfobase
    val testres =
      // A supplied test result is used as is, so neither check nor checkArguments runs.
      if(opttest_res.nonEmpty) opttest_res.get
      else if (optrule_arg.nonEmpty) the_rule.checkArguments(seq, info, devinfo, optrule_arg.get)
      else the_rule.check(seq, info, devinfo)
    if (testres.notestresp) {
      if(!silentp && errorp) {
        throw new Usererror(List(
          if(optrule_arg.nonEmpty)
            xformat("~A: Rule test returned false.~%Cannot apply ~A with arguments~%~A." +
	                "~2%Current goal:~2%~A", heu_name, rule_name, pp_rulearg(optrule_arg.get), seq)
          else
            xformat("~A: Rule test returned false.~%Cannot apply ~A.~2%Current goal:~2%~A",
                    heu_name, rule_name, seq)))
      } else if (silentp || !errorp) fail
      else
        print_error_fail(
          if(optrule_arg.nonEmpty)
            xformat("~A: Rule test returned false.~%Cannot apply ~A with arguments~%~A." +
	                "~2%Current goal:~2%~A", heu_name, rule_name, pp_rulearg(optrule_arg.get), seq)
          else
            xformat("~A: Rule test returned false.~%Cannot apply ~A.~2%Current goal:~2%~A",
                    heu_name, rule_name, seq))
    }
    sysinfo.restore_linex(rule_name)

    // Arguments select the non-interactive apply; without them the rule may ask the user for
    // input.
    val res = try {
      if (optrule_arg.nonEmpty) the_rule.noninteractiveApply(seq, info, testres, devinfo, optrule_arg.get)
      else the_rule.interactiveApply(seq, info, testres, devinfo)
    } catch {
      // A user error from the rule becomes a plain fail, so the caller gets a failure with no
      // message.
      case _: Usererror =>  fail
    }

    // The optional test function sees the raw rule result before its reduction type is checked.
    if(opttest_fun.nonEmpty) opttest_fun.get.apply(res)
    // Only refining reductions are accepted; any other reduction type is reported as an error.
    if(!res.ruleredtype.refineredtypep)
      print_error_fail(xformat("heu-switch-apply: a rule shouldn't ~\n                         return a ~A, but only a refineredtype.~%~A: ~A~A.",
			                        res.ruleredtype,heu_name, rule_name, pp_rulearg_plus(rule_name, if(optrule_arg.nonEmpty) optrule_arg.get else Emptyarg, seq)))

    // UPDATE turns the rule result into a subtree, the goal infos for its new premises, and the
    // stop-button flag.
    val (restree,new_infos,stopbuttonpressed) = Update.UPDATE (heu_name, res, info, the_rule.update _, sysinfo, base)
    val new_tree = orl(tree.combine (1, restree),
                       print_error_anyfail("Combine failed in heuristic-switch"))
    (Treeinfo(new_tree, new_infos), stopbuttonpressed )
  }

  def heu_switch_apply_and_update(rule_name:String, optrule_arg:Option[Rulearg], opttest_res:Option[Testresult], heu_name:String,
                                  opttest_fun:Option[Ruleresult=>Unit], silentp:Boolean, errorp:Boolean,
                                  tree:Tree, info:Goalinfo, devinfo:Devinfo):Devinfo =
  {
    val sysinfo=devinfo.devinfosysinfo
    // get_any_rule is used here, so the lookup can also return a DevinforuleWrapper, which is
    // handled below.
    val the_rule=orl({KivRules.get_any_rule(rule_name, sysinfo.allrulebags)},
         {if (silentp || !errorp) fail else
          print_error_anyfail(lformat("~A: Cannot find rule ~A.", heu_name, rule_name))})
    val seq=tree.prem(1)
    val base = devinfo.devinfobase
    val testres = if(opttest_res.nonEmpty) opttest_res.get
                  else if (optrule_arg.nonEmpty) the_rule.checkArguments(seq, info, devinfo, optrule_arg.get)
                  else the_rule.check(seq, info, devinfo)

    if (testres.notestresp) {
       if(!silentp && errorp) {
        throw new Usererror(List(
	      if(optrule_arg.isEmpty)
          xformat("~A: Rule test returned false.~%Cannot apply ~A~2%Current goal:~2%~A",
            heu_name, rule_name, seq)
	      else
          xformat("~A: Rule test returned false.~%Cannot apply ~A with arguments~%~A." +
	            "~2%Current goal:~2%~A", heu_name, rule_name, pp_rulearg(optrule_arg.get), seq)))
      } else if (silentp || !errorp) fail
      else if(optrule_arg.isEmpty)
              print_error_fail(xformat("~A: Rule test returned false.~%Cannot apply ~A~2%Current goal:~2%~A",
                heu_name, rule_name, seq))
        else print_error_fail(xformat("~A: Rule test returned false.~%Cannot apply ~A with arguments~%~A." +
	                      "~2%Current goal:~2%~A", heu_name, rule_name, pp_rulearg(optrule_arg.get), seq))
    }

    sysinfo.restore_linex(rule_name)

    the_rule match {
      // A wrapper produces the new devinfo itself, so UPDATE, the test function and the stop flag
      // are all skipped for it.
      case wrapper: DevinforuleWrapper =>
        try {
          val devinfo1 = if(optrule_arg.nonEmpty) wrapper.apply(seq,info,testres,devinfo,optrule_arg.get)
          else wrapper.interactiveApply(seq,info,testres,devinfo)
          devinfo1
        } catch { case x : Usererror => if(silentp) fail else print_error_anyfail(xformat("~A", x))
        }
      // Unlike heu_switch_apply, a rule error is printed as a message unless silentp is set.
      case r: Rule =>
        val res = try {if(optrule_arg.nonEmpty) r.noninteractiveApply(seq,info,testres,devinfo,optrule_arg.get)
                            else r.interactiveApply(seq,info,testres,devinfo)
                    } catch { case x : Usererror => if(silentp) fail else print_error_anyfail(xformat("~A", x))
                    }
        if(opttest_fun.nonEmpty) opttest_fun.get.apply(res)
        if(!res.ruleredtype.refineredtypep)
          print_error_fail(xformat("heu-switch-apply: a rule shouldn't ~\n                                     return a ~A, but only a refineredtype.~%~A: ~A~A.",
	                          res.ruleredtype,heu_name, rule_name, pp_rulearg_plus(rule_name, if(optrule_arg.isEmpty) Emptyarg else optrule_arg.get, seq)))

        // This tree is the subtree returned by UPDATE and hides the tree parameter from here on.
        val (tree,new_infos,stopbuttonpressed) = Update.UPDATE (heu_name, res, info, r.update _, sysinfo, base)
        // The subtree is rebuilt from its second conclusion, premises and comment before it is
        // stored.
        val new_tree = mkvtree(tree.concl_2, tree.prems, tree.comment)
        // The rebuilt tree replaces the goal at info.goaltreepath inside the devinfo.
        val devinfo0 = devinfo.update_treeinfo(Treeinfo(new_tree, new_infos), info.goaltreepath)
        // When the stop button was pressed during the update, the devinfo is also marked as
        // stopped.
        if(stopbuttonpressed) devinfo0.update_devinfo_on_stop
        else  devinfo0
    }
  }

  def heu_switch(rule_name:String, optrule_arg:Option[Rulearg], opttest_res:Option[Testresult], heu_name:String,
		             tree:Tree, info:Goalinfo, devinfo:Devinfo):Devinfo =
    // Never silent and with errors enabled, so a failed rule test reaches the user as a Usererror.
    heu_switch_apply_and_update(rule_name, optrule_arg, opttest_res, heu_name, None, false, true, tree, info, devinfo)

  def exists_goal_heuristic_info (name:String, goalinfo:Goalinfo) =
    // True when looking up the named heuristic info for the goal succeeds, false when that lookup
    // fails.
    orl ({goalinfo.get_goal_heuristic_info(name); true}, false)

  def heu_apply(rule_name:String, heu_name:String, seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo):Devinfo =
    // Silent, with no arguments or preset test result, so every failure, including a failed rule
    // test, ends in fail.
    heu_switch_apply_and_update(rule_name, None, None, heu_name, None, true, true, seq, goalinfo, devinfo)

 }
