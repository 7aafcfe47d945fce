/**
 *  Aufspalten von modal-temporalen Formeln.
 */

package kiv.tl

import kiv.dataasm.PredLogicPOs
import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.gui.OutputFunctions
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.tl.TLFct._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.Typeerror

/**
 * Implements the sequent rule "decompose", which pairs a positive antecedent formula with a
 * succedent formula (or with the body of a negated antecedent formula) of the same temporal,
 * program or application shape and replaces both by their components in new premises.
 * decompose_test and decompose_test_arg only check applicability through is_decomposable.
 * decompose_rule lists candidate pairs with get_decomposable_positions, settles on one (asking the
 * user when there are several) and hands it to decompose_rule_arg, which resolves the formulas and
 * calls decompose_prems, with decompose_prems_prog for programs. Every premise is built by
 * restrict_decomposed_seq, which rewrites each remaining side formula with the restrict_phi_*
 * function chosen for the operator, turning anything it cannot keep into true in the antecedent or
 * false in the succedent. The code holds no mutable state.
 */
object Decompose {

  /**
   * Guard ¬last ∧ ¬blocked that restrict_phi_subtrace puts in front of step formulas;
   * notlast_and_notblockedp tests an antecedent for structural equality with it.
   */
  val notlast_and_notblocked = mkcon(mkneg(Laststep),mkneg(Blocked))

  /**
   * Guard that restrict_phi_prefix adds to, or looks for in, formulas that mention primed or later
   * states.
   */
  val neglast = mkneg(Laststep)

  /**
   * Only the outer constructor has to match, and the antecedent program must have the succedent's
   * constructor. For interleaving, a fair succedent needs a fair antecedent, and the precedences
   * must be the same case object.
   */
  def is_decomposable_prog(antprog : Prog, sucprog : Prog) : Boolean =
    sucprog match {
      case (IntPar(lb1, p1, lb2, p2, fair, precedence)) if antprog.intparp &&
        (if (fair) antprog.fair else true) &&
        (precedence match {
          // Same, left and right precedence must be identical. The blocked variants below are
          // never decomposable.
          case PrecSame | PrecLeft | PrecRight => precedence eq antprog.precedence
          case PrecLeftBlocked | PrecRightBlocked => false
        }) => true
      case (Comp(p1, p2)) if antprog.compp => true
      case (Pstar(p)) if antprog.pstarp => true
      // Both loop conditions have to be plain expressions, because decompose_prems_prog turns them
      // into an equivalence formula.
      case (While(f, p)) if f.exprp && antprog.whilep && antprog.bxp.exprp => true
      case (Itlwhile(f, p)) if f.exprp && antprog.itlwhilep && antprog.bxp.exprp => true
      case _ => false
    }

  /**
   * Decides whether antfma and sucfma have matching shapes, so that decompose_prems will not end
   * in its internal-error branch. Most cases look only at the outer operator of the antecedent.
   * Tlprefix also needs equal second arguments, and the rg cases need programs equal modulo
   * assertions and equal exceptions.
   */
  def is_decomposable(antfma : Expr, sucfma : Expr) : Boolean = {
    sucfma match {
      case (Alw(succnd)) => antfma.alwp
      case (Ev(succnd)) => antfma.evp
      case (Pall(sucfma1)) => antfma.pallp
      case (Pex(sucfma1)) => antfma.pexp
      case (Until(sucfma1, sucfma2)) => antfma.untilp
      case (Unless(sucfma1, sucfma2)) => antfma.unlessp
      case (Sustains(sucfma1, sucfma2)) => antfma.sustainsp
      case (Varprogexpr(sucvl, sucprog)) =>
        sucprog.progp && antfma.varprogexprp && antfma.prog.progp &&
          is_decomposable_prog(antfma.prog.asInstanceOf[Prog], sucprog.asInstanceOf[Prog])
      case (Star(sucfma)) => antfma.starp
      // A box succedent accepts a box or a diamond antecedent, while a diamond succedent (next
      // case) accepts only a diamond.
      case (Rgbox0(sucvl, sucrely, sucguar, sucinv, sucprog, sucfma1, exc)) =>
        (antfma.rgboxp || antfma.rgdiap) && antfma.prog.equal_mod_assertions(sucprog) && antfma.exceptions == exc
      case (Rgdia0(sucvl, sucrely, sucguar, sucinv, sucrun, sucprog, sucfma1, exc)) =>
        antfma.rgdiap && antfma.prog.equal_mod_assertions(sucprog) && antfma.exceptions == exc
      case (Tlprefix(sucfma1, sucfma2)) => antfma.tlprefixp && antfma.fma2 == sucfma2
      // Applications of a symbol that is not a predefined operator, with more than two arguments,
      // where the antecedent applies the same symbol.
      case (Ap(op, sucl)) => (!op.opp || !GlobalSig.is_predef_op(op.rawop)) &&
        sucl.length > 2 && antfma.app && antfma.fct == op
      // One side of the two equations must be identical and the other sides applications of the
      // same function with at least two arguments. For example, antecedent f(a,b) = c and
      // succedent c = f(x,y) match through the second disjunct.
      case FormulaPattern.Eq(sucterm1,sucterm2) if ((sucterm1.app || sucterm2.app) && antfma.eqp)=>
        sucterm1 == antfma.term1 && sucterm2.app && sucterm2.termlist.length > 1 && antfma.term2.app && sucterm2.fct == antfma.term2.fct ||
          sucterm1 == antfma.term2 && sucterm2.app && sucterm2.termlist.length > 1 && antfma.term1.app && sucterm2.fct == antfma.term1.fct ||
          sucterm2 == antfma.term1 && sucterm1.app && sucterm1.termlist.length > 1 && antfma.term2.app && sucterm1.fct == antfma.term2.fct ||
          sucterm2 == antfma.term2 && sucterm1.app && sucterm1.termlist.length > 1 && antfma.term1.app && sucterm1.fct == antfma.term1.fct
      case _ => false
    }
  }

  /**
   * Negated antecedent formulas act as extra succedent candidates through their bodies. Only
   * positive antecedent formulas are tried as the antecedent side.
   */
  def decompose_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    {
      val (negant,posant) = seq.ant.partition(_.negp)
      val allsuc = seq.suc:::negant.map(_.fma)
      if (allsuc.exists (sucfma => {val r = posant.exists (antfma => {val e = is_decomposable(antfma, sucfma) ; e})
      r})) Oktestres else Notestres
    }


  /**
   * The argument is either two integers (antecedent index, succedent index) or two formula
   * positions. A position on the opposite side must hold a negation, and its body is used. A
   * malformed argument or a missing negation fails inside the first block, and orl then yields
   * Notestres.
   */
  def decompose_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,arg : Rulearg) : Testresult =
  {val antfmas = seq.ant
  val sucfmas = seq.suc
  orl(
  {val (fpos1,fpos2) =
  if (arg.intsargp && arg.theints.length == 2)
    (Fmapos(Leftloc,arg.theints.head),Fmapos(Rightloc,arg.theints.tail.head))
  else
  if (arg.fmaposlistargp && arg.thefmaposlist.length == 2) (arg.thefmaposlist.head,arg.thefmaposlist.tail.head) else fail
    val (phi1,phi2) =
  {val phi1a = seq.select_fpos(fpos1)
  val phi2a = seq.select_fpos(fpos2)
    val phi1 = if (fpos1.theloc.rightlocp)
  if (phi1a.negp) phi1a.fma else fail else phi1a
    val phi2 = if (fpos2.theloc.leftlocp)
  if (phi2a.negp) phi2a.fma else fail else phi2a
    (phi1,phi2)}
    if (is_decomposable(phi1,phi2)) Oktestres else Notestres},Notestres)}

  /**
   * Keeps condition formulas. A negation recurses with the polarity flipped. An antecedent
   * always-formula or a succedent eventually-formula is stripped and its conjuncts or disjuncts
   * are restricted again. Anything else becomes true in the antecedent and false in the succedent.
   * Example: antecedent □(p ∧ ◇q) with p a condition gives p ∧ true.
   */
  def restrict_phi_init(phi : Expr,antp : Boolean) : Expr =
    if (phi.tl_condp) phi
  else
  if (phi.negp)
    mk_t_f_neg(restrict_phi_init(phi.fma,!antp))
  else
  if (antp)
    if (phi.alwp) mk_t_f_conjunction(phi.fma.split_conjunction.map(restrict_phi_init(_,antp))) else GlobalSig.true_op
  else
  if (phi.evp) mk_t_f_disjunction(phi.fma.split_disjunction.map(restrict_phi_init(_,antp))) else GlobalSig.false_op

  /**
   * Keeps static formulas. An antecedent always-formula or a succedent eventually-formula loses
   * its operator and its body goes through restrict_phi_firststep, otherwise the result is true or
   * false by side.
   */
  def restrict_phi_postfixstep(phi : Expr,antp : Boolean) : Expr =
    if (phi.tl_staticp) phi
  else
  if (antp)
    if (phi.alwp) restrict_phi_firststep(phi.fma,antp) else GlobalSig.true_op
  else
  if (phi.evp) restrict_phi_firststep(phi.fma,antp) else GlobalSig.false_op

  /**
   * Like restrict_phi_init, but the kept leaves are predicate-logic formulas, and negations are
   * not flipped.
   */
  def restrict_phi_firststep(phi : Expr,antp : Boolean) : Expr = {
    if (phi.plfmap) phi
    else
    if (antp)
      if (phi.alwp) mk_t_f_conjunction(phi.fma.split_conjunction.map(restrict_phi_firststep(_,antp))) else GlobalSig.true_op
    else
    if (phi.evp) mk_t_f_disjunction(phi.fma.split_disjunction.map(restrict_phi_firststep(_,antp))) else GlobalSig.false_op
  }

  /**
   * Adds ¬blocked and then ¬last to the conjuncts of phi and builds the conjunction again.
   */
  def add_notlast_and_notblocked(phi : Expr) =
    mk_conjunction(adjoin(mkneg(Laststep),adjoin(mkneg(Blocked),phi.split_conjunction)))

  def notlast_and_notblockedp(phi : Expr) =
    phi == mkcon(mkneg(Laststep),mkneg(Blocked))

  /**
   * Restriction for the components of fair interleaving. Under an antecedent always-formula, each
   * unprimed predicate-logic conjunct keeps its box. Step formulas are boxed behind the ¬last ∧
   * ¬blocked guard unless they are already such an implication, and all other conjuncts are
   * dropped. Succedent eventually-formulas are handled in the same way with the guard conjoined.
   */
  def restrict_phi_subtrace(phi : Expr,antp : Boolean) : Expr = {
    if (phi.tl_staticp) phi
    else
    if (antp)
      if (phi.alwp)
        mk_conjunction(FlatMap((psi: Expr) => if (psi.unprimedplfmap) List(mkalw(psi)) else
        if (psi.tl_steptaup)
          if (psi.impp && notlast_and_notblockedp(psi.fma1)) List(mkalw(psi)) else List(mkalw(mkimp(notlast_and_notblocked,psi)))
        else List()
        ,phi.fma.split_conjunction))
      else GlobalSig.true_op
    else
    if (phi.evp) mk_disjunction(FlatMap((psi: Expr) => if (psi.unprimedplfmap) List(mkev(psi)) else
    if (psi.tl_steptaup) List(mkev(add_notlast_and_notblocked(psi)))
    else List()
    ,phi.fma.split_disjunction))
    else GlobalSig.false_op
  }

  /**
   * Used for non-fair interleaving: only static formulas survive and everything else becomes true
   * or false by side.
   */
  def restrict_phi_static(phi : Expr,antp : Boolean) : Expr = {
    if (phi.tl_staticp) phi
    else
    if (antp) GlobalSig.true_op else GlobalSig.false_op
  }

  /**
   * Holds when every conjunct is an equation or equivalence between predicate-logic terms without
   * unprimed variables, where unprimeExpr applied to one side gives the other. The side that gets
   * unprimed must have no single-primed variables, and the other side no double-primed ones. Any
   * other conjunct makes the whole test false.
   */
  def isReflexiveCon(phi: Expr) = phi.split_conjunction.forall({
    case FormulaPattern.Equal(e0, e1) if e0.plfmap && e1.plfmap && e0.unprimedvars.isEmpty && e1.unprimedvars.isEmpty =>
      if (e0.primedvars.isEmpty && e1.dprimedvars.isEmpty) PredLogicPOs.unprimeExpr(e0) == e1
      else if (e0.dprimedvars.isEmpty && e1.primedvars.isEmpty) PredLogicPOs.unprimeExpr(e1) == e0
      else false
    case FormulaPattern.Equiv(e0, e1) if e0.plfmap && e1.plfmap && e0.unprimedvars.isEmpty && e1.unprimedvars.isEmpty =>
      if (e0.primedvars.isEmpty && e1.dprimedvars.isEmpty) PredLogicPOs.unprimeExpr(e0) == e1
      else if (e0.dprimedvars.isEmpty && e1.primedvars.isEmpty) PredLogicPOs.unprimeExpr(e1) == e0
      else false
    case _ => false
  })

  /**
   * Restriction for the first part of a sequential composition. Unprimed predicate-logic and
   * static formulas are kept. In the antecedent a primed formula becomes ¬last → phi, unless it
   * already has that form, already has ¬last as a disjunct, or passes isReflexiveCon. In the
   * succedent ¬last is conjoined unless it is already a conjunct. Always, eventually and unless
   * formulas are handled recursively, keeping their operator.
   */
  def restrict_phi_prefix(phi: Expr, antp: Boolean): Expr =
    if (phi.unprimedplfmap || phi.tl_staticp)
      phi
    else if (phi.tl_wtaup)
      if(antp)
        if (phi.impp && phi.fma1 == neglast) phi
        else if(!phi.split_disjunction.contains(neglast)) if (isReflexiveCon(phi)) phi else mkimp(neglast,phi)
        else phi
      else if (phi.split_conjunction.contains(neglast)) phi else FormulaPattern.Con(neglast,phi)
    else if (antp && phi.alwp)
      mk_t_f_conjunction(phi.fma.split_conjunction.map(psi => mk_t_f_alw(restrict_phi_prefix(psi, antp))))
    else if (!antp && phi.evp)
      mk_t_f_disjunction(phi.fma.split_disjunction.map(psi => mk_t_f_ev(restrict_phi_prefix(psi, antp))))
    else if (antp && phi.unlessp && phi.fma1.unprimedplfmap)
      Unless(phi.fma1,restrict_phi_prefix(phi.fma2, antp))
    else if (antp) GlobalSig.true_op else GlobalSig.false_op

  /**
   * Infix restriction with no substitution, used for star, loops and program iteration.
   */
  def restrict_phi_infix(phi: Expr, antp: Boolean): Expr = restrict_phi_infix_gen(None)(phi, antp)

  /**
   * With a substitution, every formula that is neither always nor eventually is substituted first
   * and kept only if the result is static. Always and eventually formulas are rebuilt conjunct by
   * conjunct (disjunct by disjunct in the succedent), with primed parts guarded by ¬last just as
   * in restrict_phi_prefix.
   */
  def restrict_phi_infix_gen(subst: Option[(List[Xov],List[Expr])])(phi: Expr, antp: Boolean): Expr =
    if (phi.tl_staticp) phi
    else if (subst.isDefined && !phi.alwp && !phi.evp) {
      val sphi = phi.subst(subst.get._1, subst.get._2, false, true)
      if (sphi.tl_staticp) sphi else if (antp) GlobalSig.true_op else GlobalSig.false_op
    }
    else
      if(antp)
        if (phi.alwp) mk_conjunction(FlatMap((psi: Expr) =>
          if (psi.unprimedplfmap) List(mkalw(psi))
          else if (psi.tl_wtaup)
            if (!isReflexiveCon(psi) && !(psi.impp && psi.fma1 == mkneg(Laststep)))
              List(mkalw(mkimp(mkneg(Laststep),psi)))
            else List(mkalw(psi))
          else List()
          ,phi.fma.split_conjunction))
        else GlobalSig.true_op
      else
      if (phi.evp) mk_disjunction(FlatMap((psi: Expr) =>
        if (psi.unprimedplfmap) List(mkev(psi))
        else if (psi.tl_wtaup) List(mkev(mkcon(mkneg(Laststep),psi)))
        else List()
        ,phi.fma.split_disjunction))
      else GlobalSig.false_op

  /**
   * Postfix restriction with no substitution, used for always, eventually, until, unless,
   * sustains, rg and the second part of a composition.
   */
  def restrict_phi_postfix(phi : Expr,antp : Boolean) : Expr = restrict_phi_postfix_gen(None)(phi, antp)

  /**
   * Keeps static formulas, whole antecedent always-formulas and whole succedent
   * eventually-formulas, and replaces everything else with true or false by side. The optional
   * substitution works as in restrict_phi_infix_gen.
   */
  def restrict_phi_postfix_gen(subst: Option[(List[Xov],List[Expr])])(phi : Expr,antp : Boolean) : Expr =
    if (phi.tl_staticp) phi
    else if (subst.isDefined && !phi.alwp && !phi.evp) {
      val sphi = phi.subst(subst.get._1, subst.get._2,false,true)
      if (sphi.tl_staticp) sphi else if (antp) GlobalSig.true_op else GlobalSig.false_op
    }
    else
    if (antp)
      if (phi.alwp) phi else GlobalSig.true_op
    else
    if (phi.evp) phi else GlobalSig.false_op

  /**
   * Positions are 1-based, since decompose_rule_arg subtracts 1 before indexing. The list first
   * holds every antecedent/succedent pair (Leftloc, Rightloc), then every pair of a positive and a
   * negated antecedent formula (Leftloc, Leftloc), matched on the body of the negation.
   */
  def get_decomposable_positions(seq : Seq) : List[(Fmapos,Fmapos)] = {
    val (negenumant,posenumant) = enumerate(seq.ant).partition(_._2.negp)
    FlatMap((pos_sucfma:(Int,Expr)) =>
      FlatMap((pos_antfma:(Int,Expr)) => if (is_decomposable(pos_antfma._2,pos_sucfma._2)) List((Fmapos(Leftloc,pos_antfma._1),Fmapos(Rightloc,pos_sucfma._1))) else List(),posenumant),
      enumerate(seq.suc)) ::: FlatMap((neg_antfma:(Int,Expr)) =>
      FlatMap((pos_antfma:(Int,Expr)) => if (is_decomposable(pos_antfma._2,neg_antfma._2.fma)) List((Fmapos(Leftloc,pos_antfma._1),Fmapos(Leftloc,neg_antfma._1))) else List(),posenumant),negenumant)
  }

  /**
   * Builds one premise. The antecedent formula at antpos becomes newantfma, and the target
   * position becomes newfma2 (wrapped in a negation when the target lies in the antecedent). The
   * induction hypothesis stays untouched, and every other formula goes through restrict_fma_fun
   * with its polarity. An indhyppos of 0 matches no position because positions start at 1.
   */
  def restrict_decomposed_seq(antpos : Int,newantfma : Expr,fpos2 : Fmapos,newfma2 : Expr,seq : Seq,indhyppos : Int,
                              restrict_fma_fun : (Expr,Boolean) => Expr) =
    mkseq(
      for ((pos,antfma) <- enumerate(seq.ant))
      yield if (antpos == pos) {
        newantfma
      } else if (fpos2.theloc.leftlocp && fpos2.thepos == pos) {
        mkneg(newfma2)
      } else if (pos == indhyppos) {
        antfma
      } else {
        restrict_fma_fun(antfma,true)
      },
      if (fpos2.theloc.leftlocp)
        seq.suc.map(restrict_fma_fun(_,false))
      else
        for ((pos,sucfma) <- enumerate(seq.suc))
        yield if (fpos2.thepos == pos)
          newfma2
        else
          restrict_fma_fun(sucfma,false)
    )

  /**
   * An expression program is replaced by its formula, and any other program is wrapped together
   * with its variable list.
   */
  def makevarprogexpr(a_vl : List[Xov],a_prog : PExpr) =
    if (a_prog.exprprogp) a_prog.fma else mkvarprogexpr(a_vl,a_prog)

  /**
   * Composition gives a prefix premise for the first parts and a postfix premise for the second
   * parts. Fair interleaving (both programs fair) gives an optional label premise plus two
   * subtrace premises. Interleaving with a non-fair succedent gives the label premise plus two
   * static premises. Star gives one infix premise, and the two while forms give a
   * condition-equivalence premise plus a body premise.
   */
  def decompose_prems_prog(antvl : List[Xov],antprog : Prog,antpos : Int,sucvl : List[Xov],sucprog : Prog,sucfpos : Fmapos,seq : Seq,indhyppos : Int) : List[Seq] = {
    if (antprog.compp && sucprog.compp)
      List(restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog1),sucfpos,makevarprogexpr(sucvl,sucprog.prog1),seq,indhyppos,restrict_phi_prefix _),
        restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog2),sucfpos,makevarprogexpr(sucvl,sucprog.prog2),seq,indhyppos,restrict_phi_postfix _))
    else if (antprog.intparp && sucprog.intparp && antprog.fair && sucprog.fair &&
      (antprog.precedence match {
        case PrecSame | PrecLeft | PrecRight => antprog.precedence eq sucprog.precedence
        case PrecLeftBlocked | PrecRightBlocked => false
      })) {
      // For each differing label, the succedent label must imply the antecedent label. With equal
      // labels the part is true, and the extra premise is skipped only when lblimp.truep holds.
      val lblimp = mk_t_f_con(if (sucprog.lbl1 != antprog.lbl1) mk_t_f_imp(sucprog.lbl1,antprog.lbl1) else GlobalSig.true_op,
        if (sucprog.lbl2 != antprog.lbl2) mk_t_f_imp(sucprog.lbl2,antprog.lbl2) else GlobalSig.true_op)
      val lblimpli = if (lblimp.truep) List() else
        // The label premise replaces the target formula with □lblimp, negated if the target sits
        // in the antecedent. All other formulas are left as they are.
        if (sucfpos.theloc.leftlocp) List(mkseq(set(sucfpos.thepos,mkneg(mkalw(lblimp)),seq.ant),seq.suc))
        else List(mkseq(seq.ant,set(sucfpos.thepos,mkalw(lblimp),seq.suc)))
      lblimpli:::
        List(restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog1),sucfpos,makevarprogexpr(sucvl,sucprog.prog1),seq,indhyppos,restrict_phi_subtrace _),
        restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog2),sucfpos,makevarprogexpr(sucvl,sucprog.prog2),seq,indhyppos,restrict_phi_subtrace _))}
    else if (antprog.intparp && sucprog.intparp && !sucprog.fair &&
      (antprog.precedence match {
        case PrecSame | PrecLeft | PrecRight => antprog.precedence eq sucprog.precedence
        case PrecLeftBlocked | PrecRightBlocked => false
      })) {

      val lblimp = mk_t_f_con(if (sucprog.lbl1 != antprog.lbl1) mk_t_f_imp(sucprog.lbl1,antprog.lbl1) else GlobalSig.true_op,
        if (sucprog.lbl2 != antprog.lbl2) mk_t_f_imp(sucprog.lbl2,antprog.lbl2) else GlobalSig.true_op)
      val lblimpli = if (lblimp.truep) List() else
        if (sucfpos.theloc.leftlocp) List(mkseq(set(sucfpos.thepos,mkneg(mkalw(lblimp)),seq.ant),seq.suc))
        else List(mkseq(seq.ant,set(sucfpos.thepos,mkalw(lblimp),seq.suc)))
      lblimpli:::
        List(restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog1),sucfpos,makevarprogexpr(sucvl,sucprog.prog1),seq,indhyppos,restrict_phi_static _),
        restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog2),sucfpos,makevarprogexpr(sucvl,sucprog.prog2),seq,indhyppos,restrict_phi_static _))
    }
    else if (antprog.pstarp && sucprog.pstarp)
      List(restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog),sucfpos,makevarprogexpr(sucvl,sucprog.prog),seq,indhyppos,restrict_phi_infix _))
    else if (antprog.whilep && sucprog.whilep)
      // The antecedent position becomes true, so this premise assumes nothing from the loop and
      // has to prove that the two conditions are equivalent.
      List(restrict_decomposed_seq(antpos,GlobalSig.true_op,sucfpos,mkequiv(antprog.bxp.asInstanceOf[Expr],sucprog.bxp.asInstanceOf[Expr]),seq,indhyppos,restrict_phi_infix _),
        restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog),sucfpos,makevarprogexpr(sucvl,sucprog.prog),seq,indhyppos,restrict_phi_infix _))
    else if (antprog.itlwhilep && sucprog.itlwhilep)
      // The condition of the second loop form lies one level deeper, under bxp.bxp.
      List(restrict_decomposed_seq(antpos,GlobalSig.true_op,sucfpos,mkequiv(antprog.bxp.bxp.asInstanceOf[Expr],sucprog.bxp.bxp.asInstanceOf[Expr]),seq,indhyppos,restrict_phi_infix _),
        restrict_decomposed_seq(antpos,makevarprogexpr(antvl,antprog.prog),sucfpos,makevarprogexpr(sucvl,sucprog.prog),seq,indhyppos,restrict_phi_infix _))
    else
      print_error_anyfail(lformat("Internal error: Programs ~A and ~A not decomposable.",antprog,sucprog))
  }

  /**
   * Chooses the premises by the shared outer operator, in the order of the branches below. Until
   * and unless split into one premise per argument, and sustains negates the first arguments.
   * Application and equation cases keep the whole context through the identity restriction, leave
   * the antecedent formula in place and replace the target with equations between the argument
   * lists.
   */
  def decompose_prems(antfma : Expr,antpos : Int,sucfma : Expr,sucfpos : Fmapos,seq : Seq,indhyppos : Int) : List[Seq] = {
    if (antfma.alwp && sucfma.alwp)
      List(restrict_decomposed_seq(antpos,antfma.fma,sucfpos,sucfma.fma,seq,indhyppos,restrict_phi_postfix _))
    else if (antfma.evp && sucfma.evp)
      List(restrict_decomposed_seq(antpos,antfma.fma,sucfpos,sucfma.fma,seq,indhyppos,restrict_phi_postfix _))
    else if (antfma.starp && sucfma.starp)
      List(restrict_decomposed_seq(antpos,antfma.fma,sucfpos,sucfma.fma,seq,indhyppos,restrict_phi_infix _))
    else if ((antfma.pallp && sucfma.pallp) || (antfma.pexp && sucfma.pexp))
      List(restrict_decomposed_seq(antpos,antfma.fma,sucfpos,sucfma.fma,seq,indhyppos,restrict_phi_init _))
    else if (antfma.untilp && sucfma.untilp)
      List(restrict_decomposed_seq(antpos,antfma.fma1,sucfpos,sucfma.fma1,seq,indhyppos,restrict_phi_postfix _),
        restrict_decomposed_seq(antpos,antfma.fma2,sucfpos,sucfma.fma2,seq,indhyppos,restrict_phi_postfix _))
    else if (antfma.tlprefixp && sucfma.tlprefixp && antfma.fma2 == sucfma.fma2)
      List(restrict_decomposed_seq(antpos,antfma.fma1,sucfpos,sucfma.fma1,seq,indhyppos,restrict_phi_init _))
    else if (antfma.unlessp && sucfma.unlessp)
      List(restrict_decomposed_seq(antpos,antfma.fma1,sucfpos,sucfma.fma1,seq,indhyppos,restrict_phi_postfix _),
        restrict_decomposed_seq(antpos,antfma.fma2,sucfpos,sucfma.fma2,seq,indhyppos,restrict_phi_postfix _))
    else if (antfma.sustainsp && sucfma.sustainsp)
      List(restrict_decomposed_seq(antpos,mkneg(antfma.fma1),sucfpos,mkneg(sucfma.fma1),seq,indhyppos,restrict_phi_postfix _),
        restrict_decomposed_seq(antpos,antfma.fma2,sucfpos,sucfma.fma2,seq,indhyppos,restrict_phi_postfix _))
    else if (sucfma.rgdiap && antfma.rgdiap && antfma.prog.equal_mod_assertions (sucfma.prog) ||
      sucfma.rgboxp && (antfma.rgboxp || antfma.rgdiap) && antfma.prog.equal_mod_assertions(sucfma.prog)) {
      // The rely is contravariant: the succedent's rely is assumed at the antecedent position and
      // the antecedent's rely is proved. The guarantee goes the other way, and the body premise
      // adds Laststep to the antecedent body.
      List(restrict_decomposed_seq(antpos,sucfma.fullrely,sucfpos,antfma.fullrely,seq,indhyppos,restrict_phi_postfix _),
        restrict_decomposed_seq(antpos,antfma.fullguar,sucfpos,sucfma.fullguar,seq,indhyppos,restrict_phi_postfix _),
        restrict_decomposed_seq(antpos,mkcon(antfma.fma,Laststep),sucfpos,sucfma.fma,seq,indhyppos,restrict_phi_postfix _))}
    else if (antfma.varprogexprp && sucfma.varprogexprp)
      decompose_prems_prog(antfma.vl,antfma.prog.asInstanceOf[Prog],antpos,sucfma.vl,sucfma.prog.asInstanceOf[Prog],sucfpos,seq,indhyppos)
    else if (antfma.app && sucfma.app && antfma.fct == sucfma.fct)
      List(restrict_decomposed_seq(antpos,antfma,sucfpos,mk_t_f_con_equation(antfma.termlist,sucfma.termlist),seq,
        indhyppos,(phi,antp) => phi))
    else if (antfma.eqp && sucfma.eqp && antfma.term1 == sucfma.term1 && antfma.term2.app && sucfma.term2.app && antfma.term2.fct == sucfma.term2.fct)
      List(restrict_decomposed_seq(antpos,antfma,sucfpos,mk_t_f_con_equation(antfma.term2.termlist,sucfma.term2.termlist),seq,
        indhyppos,(phi,antp) => phi))
    else if (antfma.eqp && sucfma.eqp && antfma.term1 == sucfma.term2 && antfma.term2.app && sucfma.term1.app && antfma.term2.fct == sucfma.term1.fct)
      List(restrict_decomposed_seq(antpos,antfma,sucfpos,mk_t_f_con_equation(antfma.term2.termlist,sucfma.term1.termlist),seq,
        indhyppos,(phi,antp) => phi))
    else if (antfma.eqp && sucfma.eqp && antfma.term2 == sucfma.term1 && antfma.term1.app && sucfma.term2.app && antfma.term1.fct == sucfma.term2.fct)
      List(restrict_decomposed_seq(antpos,antfma,sucfpos,mk_t_f_con_equation(antfma.term1.termlist,sucfma.term2.termlist),seq,
        indhyppos,(phi,antp) => phi))
    else if (antfma.eqp && sucfma.eqp && antfma.term2 == sucfma.term2 && antfma.term1.app && sucfma.term1.app && antfma.term1.fct == sucfma.term1.fct)
      List(restrict_decomposed_seq(antpos,antfma,sucfpos,mk_t_f_con_equation(antfma.term1.termlist,sucfma.term1.termlist),seq,
        indhyppos,(phi,antp) => phi))
    else
      print_error_anyfail(lformat("Internal error: Formulas ~A and ~A not decomposable.",antfma,sucfma))
  }

  /**
   * Takes two integers (antecedent index and succedent index on the right) or two positions, the
   * first in the antecedent. A second position in the antecedent must hold a negation, whose body
   * becomes the succedent formula. Any other argument throws Typeerror.
   */
  def decompose_rule_arg (seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo,arg : Rulearg) =
  {val (antpos1,sucfpos1) = if (arg.intsargp)
    if (arg.theints.length == 2) (arg.theints.head,Fmapos(Rightloc,arg.theints.tail.head)) else
      throw Typeerror(List("Illegal rule argument for decompose_rule_arg"))
    else
  if (arg.fmaposlistargp && arg.thefmaposlist.length == 2 && arg.thefmaposlist.head.theloc.leftlocp)
    (arg.thefmaposlist.head.thepos,arg.thefmaposlist.tail.head)
  else throw Typeerror(List("Illegal rule argument for decompose_rule_arg"))
    val antfmas = seq.ant
    val sucfmas = seq.suc
    val antfma = antfmas(antpos1 - 1)
    val (sucfma) = if (sucfpos1.theloc.leftlocp) {val phi = antfmas(sucfpos1.thepos - 1) ; if (phi.negp) phi.fma else throw Typeerror(List("Illegal rule argument for decompose_rule_arg")) } else sucfmas(sucfpos1.thepos - 1)
    // Without an induction hypothesis 0 is passed, and 0 matches no 1-based position in
    // restrict_decomposed_seq.
    val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
    val newseqs = decompose_prems (antfma,antpos1,sucfma,sucfpos1,seq,indhyppos)
    val tree1 = mkvtree(seq,newseqs,new Text(""))
    new Ruleresult("decompose",tree1,Refineredtype,arg,Emptyrestarg,testres)}

  /**
   * Fails when no pair is decomposable. A single pair is used directly, several are offered to the
   * user, and the chosen pair is passed on as a formula-position argument.
   */
  def decompose_rule(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo) : Ruleresult =
  {val all_posses = get_decomposable_positions(seq)
  if (all_posses.isEmpty)
    print_error_fail("Rule decompose not applicable.")
    val the_pos = if (all_posses.length == 1) all_posses.head else OutputFunctions.read_execute_fmas("decompose", seq, all_posses)
    decompose_rule_arg(seq,goalinfo,testres,devinfo,Fmaposlistarg(List(the_pos._1,the_pos._2)))}

}
