/*
 * AC-equality for programs: each construct must meet the same construct, with its components
 * compared recursively modulo AC. Sequential composition is flattened, so grouping is ignored but
 * order still counts. Spar, Apar, Por and Itlpor are flattened into operand lists of equal length
 * and matched in any order through EqualmodAC.eqlmod_ac_pexprs. Throw, skip, abort, blocked and
 * precall programs compare with == only.
 */
package kiv.expr

import kiv.prog._
import kiv.util._

trait EqualmodACProg {
  this: Prog =>
  def eqlmod_ac(cobj: Prog): Boolean = {
    this match {
      case Parasg1(assignlist1) =>
        // The assignments of a parallel assignment compare pairwise in order.
        cobj.parasgp && Primitive.Forall2((x: Assign, y: Assign) => x.eqlmod_ac(y), assignlist1, cobj.assignlist1)
      case Comp(_, _) =>
        cobj.compp && {
          // (a; b); c and a; (b; c) both give [a, b, c], so they match each other.
          val (split1, split2) = (this.comp_to_list, cobj.comp_to_list)
          Primitive.Forall2((x: PExpr, y: PExpr) => x eql_mod_ac y, split1, split2)
        }
      // Else branches must both be absent, or both present and AC-equal.
      case If0(bxp, prog1, optprog2) =>
        (cobj.ifp && bxp.eql_mod_ac(cobj.bxp)
          && prog1.eql_mod_ac(cobj.prog1)
          && (if (optprog2.isEmpty) cobj.optprog2.isEmpty
          else cobj.optprog2.nonEmpty && optprog2.get.eql_mod_ac(cobj.optprog2.get)))
      case Itlif0(bxp, prog1, optprog2) =>
        (cobj.itlifp && bxp.eql_mod_ac(cobj.bxp)
          && prog1.eql_mod_ac(cobj.prog1)
          && (if (optprog2.isEmpty) cobj.optprog2.isEmpty
          else cobj.optprog2.nonEmpty && optprog2.get.eql_mod_ac(cobj.optprog2.get)))
      // Handlers compare pairwise: the same kind, equal operations for operation handlers, and
      // AC-equal bodies.
      case TryCatch(prg, handlers) =>
        cobj.trycatchp && (prg eql_mod_ac cobj.prog) &&
          Primitive.Forall2((handler: ExceptionHandler, handler2: ExceptionHandler) =>
            (handler.ophandlerp == handler2.ophandlerp) &&
              (!handler.ophandlerp || (handler.op == handler2.op)) &&
              (handler.prog eql_mod_ac handler2.prog),
            handlers, cobj.handlers)
      // The matched variable and each case's pattern and program compare pairwise in order.
      case mp: MatchProg =>
        cobj.matchprogp && (mp.matchVar eql_mod_ac cobj.matchVar) &&
          Primitive.Forall2((matchCase: MatchCase, matchCase2: MatchCase) =>
            (matchCase.matchPat eql_mod_ac matchCase2.matchPat) &&
              (matchCase.prog eql_mod_ac matchCase2.prog),
            mp.matchCases, cobj.matchCases)
      case Throw0(_, _) => this == cobj
      case While(bxp, prog) =>
        cobj.whilep && bxp.eql_mod_ac(cobj.bxp) && prog.eql_mod_ac(cobj.prog)
      case Itlwhile(bxp, prog) =>
        cobj.itlwhilep && bxp.eql_mod_ac(cobj.bxp) && prog.eql_mod_ac(cobj.prog)
      case Loop(prog, cxp) =>
        cobj.loopp && (prog eql_mod_ac cobj.prog) && (cxp eql_mod_ac cobj.cxp)
      // The procedure must be the same object; the arguments compare through Apl.eqlmod_ac.
      case Call(proc, apl) =>
        cobj.callp && (proc eq cobj.proc) && apl.eqlmod_ac(cobj.apl)
      case Bcall(proc, apl, cxp) =>
        cobj.bcallp && (proc eq cobj.proc) && apl.eqlmod_ac(cobj.apl) && (cxp eql_mod_ac cobj.cxp)
      // Variable declarations must be ==; only the body is compared modulo AC.
      case Let(vdl, prog) =>
        cobj.letp && (vdl == cobj.vdl) && (prog eql_mod_ac cobj.prog)
      case Itllet(vdl, prog) =>
        cobj.itlletp && (vdl == cobj.vdl) && (prog eql_mod_ac cobj.prog)
      case Skip => this == cobj
      case Abort => this == cobj
      // Chosen variables compare element by element by reference; the condition and both branches
      // compare modulo AC.
      case Choose(choosevl, simplebxp, prog, prog2) =>
        cobj.choosep && Primitive.list_equals_eq(choosevl, cobj.choosevl) &&
          (simplebxp eql_mod_ac cobj.simplebxp) && (prog eql_mod_ac cobj.prog) &&
          (prog2 eql_mod_ac cobj.prog2)
      case Itlchoose(choosevl, simplebxp, prog, prog2) =>
        cobj.itlchoosep && Primitive.list_equals_eq(choosevl, cobj.choosevl) &&
          (simplebxp eql_mod_ac cobj.simplebxp) && (prog eql_mod_ac cobj.prog) &&
          (prog2 eql_mod_ac cobj.prog2)
      case Forall(forallvl, simplebxp, prog, orgf) =>
        cobj.forallp(orgf) && Primitive.list_equals_eq(forallvl, cobj.forallvl) &&
          (simplebxp eql_mod_ac cobj.simplebxp) && (prog eql_mod_ac cobj.prog)
      case Pblocked => this == cobj
      case Pstar(prog) =>
        cobj.pstarp && prog.eql_mod_ac(cobj.prog)
      case When(prog) =>
        cobj.whenp && prog.eql_mod_ac(cobj.prog)
      // Programs match in their given order, or, when precedence is PrecSame, with both labels and
      // both programs swapped.
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        cobj.intparp(fair, precedence) && (
          (lbl1.eql_mod_ac(cobj.lbl1) && lbl2.eql_mod_ac(cobj.lbl2) && prog1.eql_mod_ac(cobj.prog1) && prog2.eql_mod_ac(cobj.prog2))
            || ((precedence eq PrecSame) && lbl1.eql_mod_ac(cobj.lbl2) && lbl2.eql_mod_ac(cobj.lbl1) && prog1.eql_mod_ac(cobj.prog2) && prog2.eql_mod_ac(cobj.prog1)))
      // Rpar keeps its operand order.
      case Rpar(prog1, prog2) =>
        cobj.rparp && prog1.eql_mod_ac(cobj.prog1) && prog2.eql_mod_ac(cobj.prog2)
      // The operands must match one to one in any order: a and b against b and a succeeds, and
      // each operand is used once.
      case Spar(_, _) =>
        cobj.sparp && {
          val (split1, split2) = (this.spar_to_list, cobj.spar_to_list)
          ((split1.length == split2.length) && EqualmodAC.eqlmod_ac_pexprs(split1, split2))
        }
      case Apar(_, _) =>
        cobj.aparp && {
          val (split1, split2) = (this.apar_to_list, cobj.apar_to_list)
          ((split1.length == split2.length) && EqualmodAC.eqlmod_ac_pexprs(split1, split2))
        }
      case Await(simplebxp) =>
        (cobj.awaitp && (simplebxp eql_mod_ac cobj.simplebxp))
      case Por(_, _) =>
        (cobj.porp
          && {
          val (split1, split2) = (this.por_to_list, cobj.por_to_list)
          ((split1.length == split2.length) && EqualmodAC.eqlmod_ac_pexprs(split1, split2))
        })
      case Itlpor(_, _) =>
        (cobj.itlporp
          && {
          val (split1, split2) = (this.itlpor_to_list, cobj.itlpor_to_list)
          ((split1.length == split2.length) && EqualmodAC.eqlmod_ac_pexprs(split1, split2))
        })
      // The mover type compares with ==; the condition and body compare modulo AC.
      case Atomic(movertype, simplebxp, prog) =>
        (cobj.atomicp
          && (cobj.movertype == movertype)
          && (simplebxp eql_mod_ac cobj.simplebxp)
          && (prog eql_mod_ac cobj.prog))
      case Exprprog(fma) =>
        cobj.exprprogp && (fma eql_mod_ac cobj.fma)
      case Precall(_, _) => this == cobj
      // Return values must both be absent, or both present and AC-equal.
      case ReturnProg(_, retexpr) =>
        cobj.returnp && ((retexpr, cobj.returnexpr) match {
          case (Some(e1), Some(e2)) => e1.eql_mod_ac(e2)
          case (None, None) => true
          case _ => false
        })
      // Only the optional programs are compared; the other fields are not looked at, and the same
      // holds for Labeled3 below.
      case Annotated(_, _, _, optprog) =>
        cobj.annotatedp && optprog.isEmpty == cobj.asInstanceOf[Annotated].optProg.isEmpty &&
          (optprog.isEmpty || optprog.get.eql_mod_ac(cobj.asInstanceOf[Annotated].optProg.get))
      case Labeled3(_, _, _, _, optprog) =>
        cobj.labeledp && optprog.isEmpty == cobj.asInstanceOf[Labeled3].optProg.isEmpty &&
        (optprog.isEmpty || optprog.get.eql_mod_ac(cobj.asInstanceOf[Labeled3].optProg.get))
      // The result variable compares by reference, the body modulo AC.
      case ReturnAsg(optXov, body) =>
        cobj.returnasgp && (optXov.get eq cobj.optXov.get) && (body eql_mod_ac cobj.body)
    }
  }

  def eql_mod_ac(cobj: Prog): Boolean = {
    (this eq cobj) || eqlmod_ac(cobj)
  }
}
