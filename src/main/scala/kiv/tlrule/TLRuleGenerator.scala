/*
 * Turns a temporal-logic rule into a proof-rule result. gen_tlrule_arg takes the formula at the
 * argument's position out of the sequent and hands it, the remaining sequent and the goal info to
 * a rule-specific function, whose TlRuleResult lists the premises. Each TLPremise puts a new
 * formula on the same side as the removed one. It may also ask for a symbolic step through
 * TLToplevel and may replace the context with a reduced one. The mutable flag oldversion picks one
 * of two builders: the current one keeps the premise order and puts additional premises last,
 * while the old one groups premises by kind and puts additional premises first.
 */
package kiv.tlrule

import kiv.expr.Expr
import kiv.expr.Xov
import kiv.heuristic.Oldstatevarsinfo
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.proof.GoalinfoFct
import kiv.proof.Seq
import kiv.proof.Text
import kiv.proof.Tree
import kiv.proof.TreeConstrs
import kiv.rule.Emptyarg
import kiv.rule.Newinfosrestarg
import kiv.rule.Notestres
import kiv.rule.Oktestres
import kiv.rule.Ruleresult
import kiv.rule.Rulearg
import kiv.rule.Rulerestarg
import kiv.rule.Simplifierresult
import kiv.rule.Refineredtype
import kiv.rule.Testresult
import kiv.rule.Update
import kiv.simplifier.Csimprule
import kiv.tl.Decompose
import kiv.tl.TLToplevel
import kiv.tl.Tlstate
import kiv.util._

object TLRuleGenerator{

  /**
   * premexpr takes the place of the main formula; dostep runs the TL step on that premise;
   * dropmain swaps the context for the reduced goal; oldstatevarsToAdd is merged into the goal's
   * "oldstatevars" heuristic info.
   */
  case class TLPremise(premexpr: Expr, dostep: Boolean, dropmain: Boolean, oldstatevarsToAdd: List[Xov] = List())
  /**
   * simprules are appended to the simplifier test result; additionalPremises are added unchanged,
   * each with its own goal info, after or before the generated premises depending on the builder.
   */
  case class TlRuleResult(premises: List[TLPremise], simprules: List[Csimprule] = List(), additionalPremises: List[(Seq, Goalinfo)] = List())

  // selects calc_ruleresult_from_tlruleresult_old instead of calc_ruleresult_from_tlruleresult
  var oldversion = false

  /**
   * Curried, so the first parameter list fixes a concrete rule and the second matches the shape
   * the rule machinery calls with.
   */
  def gen_tlrule_arg(rulename: String, modifyfun: (Expr, Seq, Goalinfo, Devinfo) => TlRuleResult,
                     newplgoals: Boolean)(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, arg:Rulearg): Ruleresult = {
    val fpos = arg.thefmapos
    val leftp = fpos.theloc.leftlocp
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    // Both builders then read the head of the antecedent or succedent info list as the main
    // formula's info and the tail as the context's infos.
    val nonsteptlinfo = goalinfo.rotate_fmapos(fpos)
    val tlruleres = modifyfun(phi, restseq, nonsteptlinfo, devinfo)
    val sysoptions = devinfo.devinfosysinfo.sysoptions

    if (oldversion)
      calc_ruleresult_from_tlruleresult_old(rulename, tlruleres, seq, restseq, leftp, nonsteptlinfo, testres, arg, devinfo, newplgoals)
    else calc_ruleresult_from_tlruleresult(rulename, tlruleres, seq, restseq, leftp, nonsteptlinfo, testres, arg, devinfo, newplgoals)
  }

  def calc_ruleresult_from_tlruleresult(rulename: String,
                                        tlruleres: TlRuleResult, seq: Seq, restseq: Seq, leftp: Boolean, nonsteptlinfo: Goalinfo, testres: Testresult, arg: Rulearg, devinfo: Devinfo, newplgoals: Boolean) = {
    val TlRuleResult(newphiandstepanddiscardtls, simprules1, additionalPremises1) = tlruleres
    val seqvars = seq.vars
    val seqallvars = seq.allvars
    val prevoldstatevars = Basicfuns.orl({
      nonsteptlinfo.get_goal_heuristic_info("oldstatevars").oldstatevars
    }, List())
    // Drops the main formula's info from its side so that the infos line up with restseq.
    val (restantfinfos, restsucfinfos) = if (leftp) (nonsteptlinfo.antfmainfos.tail, nonsteptlinfo.sucfmainfos)
    else (nonsteptlinfo.antfmainfos, nonsteptlinfo.sucfmainfos.tail)
    // the goal data without the main formula is only computed when some premise drops it
    lazy val (restplseq, plantfinfos, plsucfinfos) =
      // Without newplgoals, only context formulas with plfmap set are kept, each paired with its
      // info. With newplgoals, all are kept but cut to their first step, and when indhypp holds
      // the last antecedent formula and its info are dropped.
      if (!newplgoals) {
        val (antandfinfos, sucandfinfos) =
          (restseq.ant.zip(restantfinfos), restseq.suc.zip(restsucfinfos))
        val (plantandfinfos, plsucandfinfos) =
          (antandfinfos.filter(_._1.plfmap), sucandfinfos.filter(_._1.plfmap))
        (Seq(Primitive.fsts(plantandfinfos), Primitive.fsts(plsucandfinfos)),
          Primitive.snds(plantandfinfos), Primitive.snds(plsucandfinfos))
      } else {
        val (plantfinfos, plsucfinfos) = (if (nonsteptlinfo.indhypp) restantfinfos.init else restantfinfos,
          restsucfinfos)
        val (plant, plsuc) = (
          (if (nonsteptlinfo.indhypp) restseq.ant.init else restseq.ant).map(Decompose.restrict_phi_firststep(_, true)),
          restseq.suc.map(Decompose.restrict_phi_firststep(_, true)))
        (Seq(plant, plsuc), plantfinfos, plsucfinfos)
      }
    // Puts the main formula's info back at the head of its side and clears the local heuristic
    // infos for the reduced goal.
    lazy val nonstepplinfo = nonsteptlinfo.copy(
      antfmainfos = (if (leftp) nonsteptlinfo.antfmainfos.head :: plantfinfos else plantfinfos),
      sucfmainfos = (if (leftp) plsucfinfos else nonsteptlinfo.sucfmainfos.head :: plsucfinfos),
      localheuinfos = List())
    // Lazy, so a step update is computed only if some premise both steps and uses that context.
    lazy val steptlinfo = TLToplevel.tl_calculate_step_update(nonsteptlinfo)
    lazy val stepplinfo = TLToplevel.tl_calculate_step_update(nonstepplinfo)

    val premsginfoslist = newphiandstepanddiscardtls map {
      case TLPremise(phi, dostep, dropmain, oldstatevarsToAdd) =>
        val restsq = if (dropmain) restplseq else restseq
        // The new formula goes at the front of the main side, which matches the head position of
        // the main info in the goal info.
        val prem = if (leftp) Seq(phi :: restsq.ant, restsq.suc) else Seq(restsq.ant, phi :: restsq.suc)
        val ginfo = if (dostep) {
          if (dropmain) stepplinfo else steptlinfo
        } else {
          if (dropmain) nonstepplinfo else nonsteptlinfo
        }
        // Merges into the oldstatevars of the chosen goal info rather than the original one, so a
        // stepped goal keeps whatever the step update set.
        val ginfo1 =
          if (oldstatevarsToAdd.isEmpty) ginfo
          else {
            val prevoldstatevars1 = Basicfuns.orl({
              ginfo.get_goal_heuristic_info("oldstatevars").oldstatevars
            }, List())
            ginfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(Primitive.detunion_eq(prevoldstatevars1, oldstatevarsToAdd)))
          }

        // An unstepped premise yields exactly one goal. A stepped one goes through
        // tl_calculate_step_fun, which may return several goals with matching infos, so the lists
        // are flattened below.
        if (!dostep)
          (List(prem), List(ginfo1))
        else {
          val st = Tlstate(List(prem), 0, false,
            List(), Emptyarg, List(), List(ginfo1), seqvars, seqallvars, devinfo)
          val stres = TLToplevel.tl_calculate_step_fun(st)
          (stres.st_obj, stres.st_infos)
        }
    }
    val (allprems, allginfos) = (premsginfoslist flatMap {_._1}, premsginfoslist flatMap {_._2})
    // The result is discarded; each premise is checked against its goal info together with its
    // 1-based position, e.g. three premises are checked as 1, 2, 3.
    Primitive.Map3(Update.check_allfmainfos_goalinfo)(allprems, allginfos, (1 to allprems.length).toList)

    // New simplifier rules go after those already recorded, e.g. used [a] plus new [b] gives [a,
    // b]; a missing or ok test result starts from the new rules alone.
    val newtestres = testres match {
      case Oktestres | Notestres => Simplifierresult(simprules1)
      case Simplifierresult(simpresused) => Simplifierresult(simpresused ++ simprules1)
      case _ => ???
    }
    val (additional_prems1, additional_ginfos1) = additionalPremises1.unzip
    // The original sequent is the conclusion; generated premises come first, then the additional
    // ones, with infos in the same order.
    val tree = TreeConstrs.mkvtree(seq, allprems ++ additional_prems1, Text(rulename))
    Ruleresult(rulename, tree, Refineredtype, arg, Newinfosrestarg(allginfos ++ additional_ginfos1), newtestres)

  }

  /**
   * Same result as the builder above, but premises are split into four groups by dostep and
   * dropmain, and each stepped group is passed through a single step call.
   */
  def calc_ruleresult_from_tlruleresult_old(rulename: String,
                                            tlruleres: TlRuleResult, seq: Seq, restseq: Seq, leftp: Boolean, nonsteptlinfo: Goalinfo, testres: Testresult, arg: Rulearg, devinfo: Devinfo, newplgoals: Boolean) = {
    val TlRuleResult(newphiandstepanddiscardtls, simprules1, additionalPremises1) = tlruleres
    val (steppednewphianddiscardtls, nonsteppednewphianddiscardtls) = newphiandstepanddiscardtls.partition({case TLPremise(_, dostep, _, _) => dostep})
    val (steppedphisdiscardtl01, steppedphis01) = steppednewphianddiscardtls.partition({case TLPremise(_, _, dropmain, _) => dropmain})
    val (nonsteppedphisdiscardtl01, nonsteppedphis01) = nonsteppednewphianddiscardtls.partition({case TLPremise(_, _, dropmain, _) => dropmain})
    val steppedphis = steppedphis01.map({case TLPremise(e, _ , _, _) => e})
    val steppedphisdiscardtl = steppedphisdiscardtl01.map({case TLPremise(e, _ , _, _) => e})
    val nonsteppedphis = nonsteppedphis01.map({case TLPremise(e, _ , _, _) => e})
    val nonsteppedphisdiscardtl = nonsteppedphisdiscardtl01.map({case TLPremise(e, _ , _, _) => e})
    val prevoldstatevars = Basicfuns.orl({nonsteptlinfo.get_goal_heuristic_info("oldstatevars").oldstatevars}, List())

    // Left null when nothing steps; it is only read by the mapping over stepped premises, which is
    // empty in that case.
    val steptlinfo = if (!steppednewphianddiscardtls.isEmpty) TLToplevel.tl_calculate_step_update(nonsteptlinfo) else null
    val (restantfinfos, restsucfinfos) =
      if (leftp) (nonsteptlinfo.antfmainfos.tail, nonsteptlinfo.sucfmainfos)
      else (nonsteptlinfo.antfmainfos, nonsteptlinfo.sucfmainfos.tail)
    val (restplseq, plantfinfos, plsucfinfos) =
          if (!newplgoals) {
            val (antandfinfos, sucandfinfos) =
              (restseq.ant.zip(restantfinfos), restseq.suc.zip(restsucfinfos))
            val (plantandfinfos, plsucandfinfos) =
              (antandfinfos.filter(_._1.plfmap), sucandfinfos.filter(_._1.plfmap))
            (Seq(Primitive.fsts(plantandfinfos), Primitive.fsts(plsucandfinfos)),
              Primitive.snds(plantandfinfos), Primitive.snds(plsucandfinfos))
          } else {
            val (plantfinfos, plsucfinfos) = (if(nonsteptlinfo.indhypp) restantfinfos.init else restantfinfos,
              restsucfinfos)
            val (plant, plsuc) = ((if(nonsteptlinfo.indhypp) restseq.ant.init else restseq.ant).map(Decompose.restrict_phi_firststep(_, true)),
              restseq.suc.map(Decompose.restrict_phi_firststep(_, true)))
            (Seq(plant, plsuc), plantfinfos, plsucfinfos)
          }
    val nonstepplinfo = nonsteptlinfo.copy(
      antfmainfos = if(leftp) (nonsteptlinfo.antfmainfos.head::plantfinfos) else plantfinfos,
      sucfmainfos = if(leftp) plsucfinfos else (nonsteptlinfo.sucfmainfos.head::plsucfinfos),
      localheuinfos = List())
    // Four premise lists, one per group, each keeping the order of the rule's premises within its
    // group.
    val nonsteppedtlprems = nonsteppedphis map (phi => if (leftp) Seq(phi :: restseq.ant, restseq.suc) else Seq(restseq.ant, phi :: restseq.suc))
    val tosteptlprems = steppedphis map (phi => if (leftp) Seq(phi :: restseq.ant, restseq.suc) else Seq(restseq.ant, phi :: restseq.suc))
    val nonsteppedplprems = nonsteppedphisdiscardtl map (phi => if (leftp) Seq(phi :: restplseq.ant, restplseq.suc) else Seq(restplseq.ant, phi :: restplseq.suc))
    val tostepplprems = steppedphisdiscardtl map (phi => if (leftp) Seq(phi :: restplseq.ant, restplseq.suc) else Seq(restplseq.ant, phi :: restplseq.suc))
    val seqvars = seq.vars
    val seqallvars = seq.allvars

    // The reduced-context step update and step call happen only when some premise both steps and
    // drops the main formula.
    val (stepplprems1, stepplginfos1) = if (tostepplprems.isEmpty) (List(), List())
    else {
      val stepplinfo = TLToplevel.tl_calculate_step_update(nonstepplinfo)
      val stepplginfos = steppedphisdiscardtl01.map({case TLPremise(_, _ , _, oldstatevarsToAdd) =>
        // Uses prevoldstatevars from the original goal info, not from the stepped info, when
        // adding old state variables.
        if (oldstatevarsToAdd.isEmpty) stepplinfo else stepplinfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(Primitive.detunion_eq(prevoldstatevars, oldstatevarsToAdd)))})
      val st0 = Tlstate(tostepplprems, 0, false, List(), Emptyarg, List(), stepplginfos, seqvars, seqallvars, devinfo)
      val st0res = TLToplevel.tl_calculate_step_fun(st0)
      (st0res.st_obj, st0res.st_infos)
    }

    val tosteptlginfos = steppedphis01.map({case TLPremise(_, _ , _, oldstatevarsToAdd) =>
      if (oldstatevarsToAdd.isEmpty) steptlinfo else steptlinfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(Primitive.detunion_eq(prevoldstatevars, oldstatevarsToAdd)))} )
    val st = Tlstate(tosteptlprems, 0, false,
      List(), Emptyarg, List(), tosteptlginfos, seqvars, seqallvars, devinfo)
    val stres = TLToplevel.tl_calculate_step_fun(st)
    val (steptlprems, steptlginfos) = (stres.st_obj, stres.st_infos)

    val nonsteppedginfos = nonsteppedphis01.map({case TLPremise(_, _ , _, oldstatevarsToAdd) =>
      if (oldstatevarsToAdd.isEmpty) nonsteptlinfo else nonsteptlinfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(Primitive.detunion_eq(prevoldstatevars, oldstatevarsToAdd)))})
    val nonsteppedplginfos = nonsteppedphisdiscardtl01.map({case TLPremise(_, _ , _, oldstatevarsToAdd) =>
      if (oldstatevarsToAdd.isEmpty) nonstepplinfo else nonstepplinfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(Primitive.detunion_eq(prevoldstatevars, oldstatevarsToAdd)))})
    // Final order is unstepped reduced, stepped reduced, unstepped full, then stepped full; the
    // infos follow the same order so that each premise keeps its goal info.
    val (allprems, allginfos) = (nonsteppedplprems ::: stepplprems1 ::: nonsteppedtlprems  ::: steptlprems,
      nonsteppedplginfos ::: stepplginfos1 ::: nonsteppedginfos ::: steptlginfos)
    Primitive.Map3(Update.check_allfmainfos_goalinfo)(allprems, allginfos, (1 to allprems.length).toList)

    val newtestres = testres match {
      case Oktestres | Notestres => Simplifierresult(simprules1)
      case Simplifierresult(simpresused) => Simplifierresult(simpresused ++ simprules1)
      case _ => ???
    }
    val (additional_prems1, additional_ginfos1) = additionalPremises1.unzip
    // Additional premises come first here, unlike in the current builder.
    val tree = TreeConstrs.mkvtree(seq, additional_prems1 ++ allprems, Text(rulename))
    Ruleresult(rulename, tree, Refineredtype, arg, Newinfosrestarg(additional_ginfos1 ++ allginfos), newtestres)

  }

  /**
   * Reads the new goal infos from the rest argument, passes them through
   * set_no_of_goals_for_rule_h with 1, and removes the "forward" heuristic info from each result.
   */
  def generic_update_fun_with_step(tree:Tree, info:Goalinfo, rest:Rulerestarg):List[Goalinfo] = {
    val ginfos = GoalinfoFct.set_no_of_goals_for_rule_h(rest.newrainfos, 1)
    ginfos map (ginfo =>
      ginfo remove_goal_heuristic_info "forward")
  }

}
