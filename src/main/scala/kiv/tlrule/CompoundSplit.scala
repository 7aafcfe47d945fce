/*
 * Splits a rely-guarantee box or diamond in the succedent whose program is a sequential
 * composition into proof obligations for its parts. The plain variant asks for or receives an
 * intermediate formula and yields two premises: the first program establishes it, and the second
 * program then reaches the original postcondition. The lemma variant instead matches a lemma
 * succedent whose program is a true prefix of the composition and leaves the rest to prove. Test
 * functions decide applicability, the rule functions build the proof tree, and
 * update_rg_compound_split_rule_fmaarg assigns goal infos to the premises.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.Variables._
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint._
import kiv.prog.ProgFct._
import kiv.proof.{Goalinfo, Pllemmagoaltypeinfo, Seq, Text, Tree}
import kiv.proof.TreeConstrs._
import kiv.rule._
import kiv.rule.Lemma._
import kiv.signature.GlobalSig._
import kiv.tl.Decompose
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.util.Primitive._

object CompoundSplit {
  /**
   * Holds for an rg box or rg diamond whose program is a compound; devinfo plays no part in the
   * check.
   */
  def rg_compound_split_fma(phi : Expr, devinfo : Devinfo) : Boolean =
    (phi.rgboxp() || phi.rgdiap()) && phi.prog.compp()

  def rg_compound_split_test_arg (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    // First case: a formula plus a succedent position, where only the target formula is checked.
    // Second case: a position plus an apply-lemma argument, where the lemma itself must also fit.
    orl(if (arg.fmafmaposargp() && arg.thefmapos.theloc.rightlocp() &&
            rg_compound_split_fma(seq.select_fpos(arg.thefmapos), devinfo))
          Oktestres
        else if (arg.fmaposargargp() && arg.thefmapos.theloc.rightlocp() && arg.therulearg.applylemmaargp() &&
                 rg_compound_split_fma(seq.select_fpos(arg.thefmapos), devinfo)) {
          val phi = seq.select_fpos(arg.thefmapos)
          val progs = phi.prog.flatten_comp
          val lemarg = arg.therulearg
          // With no spec/instance pair the lemma comes from the current lemma base, otherwise from
          // the sequent carried in the argument.
          val curspecp = lemarg.applylemmaoptspecinst.isEmpty
          val lemok = apply_lemma_test_arg_h(seq, goalinfo, devinfo, lemarg, true)
          if (!lemok.oktestresp) Notestres else {
            val lem = (if (curspecp) devinfo.devinfobase.theseqlemmas.get_lemma(lemarg.applylemmaname).thelemma
            else lemarg.applylemmaseq).remnumexpr
            // A lemma box can only serve a box goal, while a lemma diamond serves either; its
            // flattened program must be a true prefix of the goal's flattened program.
            if (lem.suc.exists(lemsucfma => (lemsucfma.rgdiap() || phi.rgboxp() && lemsucfma.rgboxp()) &&
                                            is_true_prefix(lemsucfma.prog.flatten_comp, progs)))
              Oktestres
            else Notestres
          }
        } else Notestres,
        Notestres)

  def rg_compound_split_test (x0 : Seq, x1 : Goalinfo, x2 : Devinfo): Testresult =
    RuleGenerator.gen_test_right(rg_compound_split_fma)(x0, x1, x2)

  /**
   * Rebuilds seq so that antecedent formulas are restricted with flag true and other succedent
   * formulas with flag false, while position sucpos gets newsucfma. Callers pass indhyppos 0 when
   * there is no induction hypothesis.
   */
  def restrict_sucpos_seq(sucpos : Int, newsucfma : Expr, seq : Seq, indhyppos : Int,
                          restrict_fma_fun : (Expr, Boolean) => Expr) : Seq =
    mkseq(enumerate(seq.ant).map(pos_antfma =>
            if (pos_antfma._1 == indhyppos) {
              // The induction hypothesis is restricted conjunct by conjunct and then rejoined,
              // rather than as one formula.
              val ihs = pos_antfma._2.split_conjunction
              mk_t_f_conjunction(ihs.map(restrict_fma_fun(_, true)))
            }
            else restrict_fma_fun(pos_antfma._2, true)),
          enumerate(seq.suc).map(pos_sucfma =>
            if (sucpos == pos_sucfma._1) newsucfma
            else restrict_fma_fun(pos_sucfma._2, false)))

  /**
   * Collects flexible nat variables that the rely forces to decrease. For example, the conjunct N
   * = N'' + 1 yields N, while N = M + 1 yields nothing.
   */
  def countdownvars(phi : Expr) : List[Xov] = {
    val phis = phi.split_conjunction
    // pairs (N, t) for flexible nat variables N with N = t or t = N
    val Ntms : List[(Xov, Expr)] = phis.flatMap(x => {
      // Either side of a nat equation may hold the flexible variable; the other side becomes t.
      if (x.eqp && (x.term1.typ eq nat_type))
        if (x.term1.xovp && x.term1.flexiblep) Some((x.term1.asInstanceOf[Xov], x.term2))
        else if (x.term2.xovp && x.term2.flexiblep) Some((x.term2.asInstanceOf[Xov], x.term1))
        else None
      else None
    })

    // keep those N that count down, i.e. N = N'' + 1
    Ntms.flatMap(Ntm =>
                 if (Ntm._2 == Ap(nat_succ_op, List(Dprime(Ntm._1)))) Some(Ntm._1)
                 else if (Ntm._2 == Ap(nat_add_op, List(Dprime(Ntm._1), mknumint(1, nat_type).toInstOp))) Some(Ntm._1)
                 else if (Ntm._2 == Ap(nat_add_op, List(mknumint(1, nat_type).toInstOp, Dprime(Ntm._1)))) Some(Ntm._1)
                 else None)

  }

  def rg_compound_split_rule_fmaarg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    // Without an induction hypothesis no countdown variables are looked for, so eqcon and lscon
    // stay true and no substitution is passed on.
    val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
    val countdownvs =
      if (indhyppos == 0) Nil
      else countdownvars(phi.rely)
    val countdownstaticvs =
      // Each countdown variable N is paired positionally with a static variable n, which may be
      // fresh, so that eqcon reads N = n and lscon reads N < n.
      get_new_static_vars_if_needed(countdownvs, seq.vars, seq.vars, devinfo)
    val eqcon = if (countdownvs.isEmpty) true_op else mk_con_equation(countdownvs, countdownstaticvs)
    val lscon = if (countdownvs.isEmpty) true_op else
      mk_conjunction(Map2((fv : Expr, sv : Expr) => Ap(nat_less_op, List(fv, sv)), countdownvs, countdownstaticvs))
    val optsubst = if (countdownvs.isEmpty) None else Some((countdownvs, countdownstaticvs))
    // The intermediate formula is strengthened with N < n, so the second premise starts after each
    // countdown variable has dropped below its initial value n.
    val midphi = mk_t_f_con(arg.thefma,  lscon)
    val rgconstructor =
      // Box and diamond take different argument lists; the diamond also keeps phi's run component.
      // Both keep phi's exceptions.
      if (phi.rgboxp) mkrgbox(_ : List[Xov], _ : Expr, _ : Expr, _ : Expr, _ : PExpr, _ : Expr, phi.exceptions)
      else mkrgdia(_ : List[Xov], _ : Expr, _ : Expr, _ : Expr, phi.run, _ : PExpr, _ : Expr, phi.exceptions)
    val phi1 = rgconstructor(phi.vl, phi.rely, phi.guar, phi.inv, phi.prog.prog1, midphi)
    val phi2 = rgconstructor(phi.vl, phi.rely, phi.guar, phi.inv, phi.prog.prog2, phi.fma)
    // First premise: from N = n, the first program reaches midphi, with formulas restricted for a
    // prefix.
    val prem1 = restrict_sucpos_seq(fpos.thepos, mk_t_f_imp(eqcon, phi1), seq, indhyppos,
                                    Decompose.restrict_phi_prefix)
    // Second premise: from midphi, the second program reaches phi's postcondition; postfix
    // restriction applies the N-to-n substitution when there is one.
    val prem3 = restrict_sucpos_seq(fpos.thepos, mkimp(midphi, phi2), seq, indhyppos,
                                    Decompose.restrict_phi_postfix_gen(optsubst)(_, _))
    val tree =
      mkvtree(seq, List(prem1, prem3), Text("rg compound split right"))
    Ruleresult("rg compound split right", tree, Refineredtype, arg, Fmaposrestarg(fpos), testres)
  }

  def rg_compound_split_rule_lemarg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    val lemarg = arg.therulearg
    lazy val midphi = arg.thefma
    val curspecp = lemarg.applylemmaoptspecinst.isEmpty
    val lem = (if (curspecp) devinfo.devinfobase.theseqlemmas.get_lemma(lemarg.applylemmaname).thelemma
    else lemarg.applylemmaseq).remnumexpr
    if (!phi.rgboxp() && !phi.rgdiap()) fail
    val progs = phi.prog.flatten_comp
    // Picks a lemma succedent whose rg formula fits as in the test and that also binds the same
    // variable list as phi.
    val (prefixcomp, lemsucfma) = tryf((lemsucfma : Expr) =>
                                       if ((lemsucfma.rgdiap() || phi.rgboxp() && lemsucfma.rgboxp()) && lemsucfma.vl == phi.vl &&
                                           is_true_prefix(lemsucfma.prog.flatten_comp, progs))
                                         (lemsucfma.prog.flatten_comp, lemsucfma)
                                       else fail
      , lem.suc)
    // The programs after the matched prefix are recomposed into the remaining program.
    val restcomp = mk_comp_2(progs.drop(prefixcomp.length))
    // The lemma applies when its antecedent holds and every other succedent fails, leaving only
    // the matched rg formula.
    val lemprecond = mk_t_f_con(mk_conjunction(lem.ant), mk_t_f_neg(mk_disjunction(remove_equal_once(lemsucfma, lem.suc))))
    val rgconstructor =
      if (phi.rgboxp()) mkrgbox(_: List[Xov], _ : Expr, _ : Expr, _ : Expr, _ : PExpr, _ : Expr, phi.exceptions)
      else mkrgdia(_: List[Xov], _ : Expr, _ : Expr, _ : Expr, phi.run, _ : PExpr, _ : Expr, phi.exceptions)
    lazy val phi1 = rgconstructor(phi.vl, phi.rely, phi.guar, phi.inv, phi.prog.prog1, mkcon(midphi, phi.inv))
    val phirest = rgconstructor(phi.vl, phi.rely, phi.guar, phi.inv, restcomp, phi.fma)
    val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
    val postseq = restrict_sucpos_seq(fpos.thepos, true_op, seq, indhyppos,
                                      Decompose.restrict_phi_postfix)
    // After the lemma's prefix reaches its postcondition, the remaining program must reach phi's
    // postcondition.
    val prem1 = postseq.repl(fpos, mk_t_f_imp(lemsucfma.fma, phirest))
    // This premise alone keeps the unrestricted sequent: the lemma's antecedent must hold and its
    // other succedents must fail in the current state.
    val prem2 = seq.repl(fpos, lemprecond)
    // The lemma's rely must be implied by the goal's, and the goal's guarantee by the lemma's;
    // this is the usual rely-guarantee weakening.
    val prem3 = postseq.repl(fpos, mkimp(phi.fullrely, lemsucfma.fullrely))
    val prem4 = postseq.repl(fpos, mkimp(lemsucfma.fullguar, phi.fullguar))
    val tree =
      // The lemma sequent is the first premise, so it is proved or closed through rest_arg.
      mkvtree(seq, List(lem, prem1, prem2, prem3, prem4), Text("rg compound split right"))
    val rest_arg =
      if (curspecp)
        Ginfosrestarg(List(Goalinfo.lemma_goalinfo(lemarg.applylemmaname)))
      else {
        val (specname, instname) = lemarg.applylemmaoptspecinst.get
        Ginfosspeclemrestarg(Nil,
                             Pllemmagoaltypeinfo(lem, Substlist(Nil, Nil),
                                                 specname, instname, lemarg.applylemmaname))
      }
    Ruleresult("rg compound split right", tree, Refineredtype, arg, rest_arg, testres)
  }

  def rg_compound_split_rule_arg (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if (arg.fmafmaposargp()) rg_compound_split_rule_fmaarg(seq, goalinfo, testres, devinfo, arg)
    else rg_compound_split_rule_lemarg(seq, goalinfo, testres, devinfo, arg)

  /**
   * Opens an edit dialog asking for the formula that holds after prg, parsed against the current
   * signature and the sequent's variables.
   */
  def read_intermediate_fma(prg : PExpr, seq: Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Expr = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = (unit_info.unitinfocursig)
    val db = devinfo.devinfobase
    kiv.gui.Edit.read_fma_plus("Intermediate Formula", lformat("           Enter the formula that holds after" +
      "~%~A",  prg),
      sysinfo, seq.vars, csig, true)
  }

  def rg_given_rgboxdia_compound_split_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, fpos : Fmapos) : Ruleresult = {
    val phi = seq.select_fpos(fpos)
    // Fails unless the formula at fpos is an rg box or diamond over a compound.
    if ((!phi.rgboxp() && !phi.rgdiap()) || !phi.prog.compp) fail
    val prg1 = phi.prog.prog1
    val lfma = read_intermediate_fma(prg1, seq, goalinfo, testres, devinfo)
    rg_compound_split_rule_fmaarg(seq, goalinfo, testres, devinfo,
      Fmafmaposarg(lfma, fpos))
  }

  def rg_compound_split_rule (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo): Ruleresult = {
    // Uses the first succedent formula that qualifies for a split.
    val pos = posfail_if(rg_compound_split_fma(_, devinfo), seq.suc)
    rg_given_rgboxdia_compound_split_rule(seq, goalinfo, testres, devinfo,
      Fmapos(Rightloc, pos))
  }

  def update_rg_compound_split_rule_fmaarg(tree : Tree, info : Goalinfo, rest : Rulerestarg) : List[Goalinfo] =
    // The formula-argument variant yields two premises and gets goal infos 1 and 2; any other tree
    // gets three.
    if (tree.prems.length == 2) List(info.setFromrule(1), info.setFromrule(2))
    else List(info.setFromrule(1), info.setFromrule(2), info.setFromrule(3))
}
