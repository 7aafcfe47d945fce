/*
 * Classifies a program by structural recursion into three fragments. DLp accepts sequential
 * programs whose assigned, declared and chosen variables are non-flexible. seqprogp accepts
 * programs without parallel composition. TLp accepts programs whose assigned, bound and passed
 * variables are dynamic, and it admits parallel ones. Each method matches on the program
 * constructor and recurses into subprograms. Assignments, declarations and parameter lists go to
 * their own DLp, seqprogp or TLp, and guards and patterns go to the expression predicates. Through
 * the assignment and declaration checks, TLp can throw a Typeerror instead of returning false.
 */
package kiv.prog

import kiv.util.Basicfuns._

trait DLTLprogpProg {this: Prog =>

  /**
   * Check if the program is a dl program.
   * Assignments (asgs, rasgs, casgs) to non-flexible variables are allowed, as well as conditionals,
   * loops and nondeterministic choices. Parallel programs are not allowed.
   * @return true if the program is a dl program, false otherwise.
   */
  def DLp:Boolean = {
    // The conjunctions short-circuit, so one rejected subprogram decides the result; for example
    // Comp(p, Pstar(q)) is false from the Pstar case, whatever p is.
    this match {
      case Parasg1(assignlist1) => assignlist1.forall(_.DLp)
      case Comp(prog1, prog2) => prog1.DLp && prog2.DLp
      case AnyIf(bxp, prog1, prog2) => prog1.DLp && prog2.DLp && bxp.DLp
      case TryCatch(prog1, handlers) => prog1.DLp && handlers.forall(_.prog.DLp)
      case m:MatchProg => !m.matchVar.flexiblep && m.matchCases.forall(mc => mc.matchPat.DLexprp && mc.prog.DLp)
      case Throw0(_, _) => true
      case AnyWhile(bxp, prog) => prog.DLp && bxp.DLp
      // Pstar, Forall, Pblocked, parallel composition, Await, Exprprog and Precall lie outside the
      // DL fragment and are rejected without looking inside.
      case Pstar(prog) => false
      case Loop(prog, cxp) => prog.DLp && cxp.DLexprp
      case Call(_, apl) => apl.DLp
      case Bcall(_, apl, cxp) => apl.DLp && cxp.DLexprp
      case l:AnyLet => l.vdl.forall(_.DLp) && l.prog.DLp
      case Skip | Abort => true
      // Variables bound by the choice must be non-flexible, just like assigned ones.
      case AnyChoose(vl, bxp, prog, prog2) => vl.forall(v => !v.flexiblep) && prog.DLp && prog2.DLp && bxp.DLexprp
      case Forall(vl, bxp, prog, orgf) => false
      case Pblocked => false
      case IntPar(_, prog1, _, prog2, _, _) => false
      case p:AnyPar => false
      case Await(bxp) => false
      case por:AnyPor => por.prog1.DLp && por.prog2.DLp
      case at:Atomic => at.prog.DLp && at.simplebxp.DLexprp
      case Exprprog(_) => false
      case Precall(pr, apl) => false
      case w:When => w.prog.DLp
      case r:ReturnProg => r.returnexpr.forall(_.DLp)
      // An annotation or label that carries an action is rejected; one without a program counts as
      // DL.
      case Annotated(s1,optaction,s2,optProg) => optProg.forall(_.DLp) && optaction.isEmpty
      case Labeled3(s1,_,optaction,s2,optProg) => optProg.forall(_.DLp) && optaction.isEmpty
      case ReturnAsg(v,body) => body.DLp
    }
  }
  
  //True if this is a sequential program (=no parallelism)
  def seqprogp:Boolean = {this match {
    // Assignments are accepted without inspecting their terms.
    case Parasg1(assignlist1) => true
    case Comp(prog1, prog2) => prog1.seqprogp && prog2.seqprogp
    case AnyIf(bxp, prog1, prog2) => prog1.seqprogp && prog2.seqprogp && bxp.seqprogp
    case TryCatch(prog, handlers) => prog.seqprogp && handlers.forall(_.prog.seqprogp)
    // Unlike in DLp, the matched variable is not checked here; the patterns must still pass
    // DLexprp.
    case m:MatchProg => m.matchCases.forall(mc => mc.matchPat.DLexprp && mc.prog.seqprogp)
    case Throw0(_, _) => true
    // While is checked recursively, but Itlwhile is rejected.
    case w:While => w.prog.seqprogp && w.bxp.seqprogp
    case w:Itlwhile => false
    case Pstar(p) => false
    case Loop(prog, cxp) => prog.seqprogp && cxp.DLexprp
    // Call is accepted without checking its arguments, whereas Bcall is rejected.
    case Call(_, apl) => true
    case Bcall(_, apl, cxp) => false
    case l:AnyLet => l.vdl.forall(_.seqprogp) && l.prog.seqprogp
    case Skip | Abort => true
    case AnyChoose(vl, bxp, prog, prog2) => prog.seqprogp && prog2.seqprogp && bxp.DLexprp
    case Forall(vl, bxp, prog, orgf) => false
    case Pblocked => false
    case IntPar(_, prog1, _, prog2, _, _) => false
    case p:AnyPar => false
    // Await counts as sequential here, although DLp rejects it.
    case Await(bxp) => true
    case por:AnyPor => por.prog1.seqprogp && por.prog2.seqprogp
    case at:Atomic => at.prog.seqprogp && at.simplebxp.DLexprp
    case Exprprog(_) => false
    case Precall(pr, apl) => false
    case w:When => w.prog.seqprogp
    case r:ReturnProg => r.returnexpr.forall(_.seqprogp)
    case Annotated(s1,optaction,s2,optProg) => optProg.forall(_.seqprogp) && optaction.isEmpty
    case Labeled3(s1,_,optaction,s2,optProg) => optProg.forall(_.seqprogp) && optaction.isEmpty
    case ReturnAsg(v,body) => body.seqprogp
  }
}
  
 
   /**
   * Decide whether this is a TL program: assigned, bound and passed variables must be dynamic.
   * @return true, if its a tl program, false otherwise
   */
  def TLp:Boolean = this match {
      case Skip | Abort => true
      case Parasg1(assignlist1) => assignlist1.forall(_.TLp)
      case AnyIf(bxp, prog1, prog2) => prog1.TLp && prog2.TLp && bxp.TLp
      case TryCatch(prog, handlers) => prog.TLp && handlers.forall(_.prog.TLp)
      case MatchProg(matchVar, matchCases) => matchVar.dynxovp && matchCases.forall(mc => mc.matchPat.DLexprp && mc.prog.TLp)
      case Throw0(_, _) => true
      case AnyWhile(bxp, prog) => prog.TLp && bxp.TLp
      case _:UnaryProg => prog.TLp
      case Loop(prog, cxp) => prog.TLp && cxp.DLexprp
      // The var and out parameters, reduced to their top_fctvar, must all be dynamic; the check is
      // wrapped in orl with false as the alternative.
      case Call(_, apl) => orl(() => apl.avarparams.map(_.top_fctvar).forall(_.dynxovp) && apl.aoutparams.map(_.top_fctvar).forall(_.dynxovp), () => false)
      case Bcall(_, apl, cxp) => orl(() => apl.avarparams.map(_.top_fctvar).forall(_.dynxovp) && apl.aoutparams.map(_.top_fctvar).forall(_.dynxovp), () => false) && cxp.DLexprp
      case Precall(pr, apl) => true
      case v:AnyLet => v.vdl.forall(_.TLp) && prog.TLp
      case AnyChoose(vl, bxp, prog, prog2) => prog.TLp && prog2.TLp && vl.forall(_.dynxovp) && bxp.DLexprp
      // Forall is accepted only when orgf is non-empty.
      case Forall(vl, bxp, prog, orgf) => orgf.nonEmpty && prog.TLp && vl.forall(_.dynxovp) && bxp.DLexprp
      case Pblocked => true
      // Unlike DLp and seqprogp, this accepts parallel forms when both branches are TL.
      case IntPar(_, prog1, _, prog2, _, _) => prog1.TLp && prog2.TLp
      case p:BinaryProg => p.prog1.TLp && p.prog2.TLp
      case Await(bxp) => bxp.DLexprp
      case at:Atomic => at.prog.TLp && at.simplebxp.DLexprp
      case Exprprog(_) => true
      case ReturnProg(_, optretexpr) => optretexpr.forall(_.TLp)
      case Annotated(s1,optaction,s2,optProg) => optProg.forall(_.TLp) && optaction.isEmpty
      case Labeled3(s1,_,optaction,s2,optProg) => optProg.forall(_.TLp) && optaction.isEmpty
      case ReturnAsg(v,body) => body.TLp
  }

}
