/*
 * Builds the temporal-logic rules that apply stored sequent lemmas to a goal. Each lemma sequent
 * becomes one implication formula, wrapped by OperatorFct.primr_lem into a named primitive rule.
 * Rules come from the local lemma base and from the spec lemma bases. The rewrite rule gathers
 * these candidates, filters them by the state's rule argument, and applies the chosen one. The
 * apply-lemma rule runs the expand step first and then the rewrite through prop_con_lem_2.
 */
package kiv.tl

import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.tl.Param.InstandRXvl
import kiv.util.{Basicfuns, Hashval, ListFct, Primitive}
import kiv.parser
import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct}
import Genrule.primr_add_usedtlseq
import OperatorFct._
import StrategyFct.s_apply
import Prettyprint._
import PropBasic._
import kiv.gui.OutputFunctions
import kiv.lemmabase.{Instlemmabase, Lemmainfo0, Speclemmabase}

object Lem {
  type Appfun = (Tlstate[Tlseq], InstandRXvl) => Tlstate[Tlseq]

  /**
   * The test function returns every candidate lemma with its precomputed argument and application
   * function, and the application function picks one of them.
   */
  val lem_rewrite0 = Primtlrule("rewrite",
    (state :Tlstate[Tlseq]) => lem_rewrite_tst(state),
    (state :Tlstate[Tlseq], nas_args_appfuns: List[(String, (InstandRXvl, Appfun))]) =>
      lem_rewrite_app(state, nas_args_appfuns), Hashval.hashval_none)

  /**
   * Runs the test eagerly when the rule is queried, so a failing test throws before any option is
   * offered; the application is delayed in a thunk.
   */
  val lem_rewrite = Tlrule(lem_rewrite0.primr_hash, lem_rewrite0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = lem_rewrite0.primr_testfunc(state)
      List((lem_rewrite0.primr_name, () => lem_rewrite0.primr_appfunc(state, rulearg)))
    })
  
  private val parsedvalue513 = parser.Parse.parse_patexpr("$phi <-> $phi and $phi")
  val lem_expand_lem0 = OperatorFct.primr_mlem("expand", parsedvalue513)
  val lem_expand_lem = Tlrule(lem_expand_lem0.primr_hash, lem_expand_lem0.primr_name, 
    (state: Tlstate[Tlseq]) => {
      val rulearg = lem_expand_lem0.primr_testfunc(state)
      List((lem_expand_lem0.primr_name, () => lem_expand_lem0.primr_appfunc(state, rulearg)))
    })
  /**
   * Runs expand on the goal first, then lem_rewrite through prop_con_lem_2.
   */
  val lem_apply_lemma = Genrule.r_set_name("apply lemma", r_seq2(lem_expand_lem, s_apply(prop_con_lem_2, lem_rewrite)))
  
  val lem_rewrite_ctxt = Genrule.r_make("rewrite with context", 
    (state: Tlstate[Tlseq]) => List(("rewrite with context", () => {
      // The rule depends on the current sequent's context, so it is built anew for each state.
      val rule = lem_rewrite_ctxt_rule(state.st_obj)
      Genrule.r_apply(rule, state) })), Hashval.hashval_none)

  /* in: linfo(0) pbl(fla)
     out: lem, die lemma als forward-regel anwendet: erst expand, dann per con */
  def primlem_lemmainfo(linfo :Lemmainfo0, optunitname :Option[String]) : Primtlrule[Tlseq, Tlseq, InstandRXvl] = {
    // Lemmas with an invalid signature are refused by throwing instead of yielding a rule.
    if(linfo.is_siginvalid) throw Basicfuns.fail
    val lemname = if(optunitname.isEmpty) linfo.lemmaname
      else lformat("~A (~A)", linfo.lemmaname, optunitname.get)
    val seq = linfo.thelemma
    val progposp = seq.ant.indexWhere(_.varprogexprp)
    // There are three shapes. With no program formula in the antecedent and no rg box or diamond
    // in the succedent, the result is conj(ant) -> disj(suc). Otherwise the program formula
    // becomes the premise of the rest.
    val expr = if(progposp == -1) {
        val rgposp = seq.suc.indexWhere(x => x.rgboxp || x.rgdiap)
        if(rgposp == -1)
          (FormulaFct.mk_t_f_imp(FormulaFct.mk_conjunction(seq.ant), FormulaFct.mk_disjunction(seq.suc)))
        else {
          val rgfma = seq.suc(rgposp)
          val restseqfma = FormulaFct.mk_t_f_imp(FormulaFct.mk_conjunction(seq.ant),
            FormulaFct.mk_disjunction(ListFct.replace_equal_once(rgfma, rgfma.fullsus, seq.suc)))
          val progfma = ExprConstrs.mkvarprogexpr(rgfma.vl, rgfma.prog)
          Exprfuns.mkimp(progfma, restseqfma)
        }
      }
    else {
      val progfma0 = seq.ant(progposp)
      val restseqfma0 = FormulaFct.mk_t_f_imp(FormulaFct.mk_conjunction(Primitive.remove(progfma0, seq.ant)),
        FormulaFct.mk_disjunction(seq.suc))
      // Variables assigned by the program stay in the program formula. For example, with vl = [x,
      // y] where the program assigns only x, the result is [x] and [y].
      val (nonextractablevars, extractablevars) = progfma0.vl.partition(progfma0.prog.asgvars.contains(_))
      //we want to handle the extractablevars differently
      val progfma = ExprConstrs.mkvarprogexpr(nonextractablevars, progfma0.prog)
      val restseqfma = if(extractablevars.nonEmpty)
          // Variables the program does not assign are instead constrained by an always-formula of
          // primed equations taken from Param.mkprimedeqs.
          Exprfuns.mkimp(ExprConstrs.mkalw(Param.mkprimedeqs(extractablevars)), restseqfma0)
         else restseqfma0
      Exprfuns.mkimp(progfma, restseqfma) }
    primr_add_usedtlseq(seq, OperatorFct.primr_lem(lemname, expr))
  }
  def primlems_lemmainfos(linfos0: List[Lemmainfo0], optunitname :Option[String]) :
    List[Primtlrule[Tlseq, Tlseq, InstandRXvl]] = {
    //some lemmas/axioms are not for backward/forward application ...
    val linfos = linfos0.filterNot(linfo => Primitive.detintersection(List("tl", "tl rule"),
      linfo.simpfeatures).isEmpty)
    Primitive.mapremove(primlem_lemmainfo(_, optunitname), linfos) }
  def primlems_instbase(spcname: String,instbase :Instlemmabase): List[Primtlrule[Tlseq, Tlseq, InstandRXvl]] = {
    // An empty instance-base name leaves the unit as just the spec name. Otherwise the unit is
    // "spec:inst", for example "list:nat".
    val unitname = if(instbase.instlbname == "") spcname
      else lformat("~A:~A", spcname, instbase.instlbname)
    val rules = primlems_lemmainfos(instbase.instlbbase.theseqlemmas, Some(unitname))
    rules
  }
  def primlems_specbase(specbase: Speclemmabase): List[Primtlrule[Tlseq, Tlseq, InstandRXvl]] =
    Primitive.FlatMap(primlems_instbase(specbase.speclbname, _), specbase.speclbbases)

  def primlems_localbase(devinfo: Devinfo):List[Primtlrule[Tlseq, Tlseq, InstandRXvl]] = {
    var linfos = devinfo.devinfobase.theseqlemmas
    val sysinfo = devinfo.devinfosysinfo
    val cur_lem = sysinfo.proofname
    val used_by = sysinfo.trans_users_of(cur_lem)
    // Drops the lemma under proof and every lemma that transitively uses it, so the current proof
    // cannot depend on itself.
    val bad_lems = cur_lem :: used_by
    linfos = linfos.filterNot(linfo => bad_lems.contains(linfo.lemmaname))
    primlems_lemmainfos(linfos, None)
  }
  
  /**
   * The test runs now, against this state. The application function is returned unapplied for
   * later use with the test's result.
   */
  def check_primrule[A, B](primrule: Primtlrule[Tlseq, A, B], state: Tlstate[Tlseq]): (String, (B, (Tlstate[Tlseq], B) => Tlstate[A])) =
    (primrule.primr_name, (primrule.primr_testfunc(state), primrule.primr_appfunc))
  
  def lem_rewrite_tst(state: Tlstate[Tlseq]): List[(String, (InstandRXvl, Appfun))] = {
    val devinfo = state.st_devinfo
    val speclemmasprimlems = devinfo.devinfosysinfo.sysdatas.primlemmas
    // Candidates are ordered as the tuple-expansion rule, then the local lemmas, then the spec
    // lemmas.
    val prim_lems = Param.primr_expandtuple :: (Lem.primlems_localbase(devinfo) ::: speclemmasprimlems)
    val nas_args_appfuns0 = Primitive.mapremove((x: Primtlrule[Tlseq, Tlseq, InstandRXvl]) => check_primrule(x, state), prim_lems)
    
    val arg = state.st_thearg
    // An empty argument keeps all candidates. A name or apply-lemma argument keeps the first
    // candidate with that name.
    val nas_args_appfuns = if (nas_args_appfuns0.isEmpty || arg.emptyargp) nas_args_appfuns0
    else if (arg.nameargp) List(Primitive.find((x: (String, Any)) => x._1 == arg.thename, nas_args_appfuns0))
      else if (arg.applylemmaargp) List(Primitive.find ((x: (String, Any)) => x._1 == arg.applylemmaname, nas_args_appfuns0))
        else if (arg.rulearglistp) {
          System.err.println(lformat("Warning rulearglist ~A in TL rewrite", arg))
          // A rule argument list yields no candidates, which leads to the failure below.
          List()
        }
      else throw Basicfuns.print_error_anyfail (lformat("Unknown rulearg ~A in TL rewrite", arg))
        
    // Failing here makes the rule inapplicable rather than offering an empty choice.
    if(nas_args_appfuns.isEmpty) throw Basicfuns.fail
    nas_args_appfuns
  }
  
  def lem_rewrite_app(state: Tlstate[Tlseq], nas_args_appfuns: List[(String, (Param.InstandRXvl, Appfun))]): Tlstate[Tlseq] = {
    // Applies a single candidate directly only when an argument picked it. With an empty argument,
    // even one candidate is shown to the user. The chosen number is 1-based, so it is decremented
    // to index the list.
    val (nr, _) = if (1 == nas_args_appfuns.length && !state.st_thearg.emptyargp) (1, nas_args_appfuns.head._1) else 
        OutputFunctions.print_buttonlist ("Choose", "Choose:", Primitive.fsts (nas_args_appfuns))

    val (arg, appfun) = nas_args_appfuns (nr - 1)._2 //args and appfun depend on nas_args_appfuns, therefore cant write ((a, f), b) => ...
    appfun(state, arg)
  }
  
  /*
   * in: seq: ein seq mit kontext, holds in allen modellen, wo der kontext true ist:
   *  (x1 & ... & xn) -> (A1->P1 | ... | Am -> Pm)
   *
   * out: regel: fuer ein ctxt-fma xj:
   *  from   A1 -> P1, ..., A(j-1) -> P(j-1), x1, ..., x(j-1), x(j+1), ..., xn, pre(Aj -> Pj) |- B, B1, ..., Bn
   *  conclude: pre(Aj -> Pj) |- pre(B)     (pre = Borrow rule)
   */
  
  def lem_rewrite_ctxt_rule(conc: Tlseq): Tlrule[Tlseq, Tlseq] = {
    val env = conc.tlseq_env
    // Each conjunct of the context yields one context-lemma rule named "fma" plus its position.
    // The user then chooses among these through r_choose.
    val psis = env.split_conjunction
    val ruleswithfmas = Primitive.mapremove((pos_psi: (Int, Expr)) => (r_ctxtlem("fma" + pos_psi._1, pos_psi._2), pos_psi._2), Primitive.enumerate (psis))
    if (ruleswithfmas.isEmpty) throw (Basicfuns.fail)
    r_choose(ruleswithfmas)
  }
  
  /**
   * Does the same test and application as the lem_expand_lem thunk, but returns the state
   * directly.
   */
  def lem_expand_lem_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = lem_expand_lem0.primr_testfunc(state)
    val rulestate = lem_expand_lem0.primr_appfunc(state, rulearg)
    rulestate
  }
}
