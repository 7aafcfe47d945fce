/*
 * Two recursive analyses over program syntax that dispatch on the program constructor.
 * calledprocs_without_step collects the procedures a program may call before it takes its first
 * step; check_nostep_recursion in TLFct uses it on procedure bodies to find call cycles without a
 * step. nonblockingp conservatively decides whether a program can never block. It looks up
 * procedure bodies in pdecls and passes along the procedures already assumed nonblocking.
 */
package kiv.tl

import kiv.printer.Prettyprint.lformat
import kiv.prog._
import kiv.util.{Primitive, Typeerror}
import kiv.util.Basicfuns.{breakany, orl}
import kiv.util.Primitive.detunion_eq

trait TLFctProg {
	this: Prog =>

	/**
	 * Only the part of a program that can run before any step is inspected. Guards of loops and
	 * conditionals are inspected first.
	 */
	def calledprocs_without_step: List[Proc] = this match {
		case _:If0|_:While => bxp.calledprocs_without_step

		// Only the first declaration with a program-valued term counts.
		case Let(vdl, _) => vdl.find(vd=>vd.vardeclp && !vd.term.exprp).toList.flatMap(_.term.calledprocs_without_step)
		case _:Parasg1 | _:Await | _:Choose | _:Por => Nil

		case Exprprog(_) => Nil
		//None of those progs contain a call statement.
		case Skip | Abort | Pblocked => Nil
		// Yields exactly one procedure: the first procedure called from a non-expression value
		// argument, or else the callee itself. The list is never empty because c.proc is appended
		// before head.
		case c:Call => List((c.apl.avalueparams.flatMap(pexpr => if(pexpr.exprp) Nil else pexpr.calledprocs_without_step):+c.proc).head)
		case b:Bcall => List((b.apl.avalueparams.flatMap(pexpr => if(pexpr.exprp) Nil else pexpr.calledprocs_without_step):+b.proc).head)
		case Comp(prog1, prog2) =>
			//an await, or an annotation or label without a program, is skipped
			if (prog1.awaitp || (prog1.annotatedp && prog1.optProg.isEmpty) || (prog1.labeledp && prog1.optProg.isEmpty)) prog2.calledprocs_without_step
			else if (prog1.itlifp && prog1.optprog2.isEmpty) detunion_eq(prog1.calledprocs_without_step, prog2.calledprocs_without_step)
			else prog1.calledprocs_without_step
		case Itlif0(bxp, prog1, _) =>
			// A plain-expression condition takes no step, so both branches are collected;
			// otherwise only the condition is.
			if (bxp.exprp) detunion_eq(prog1.calledprocs_without_step, this.prog2.calledprocs_without_step)
			else bxp.calledprocs_without_step
		case Itlpor(prog1, prog2) => detunion_eq(prog1.calledprocs_without_step, prog2.calledprocs_without_step)
		case IntPar(_, prog1, _, prog2, _, _) => detunion_eq(prog1.calledprocs_without_step, prog2.calledprocs_without_step)
		case par:AnyPar => detunion_eq(par.prog1.calledprocs_without_step, par.prog2.calledprocs_without_step)
		case Itlchoose(_, _, prog, prog2) => detunion_eq(prog.calledprocs_without_step, prog2.calledprocs_without_step)
		case Itlwhile(bxp, prog) =>
			if (bxp.exprp) prog.calledprocs_without_step
			else bxp.calledprocs_without_step
		case Itllet(vdl, prog) =>
			val fstProgVdl = vdl.find(vd=>vd.vardeclp && !vd.term.exprp)
			if(fstProgVdl.nonEmpty) fstProgVdl.toList.flatMap(_.term.calledprocs_without_step) else prog.calledprocs_without_step
		case Atomic(_, _, prog) =>
			// Inside an atomic block every call counts, so all called procedures are taken, and
			// precalls raise a Typeerror.
			val (calledprocs, cprecalls) = prog.calledprocs
			if(cprecalls.nonEmpty) throw Typeerror("Illegal precall on " + cprecalls.head + "in prog.calledprocs_without_step")
			else calledprocs
		case Pstar(prog) => prog.calledprocs_without_step
		case Loop(prog, _) => prog.calledprocs_without_step
		case When(prog) => prog.calledprocs_without_step
		case annotated:Annotated =>
			val optprog = annotated.optProg
			if (optprog.isEmpty) Nil else optprog.get.calledprocs_without_step
		case labeled:Labeled3 =>
			val optprog = labeled.optProg
			if (optprog.isEmpty) Nil else optprog.get.calledprocs_without_step
		case _:ReturnProg | _:Throw0 => Nil
		case TryCatch(prog, _) => prog.calledprocs_without_step
		case MatchProg(_, _) => Nil
		case Forall(_,_,prog, _) => prog.calledprocs_without_step
		case ReturnAsg(_, body) => body.calledprocs_without_step
		case Precall(_, _) => throw Typeerror("Illegal precall on " + this + "in calledprocs_without_step")
	}

	//returns true if the program can't block the entire program (in the blocked state). False, if unknown
	//first round okprocs is nil, afterwards it receives a list of procedures which are already known to return with "true"
	def nonblockingp(pdecls : List[Procdecl], okprocs : List[Proc]) : Boolean = this match {
		// An assignment is nonblocking when it is random or its term is nonblocking.
		case Parasg1(ajax) => ajax.forall(asg => asg.rasgp || asg.term.nonblockingp(pdecls, okprocs))
		case Skip|Abort => true

		case Comp(prog1, prog2) => prog1.nonblockingp(pdecls, okprocs) && prog2.nonblockingp(pdecls, okprocs)
		case _:AnyPor => prog1.nonblockingp(pdecls, okprocs) && prog2.nonblockingp(pdecls, okprocs)
		case _:AnyIf => bxp.nonblockingp(pdecls, okprocs) && prog1.nonblockingp(pdecls, okprocs) && prog2.nonblockingp(pdecls, okprocs)
		case Throw0(_, _) => true
		case TryCatch(prog, handlers) =>
			val prognonblock = prog.nonblockingp(pdecls, okprocs)
			val handlersnonblock = handlers.forall({
				case OpHandler(_, prog) => prog.nonblockingp(pdecls, okprocs)
				case DefaultHandler(prog) => prog.nonblockingp(pdecls, okprocs)
			})
			prognonblock && handlersnonblock
		case MatchProg(_, _) => true
		case _:AnyWhile => bxp.nonblockingp(pdecls, okprocs) && prog.nonblockingp(pdecls, okprocs)
		// A choose also needs its condition to be an unprimed pl formula.
		case _:AnyChoose => simplebxp.unprimedplfmap && prog.nonblockingp(pdecls, okprocs) && prog2.nonblockingp(pdecls, okprocs)
		case forall:Forall =>
			val bxp = forall.simplebxp
			val prog1 = forall.prog
			val orgf = forall.optrgfair
			// A forall with a rely-guarantee fairness part is treated as possibly blocking.
			if(orgf.isEmpty) bxp.unprimedplfmap && prog1.nonblockingp(pdecls, okprocs) //recursion
			else false
		case Pstar(prog) => prog.nonblockingp(pdecls, okprocs)
		case c:Call =>
			val aproc = c.proc
			val apl = c.apl
			// The procedure is added to okprocs before its body is checked, so a recursive call
			// counts as nonblocking. An unknown procedure gives false.
			apl.avalueparams.forall(pexpr => pexpr.nonblockingp(pdecls, okprocs)) &&
					(okprocs.contains(aproc) || orl(Primitive.find((pdecl : Procdecl) => aproc == pdecl.proc, pdecls).prog.nonblockingp(pdecls, aproc::okprocs),
						false)) //recursion

		// A formula program counts only when some conjunct says always not blocked.
		case Exprprog(fma) => fma.split_conjunction.exists(phi=>phi.alwp && phi.fma.negp && phi.fma.fma.blockedp)
		case Loop(prog, _) => prog.nonblockingp(pdecls, okprocs)
		case _:AnyLet =>
			//all local variables are nonblocking or their term is analysed to be nonblocking.
			vdl.foldLeft(prog.nonblockingp(pdecls, okprocs))((b, vd) => b && (vd.rvardeclp || vd.term.nonblockingp(pdecls, okprocs)))
		// Parallel, await, when, blocking calls, Pblocked and atomic blocks are conservatively
		// reported as possibly blocking.
		case IntPar(_, _, _, _, _, _) => false
		case _:When | _:Await | _:Bcall | Pblocked | _:Atomic => false
		// These constructors are not analysed, and a breakany is thrown.
		case _:Rpar | _:Apar | _:Spar => throw breakany(lformat("Unknwown program ~A in nonblockingp"))
		case Precall(_, _) =>
			throw breakany(lformat("Unknwown program ~A in nonblockingp"))
		case annotated:Annotated =>
			val optaction = annotated.optaction
			// An annotation or label also needs any action it carries to be an unprimed pl
			// formula.
			val optprog = annotated.optProg
			(optprog.isEmpty || optprog.get.nonblockingp(pdecls, okprocs)) && (optaction.isEmpty || optaction.get.unprimedplfmap)
		case labeled:Labeled3 =>
			val optaction = labeled.optaction
			val optprog = labeled.optProg
			(optprog.isEmpty || optprog.get.nonblockingp(pdecls, okprocs)) && (optaction.isEmpty || optaction.get.unprimedplfmap)
		case ReturnProg(_, retexpr) => retexpr.isEmpty || retexpr.get.nonblockingp(pdecls, okprocs)
		case ReturnAsg(_, body) => body.nonblockingp(pdecls, okprocs)
	}

}
