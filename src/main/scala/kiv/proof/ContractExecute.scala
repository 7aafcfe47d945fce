package kiv.proof

import kiv.expr._
import kiv.heuristic.HeuristicSwitch
import kiv.kivstate.Devinfo
import kiv.prog.{Anydeclaration, Call}
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.{fail, orl}

/**
 * Using the contract (precondition pre, postcondition post) of a called procedure instead of its
 * body. For a leading call p(args) of a box or diamond formula, with the formal parameters
 * replaced by the actual ones:
 *  - contract call left / right: two premises, Gamma |- pre, Delta, and the goal after the call:
 *    the formulas that do not mention variables changed by the call, post, and [rest]phi in
 *    place of the call formula;
 *  - execute call: the same, when the simplifier shows pre, with the second premise only; or, for
 *    a deterministic procedure, with a diamond <p(args)> post of the antecedent (an instance of the
 *    induction hypothesis, say) as its contract, whose precondition is true.
 * The value arguments must not mention the changed variables.
 */
object ContractExecute {

  private def leading_call(phi : Expr) : Option[Call] = CallRule.leading_call(phi)

  private def declaration(call : Call, devinfo : Devinfo) : Option[Anydeclaration] =
    devinfo.devinfounit.specdecls.find(d => orl(d.declproc == call.proc, false))

  /**
   * Precondition, postcondition and the variables changed by the call, for the actual parameters.
   */
  private def contract_of(call : Call, devinfo : Devinfo) : Option[(Expr, Expr, List[Xov])] =
    declaration(call, devinfo).flatMap { d =>
      if (d.pre == GlobalSig.true_op && d.post == GlobalSig.true_op) None
      else orl({
        val fpl = d.declprocdecl.fpl
        val apl = call.apl
        if (!apl.avalueparams.forall(_.exprp)) None
        else {
          val formals = fpl.fvalueparams ::: fpl.fvarparams ::: fpl.foutparams
          val actuals = apl.avalueparams.map(_.asInstanceOf[Expr]) ::: apl.avarparams ::: apl.aoutparams
          val args = (apl.avarparams ::: apl.aoutparams).collect { case x : Xov => x }
          // besides its var and out arguments the call changes the (state) variables its body assigns
          val changed = args ::: d.declprocdecl.prog.asgvars.filterNot(formals.contains)
          if (formals.length != actuals.length || args.length != apl.avarparams.length + apl.aoutparams.length) None
          else if (apl.avalueparams.exists(_.asInstanceOf[Expr].free.exists(changed.contains))) None
          else Some((d.pre.subst(formals, actuals, true, false), d.post.subst(formals, actuals, true, false), changed))
        }
      }, None)
    }

  /**
   * The contract of the call from a diamond of the antecedent with the call as its program, if the
   * procedure is deterministic: the call ends in a state where its postcondition holds.
   */
  private def antecedent_contract(call : Call, seq : Seq, devinfo : Devinfo) : Option[(Expr, Expr, List[Xov])] =
    if (!call.proc.determp) None
    else seq.ant.find(psi => psi.diap && psi.exceptions == ExceptionSpecification.default_dia && psi.prog == call).flatMap { psi =>
      declaration(call, devinfo).flatMap(d => orl({
        val fpl = d.declprocdecl.fpl
        val args = (call.apl.avarparams ::: call.apl.aoutparams).collect { case x : Xov => x }
        val changed = args ::: d.declprocdecl.prog.asgvars.filterNot((fpl.fvalueparams ::: fpl.fvarparams ::: fpl.foutparams).contains)
        if (args.length != call.apl.avarparams.length + call.apl.aoutparams.length) None
        else Some((GlobalSig.true_op, psi.fma, changed))
      }, None))
    }

  private def execution_contract(call : Call, seq : Seq, devinfo : Devinfo) : Option[(Expr, Expr, List[Xov])] =
    antecedent_contract(call, seq, devinfo).orElse(contract_of(call, devinfo))

  private def contract_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    leading_call(phi).exists(c => contract_of(c, devinfo).isDefined)

  /**
   * The goal after the call (see above).
   */
  private def after_call(seq : Seq, fpos : Fmapos, phi : Expr, post : Expr, changed : List[Xov]) : Seq = {
    val rest = seq.remove_fpos(fpos)
    val unchanged = (fma : Expr) => !fma.free.exists(changed.contains)
    val newphi = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
    if (fpos.theloc.leftlocp) mkseq(post :: newphi :: rest.ant.filter(unchanged), rest.suc.filter(unchanged))
    else mkseq(post :: rest.ant.filter(unchanged), newphi :: rest.suc.filter(unchanged))
  }

  private def contract_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                             devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    val call = leading_call(phi).getOrElse(fail)
    val (pre, post, changed) = contract_of(call, devinfo).getOrElse(fail)
    val precond = mkseq(seq.ant, pre :: seq.suc)
    val tree = mkvtree(seq, List(precond, after_call(seq, fpos, phi, post, changed)), Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  def contract_call_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_right(contract_pred)(seq, goalinfo, devinfo)
  def contract_call_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_left((phi : Expr, d : Devinfo) => contract_pred(phi, d) && !phi.boxp)(seq, goalinfo, devinfo)
  def contract_call_r_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(contract_pred)(seq, goalinfo, devinfo, arg)
  def contract_call_l_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left((phi : Expr, d : Devinfo) => contract_pred(phi, d) && !phi.boxp)(seq, goalinfo, devinfo, arg)
  def contract_call_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    contract_rule_arg(Rightloc, "contract call right")(seq, goalinfo, testres, devinfo, arg)
  def contract_call_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    contract_rule_arg(Leftloc, "contract call left")(seq, goalinfo, testres, devinfo, arg)
  def contract_call_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("contract call right", contract_pred, contract_call_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def contract_call_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("contract call left", (phi : Expr, d : Devinfo) => contract_pred(phi, d) && !phi.boxp,
                                contract_call_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- execute call ------------------------- */

  private def execute_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    leading_call(phi).flatMap(c => execution_contract(c, seq, devinfo)) match {
      case None => Notestres
      case Some((pre, _, _)) => RuleGenerator.logic_test_uniform(pre, seq, goalinfo, devinfo, true)
    }

  def execute_call_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(execute_pred)(seq, goalinfo, devinfo)

  def execute_call_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(execute_pred)(seq, goalinfo, devinfo, arg)

  def execute_call_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(Rightloc, arg)
    val phi = seq.select_fpos(fpos)
    val call = leading_call(phi).getOrElse(fail)
    val (_, post, changed) = execution_contract(call, seq, devinfo).getOrElse(fail)
    val tree = mkvtree(seq, List(after_call(seq, fpos, phi, post, changed)), Text("execute call"))
    Ruleresult("execute call", tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  def execute_call_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("execute call", execute_pred, execute_call_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * Heuristic "contract and execute": executes a call of the succedent whose precondition the
   * simplifier shows, otherwise applies the contract to the first call with a contract.
   */
  def h_contract_execute(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    if (goalinfo.goaltype != Maingoaltype) fail
    val exectest = orl(execute_call_test(seq, goalinfo, devinfo), Notestres)
    if (!exectest.notestresp)
      HeuristicSwitch.heu_switch("execute call", None, Some(exectest), "contract and execute", seq, goalinfo, devinfo)
    else {
      val pos = seq.suc.indexWhere(contract_pred(_, devinfo))
      if (pos < 0) fail
      HeuristicSwitch.heu_switch("contract call right", Some(Fmaposarg(Fmapos(Rightloc, pos + 1))), Some(Oktestres),
                                 "contract and execute", seq, goalinfo, devinfo)
    }
  }
}
