/*
 * Checks whether program expressions are deterministic, in two ways. determp is a structural test
 * that rejects nondeterministic constructs such as random assignments, choose, interleaving and
 * the or-constructs. It recurses through subprograms, assignments and declarations. get_nondetvars
 * is a forward dataflow pass: it takes the variables whose values may already differ between runs
 * and returns that set after the program. It threads the set through sequences, joins it over
 * branches, and widens it to all assigned variables where a guard reads such a variable.
 */
package kiv.prog

import kiv.expr._
import kiv.expr.Vars._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait DetermPExpr {
  this: PExpr =>

  /**
   * Runs the dataflow pass from the empty set and hands orl whether the result is empty, together
   * with false.
   */
  def is_deterministic_on_regular_termination : Boolean =
    orl(get_nondetvars(List()).isEmpty,false)

  /**
   * A plain expression leaves the set unchanged. An application joins the results of its function
   * and argument parts, each computed from the same entry set.
   */
  def get_nondetvars(nondetvars : List[Xov]) : List[Xov] =
    this match {
      case e : Expr => nondetvars
      case PAp(pfct, ptermlist) =>
        detunionmap_eq((x: PExpr) => x.get_nondetvars(nondetvars), pfct::ptermlist)
      case p : Prog =>
        p.get_nondetvars_nprog(nondetvars) 
    }

  def determp : Boolean =
    this match {
      case e : Expr => true
      case p : Prog => p.determp_prog
      case PAp(e, l) => (e::l).forall(_.determp)
    }
}

/* A program is deterministic if all programs occurring in it are, i.e. it contains
 no nondeterministic constructs like choose, random assignments or interleaving,
 and all called procedures and declarations are deterministic, too. */

trait DetermProg {
  this: Prog =>

  /* get_nondetvars for programs, called from DetermPExpr.get_nondetvars */
  def get_nondetvars_nprog(nondetvars : List[Xov]) : List[Xov] =
    // Each case maps the entry set to the set after this program; Abort yields the empty set.
    this match {
      // The out variables become deterministic only if the procedure is determp and no value or
      // var argument reads a nondeterministic variable; otherwise all var and out variables are
      // added. Example: with entry {a} and value argument a, the disjointness test fails, so the
      // var and out variables join {a}.
      case Call(prog,apl) => {
        val var_vars = apl.avarparams.map(_.top_fctvar); val out_vars = apl.aoutparams.map(_.top_fctvar)
        val val_vars = vars_pexprlist(apl.avalueparams)
        val deletep = prog.determp && disjoint_eq(nondetvars, detunion_eq(val_vars,var_vars))
        val new_inde = if(deletep) detdifference_eq(nondetvars,out_vars)
        else detunion_eq(nondetvars,detunion_eq(var_vars,out_vars))
        new_inde}
      // Same rule as Call, except that the extra expression cp counts as one more value argument.
      case Bcall(prog,apl,cp) => {
        val var_vars = apl.avarparams.map(_.top_fctvar); val out_vars = apl.aoutparams.map(_.top_fctvar)
        val val_vars = vars_pexprlist(cp :: apl.avalueparams)
        val deletep = prog.determp && disjoint_eq(nondetvars, detunion_eq(val_vars,var_vars))
        val new_inde = if(deletep) detdifference_eq(nondetvars,out_vars)
        else detunion_eq(nondetvars,detunion_eq(var_vars,out_vars))
        new_inde}
      case Skip => nondetvars
      case Abort => List()
      // Each right side is tested against the entry set, not the running result, so all
      // assignments read the old values. Example: from {} with x assigned randomly and y := x, x
      // is added; y's term is disjoint from {}, so y is removed, giving {x}.
      case Parasg1(asl) => asl.foldLeft(nondetvars)((resvars,as) => 
                                            if(as.rasgp || ! (disjoint_eq(as.term.vars, nondetvars)))
                                              adjoin_eq(as.vari,resvars) else remove(as.vari,resvars))
      case Comp(prog1,prog2) => {
        val nondets1 = prog1.get_nondetvars(nondetvars)
        val nondets2 = prog2.get_nondetvars(nondets1)
        nondets2}
      // With a guard free of nondeterministic variables, both branches start from the entry set
      // and their results are joined; otherwise every variable either branch assigns is added.
      case ai : AnyIf if disjoint_eq(ai.bxp.vars, nondetvars) => {
        val nondets1 = ai.prog1.get_nondetvars(nondetvars)
        val nondets2 = ai.prog2.get_nondetvars(nondetvars)
        detunion_eq(nondets1,nondets2)}
      case ai : AnyIf =>
        detunion_eq(nondetvars,detunion_eq(this.prog1.asgv,this.prog2.asgv))
      // The result joins the entry set with one pass of the body started from the entry set.
      case aw : AnyWhile if disjoint_eq(aw.bxp.vars, nondetvars) => {
        val nondets = aw.prog.get_nondetvars(nondetvars)
        detunion_eq(nondetvars,nondets)}
      case aw : AnyWhile => detunion_eq(nondetvars,this.prog1.asgv)
      // Repetition adds every variable the body assigns; there is no guard to test.
      case Pstar(prog1) => detunion_eq(nondetvars,prog1.asgv)
      case Loop(prog1, cxp) => detunion_eq(nondetvars, prog1.asgv)
      // Declarations follow the same rule as Parasg1. After the body, the declared variables are
      // removed because they leave scope.
      case let : AnyLet => {
        val nondetvars1 = let.vdl.foldLeft(nondetvars)((resvars, vd) =>
          if (vd.rvardeclp || !(disjoint_eq(vd.term.vars, nondetvars)))
            adjoin_eq(vd.vari, resvars) else remove(vd.vari, resvars))
       val nondets = let.prog.get_nondetvars(nondetvars1)
       detdifference_eq(nondets, let.vdl.map(_.vari))}
      case Await(bxp) => nondetvars
      case _ : IntPar | _ : Apar => detunion_eq(nondetvars,this.asgv)
      case _ : Por | _ : Itlpor => detunion_eq(nondetvars,this.asgv)
      // A nondeterministic guard adds all variables of the body, not only the ones it assigns.
      case Atomic(_,bxp,prog) if disjoint_eq(bxp.vars, nondetvars) => prog.get_nondetvars(nondetvars)
      case Atomic(_,bxp,prog) => detunion_eq(nondetvars,prog.vars)
      // The chosen variables are nondeterministic inside prog and are dropped afterwards. prog2
      // starts from the entry set, and the two results are joined.
      case choose : AnyChoose => {
        val nondets = choose.prog.get_nondetvars(detunion_eq(nondetvars,this.choosevl))
        val nondets2 = choose.prog2.get_nondetvars(nondetvars)
           detunion_eq(detdifference_eq(nondets,this.choosevl),nondets2)}
      // The bound variables are nondeterministic inside the body and are removed at its end.
      case Forall(vl,bxp,prog,_) if disjoint_eq(bxp.vars, nondetvars) => {
        val nondets = prog.get_nondetvars(detunion_eq(nondetvars,vl))
        detdifference_eq(nondets,vl)}
      case Forall(vl,bxp,prog,_) => detunion_eq(nondetvars,this.asgv)
      case Exprprog(e) => fail
      case When(prog) => prog.get_nondetvars(nondetvars)
      case _ : Throw0 | Pblocked => nondetvars
      case TryCatch(prog, handlers) =>
        val nondet = prog.get_nondetvars(nondetvars)
        // Handlers start from the entry set widened by everything the protected program assigns,
        // since that program may be left at any point.
        val allpossiblenondets = detunion(nondetvars, prog.asgv)
        val allnondethandlers = detunionmap_eq((handler: ExceptionHandler) => handler.prog.get_nondetvars(allpossiblenondets), handlers)
        detunion_eq(nondet, allnondethandlers)
      case MatchProg(matchVar, matchCases) => {
        // The fold starts from the empty list, so an empty case list yields the empty set.
        matchCases.foldLeft[List[Xov]](List())((resvars, mc) => {
          val nondetsAfterMatchPat =
            // Pattern variables take over the nondeterminism of matchVar. Each case starts from
            // the entry set, and the results of all cases are joined.
            if (nondetvars.contains(matchVar)) detunion_eq(mc.matchPat.vars, nondetvars)
            else detdifference_eq(nondetvars, mc.matchPat.vars)
          val nondetsAfterMatchCase = mc.prog.get_nondetvars(nondetsAfterMatchPat)
          detunion_eq(resvars, detdifference_eq(nondetsAfterMatchCase, mc.matchPat.vars))
        })
      }
      case Spar(prog1, prog2) =>
        val nondets1 = prog1.get_nondetvars(nondetvars)
        val nondets2 = prog2.get_nondetvars(nondetvars)
        detunion_eq(nondets1, nondets2)
      case Rpar(prog1, prog2) =>
        val nondets1 = prog1.get_nondetvars(nondetvars)
        val nondets2 = prog2.get_nondetvars(nondetvars)
        detunion_eq(nondets1, nondets2)
      case Precall(procsym, apl) =>
        /* parallel calls are not supported here */
        ???
      case Annotated(_, _, _, optProg) =>
        // Without a program the set passes through unchanged.
        optProg match {
          case None => nondetvars
          case Some(prog) => prog.get_nondetvars(nondetvars)
        }
      case Labeled3(label, _, _, _, optProg) =>
        optProg match {
          case None => nondetvars
          case Some(prog) => prog.get_nondetvars(nondetvars)
        }
      case ReturnProg(_, _) => nondetvars
      case ReturnAsg(vari, body) => body.get_nondetvars(nondetvars)
  }

  /**
   * This is a structural check only: it looks at which constructs occur, not which variables they
   * read. Pstar, choose, Apar, interleaving, por, When and Exprprog are rejected outright, while
   * Precall is accepted without inspecting anything.
   */
  def determp_prog : Boolean =
   this match{
    case Parasg1(asl) => asl.forall(_.determp)
    case Comp(prog1,prog2) => prog1.determp && prog2.determp
    case ai : AnyIf => ai.prog1.determp && ai.prog2.determp
    case TryCatch(prog, handlers) => prog.determp && handlers.forall(catchProg => catchProg.prog.determp)
    case MatchProg(matchVar, matchCases) => matchCases.forall(mc => mc.prog.determp)
    case _ : Throw0 => true
    case aw : AnyWhile => aw.prog.determp
    case Pstar(p) => false
    case Loop(p, cxp) => p.determp
    case Call(prog,aplss) => prog.determp
    case Bcall(prog,aplss,cp) => prog.determp
    case let : AnyLet => let.vdl.forall(vd => vd.determp) && let.prog.determp
    case Skip | Abort => true
    case _ : AnyChoose => false
    case Forall(vl,bxp,prog,_) => prog.determp
    case Pblocked => true
    case _ : IntPar => false
    case Rpar(prog1,prog2) => prog1.determp && prog2.determp
    case Spar(prog1,prog2) => prog1.determp && prog2.determp
    case Apar(prog1,prog2) => false
    case Await(bxp) => true
    case ch : AnyPor => false
    case Exprprog(e) => false
    case Precall(p, apl) => true
    case Atomic(_,bxp,prog) => prog.determp
    case When(prog) => false
    // forall on None is true, so an annotation without a program counts as deterministic.
    case Annotated(_, _, _, optProg) => optProg.forall(_.determp)
    case Labeled3(label, _, _, _, optProg) => optProg.forall(_.determp)
    case ReturnProg(_, _) => true
    case ReturnAsg(vari, body) => body.determp
  }
}

trait DetermAssign {
  this: Assign =>

  /**
   * Only plain Asg is deterministic; Rasg and Casg are not.
   */
  def determp : Boolean =
   this match{
    case Asg(vari,term) => true
    case Rasg(vari) => false
    case Casg(vari,exp)=> false}

}

trait DetermVdecl {
  this: Vdecl =>

  /**
   * Rvardecl is nondeterministic, while an ordinary Vardecl is deterministic.
   */
  def determp : Boolean =
   this match{
    case Vardecl(vari,term) => true
    case Rvardecl(vari) => false}

}
