/*
 * Finds, replaces and removes the leading statement of a program expression, meaning the first
 * statement to run once sequencing, try blocks and wrappers are looked through; it also splits
 * conjunctions and disjunctions, compares statements and collects atomic expressions.
 * leading_seq_stm and leading_stm descend along the same path: the first part of a composition,
 * the first non-expression argument, condition, declaration or value parameter. leading_stm also
 * follows IntPar by its precedence and ReturnProg into its result. The repl_ methods follow the
 * leading_stm path to rebuild the program around a replacement. With None as replacement, the
 * leading statement is deleted, and enclosing constructs fall back through orl to what remains.
 */
package kiv.expr

import kiv.prog._
import kiv.util._
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail}
import kiv.util.Primitive.Forall2
import kiv.printer.Prettyprint.lformat
import kiv.signature.GlobalSig.{false_op, true_op}
import kiv.expr.ExprConstrs.{mkpap, mkvarprogexpr}
import kiv.expr.Exprfuns.{mkcon, mkneg}
import kiv.expr.FormulaFct.{leadingstmInTry, mk_t_f_anyneg, mk_t_f_con, mk_t_f_neg}

trait FormulaFctPExpr {
  this: PExpr =>

  /**
   * Goes down the first part of each composition. It yields an assignment only when the parallel
   * assignment reached holds exactly one assignment, and that assignment's term satisfies
   * anycallp.
   */
  def toplevel_callasg: Option[Asg] =
    if (compp) prog1.toplevel_callasg
    else if (parasgp) assignlist1 match {
      case asg :: rest =>
        if (rest.isEmpty && asg.asgp && asg.term.anycallp) Some(asg.asInstanceOf[Asg]) else None
    }
    else None

  /** Like leading_seq_stm, but also reports whether the statement was found inside a try block. */
  def leading_seq_stm_ext: (Prog, Boolean) = {
    // The flag is shared state that only leading_seq_stm sets, on passing a TryCatch. It must be
    // cleared before the search, or a value from an earlier search would be reported.
    leadingstmInTry.value = false
    val lstm = leading_seq_stm
    (lstm, leadingstmInTry.value)
  }

  /**
   * Stops at any construct that is not plainly sequential (choose, parallel, loops, while, await
   * and similar) and returns that construct itself. It descends only where the first thing to run
   * is unambiguous.
   */
  def leading_seq_stm: Prog = this match {
    case _: Expr => throw Typeerror("leading_seq_stm should not be called on a pure Expr")
    case pap: PAp =>
      for (pe <- pap.papexprs)
	  // The first argument that is not a pure expression holds the statement that runs first;
	  // pure-expression arguments are skipped.
	  if (!pe.exprp) return pe.leading_seq_stm
      throw Typeerror("Internal error: PAp with expressions only in leading_seq_stm")
    case Abort | Skip => this
    case _: AnyChoose | _: AnyPar | _: AnyPor | _: When | _: Pstar => this
    case _: Await | _: Atomic | _: Loop | _: Throw0 | Pblocked | _: Forall => this
    case r: ReturnAsg => r.body.leading_seq_stm
    case _: Precall => throw Usererror("Unexpected precall in leading_seq_stm")
    // Unlike leading_stm, return programs and interleaved parallels are reported whole here and
    // are not entered.
    case ReturnProg(_,_)|IntPar(_,_,_,_,_,_) => this
    case cp: Comp => cp.prog1.leading_seq_stm
    case TryCatch(p,_) =>
      leadingstmInTry.value = true
      val stm = p.leading_seq_stm
      // If the try body starts with a throw, the whole TryCatch is the leading statement, because
      // the handler decides what happens next.
      if (stm.throwp) this else stm
    case _: MatchProg => this
    // A program formula of the form "varprogexpr and not Laststep" is looked through to the
    // program inside it.
    case Exprprog(phi) if phi.conp && phi.fma2 == mkneg(Laststep) && phi.fma1.varprogexprp =>
      phi.fma1.leading_seq_stm
    case Exprprog(_) => this
    case _: Annotated | _: Labeled3 => this
    // bxp is this statement's own condition. A condition that is itself a program runs before
    // either branch, so the search goes into it.
    case _: AnyIf => if (!bxp.exprp) bxp.leading_seq_stm else this
    case _: AnyWhile => this
    case _: AnyLet =>
      // Only the first declaration whose initialiser is a program counts, since that initialiser
      // is evaluated first.
      vdl.find(vd=>vd.vardeclp && !vd.term.exprp) match {
        case Some(fp) => fp.term.leading_seq_stm
        case _        => this
      }
    case Parasg1(asgl) =>
      asgl.find(asg=>asg.asgp && !asg.term.exprp) match {
        case Some(fp) => fp.term.leading_seq_stm
        case _        => this
      }
    case _: Call | _: Bcall =>
      apl.avalueparams.find(_.exprp==false) match {
        case Some(fp) => fp.leading_seq_stm
        case _        => this
      }
  }

  /**
   * Same descent as leading_seq_stm, but it enters the body of a ReturnProg when its result is a
   * program, and it enters the side of an IntPar that currently has precedence.
   */
  def leading_stm: Prog = this match {
    case _: Expr => throw Typeerror("leading_seq_stm should not be called on a pure Expr")
    case pap: PAp =>
      for(pe <- pap.papexprs)
	  if (!pe.exprp) return pe.leading_stm
      throw Typeerror("Internal error: PAp with expressions only in leading_stm")
    case Abort | Skip => this
    case _: AnyChoose | _: AnyPar | _: AnyPor | _: When | _: Pstar => this
    case _: Annotated | _: Labeled3 => this
    case _: Await | _: Atomic | _: Loop | _: Throw0 | Pblocked | _: Forall => this
    case _: Precall => throw Usererror("Unexpected precall in leading_stm")
    case ReturnProg(fct,Some(bxp))    => if (!bxp.exprp) bxp.leading_stm else this
    case ReturnProg(fct,None)         => this
    case r: ReturnAsg                 => r.body.leading_stm
    case cp: Comp                     => cp.prog1.leading_stm
    case TryCatch(p,_) => val stm = p.leading_stm; if (stm.throwp) this else stm
    case _: MatchProg => this
    // PrecSame leaves both sides open, so the IntPar itself is returned. PrecLeft or
    // PrecRightBlocked means prog1 moves next; PrecRight or PrecLeftBlocked means prog2 moves
    // next.
    case IntPar(lbl1,prog1,lbl2,prog2,fair,prec) =>
      prec match {
        case PrecSame  => this
        case PrecLeft  | PrecRightBlocked => prog1.leading_stm
        case PrecRight | PrecLeftBlocked  => prog2.leading_stm
       }
    case Exprprog(phi) if phi.conp && phi.fma1.varprogexprp && phi.fma2==mkneg(Laststep) =>
      phi.fma1.leading_stm
    case Exprprog(phi) => this
    case _: AnyWhile => this
    case _: AnyIf  => if(!bxp.exprp) bxp.leading_stm else this
    case _: AnyLet =>
      vdl.find(vd=>vd.vardeclp && !vd.term.exprp) match {
        case Some(fp) => fp.term.leading_stm
        case _        => this
      }
    case Parasg1(asgl) =>
      asgl.find(asg=>asg.asgp && !asg.term.exprp) match {
        case Some(fp) => fp.term.leading_stm
        case _        => this
      }
    case _: Call | _: Bcall =>
      apl.avalueparams.find(_.exprp==false) match {
        case Some(fp) => fp.leading_stm
        case _ => this
     }
  }

    // Checks types only when both the leading statement's type and the replacement's type fail
    // tyovp. For example, a boolean leading statement replaced by an integer program raises an
    // error before anything is rebuilt.
    def repl_leading_stm_step(bagnew:Option[PExpr]): (Expr,PExpr) = {
      val ty = leading_stm.typ
      if (bagnew.nonEmpty && !ty.tyovp && !bagnew.get.typ.tyovp) {   //type check
        val tp = bagnew.get.typ
        if(ty != tp) throw print_error_anyfail(lformat("Type ~A of replacement in repl_leading_stm_step is different from type: ~A",bagnew.get.typ,leading_stm.typ))
      }
      repl_leading_stm_stp(bagnew)
  }

  /**
   * Returns a condition formula together with the rebuilt program. At the leading statement itself
   * the condition is true_op and the program is the replacement; with None it calls fail, so the
   * caller's orl fallback can drop the emptied part.
   */
  def repl_leading_stm_stp(bagnew:Option[PExpr]): (Expr,PExpr) = this match {
    case _: Expr => throw Typeerror("repl_leading_stm_step should not be called on a pure Expr")
    // If the applied function is itself a program, it runs first, so the replacement happens
    // inside it and the arguments stay unchanged.
    case PAp(pfct, ptermlist) if !pfct.exprp =>
      val (e,rpfct) = pfct.repl_leading_stm_stp(bagnew)
      (e, mkpap(rpfct,ptermlist))
    case PAp(pfct, ptermlist) =>
      val ix=ptermlist.indexWhere(!_.exprp)
      if(ix == -1) throw Typeerror("Internal error in repl_leading_stm_step: PAp with expressions only")
      // ix is the first non-expression argument; the guard above ensures that pterm exists, so the
      // pattern cannot miss.
      val (pfront, pterm::prest) = ptermlist.splitAt(ix)
      val (e,rpterm) = pterm.repl_leading_stm_stp(bagnew)
      (e, mkpap(pfct, pfront:::rpterm::prest))
    case Comp(prog1, prog2)     =>
        // If the leading statement of prog1 was deleted and prog1 disappears, what remains is
        // prog2 under condition true_op.
        orl(
            () => {val (e, rprog1) = prog1.repl_leading_stm_step(bagnew); (e, Comp(rprog1,prog2))},
            () => (true_op, prog2))
    case TryCatch(prog, handlers) =>
      // When the try body starts with a throw, the whole TryCatch is treated as the leading
      // statement and replaced as a unit.
      val try_leading = prog.leading_stm.throwp
      if (try_leading) {
        if (bagnew.isDefined) (true_op, bagnew.get) else fail
      } else {
        val (e,rprog) = prog.repl_leading_stm_step(bagnew)
        (e, TryCatch(rprog, handlers))
      }
    case IntPar(lbl1,prog1,lbl2,prog2,fair,prec) =>
      prec match {
        case PrecSame => if (bagnew.isDefined) (true_op, bagnew.get) else fail
        // Stepping the left side records that the right label is not set, by conjoining
        // mk_t_f_neg(lbl2) with the inner condition, and resets the precedence to PrecSame. If
        // prog1 vanishes, only prog2 remains under the condition ¬lbl2.
        case PrecLeft  =>
          orl(() => {val (e, rprog) = prog1.repl_leading_stm_step(bagnew); (mk_t_f_con(mk_t_f_neg(lbl2), e),  IntPar(lbl1,rprog,lbl2,prog2,fair,PrecSame))},
            () => (mk_t_f_neg(lbl2), prog2))
        case PrecRight  =>
          orl(() => {val (e, rprog) = prog2.repl_leading_stm_step(bagnew); (mk_t_f_con(mk_t_f_neg(lbl1), e),  IntPar(lbl1,prog1,lbl2,rprog,fair,PrecSame))},
            () => (mk_t_f_neg(lbl1), prog1))
        // The blocked cases step the other side without adding a label condition, and a vanished
        // side leaves its partner under true_op.
        case PrecLeftBlocked => orl(() => {val (e, rprog) = prog2.repl_leading_stm_step(bagnew); (e, IntPar(lbl1,prog1,lbl2,rprog,fair,PrecSame))}, () => (true_op, prog1))
        case PrecRightBlocked => orl(() => {val (e, rprog) = prog1.repl_leading_stm_step(bagnew); (e, IntPar(lbl1,rprog,lbl2,prog2,fair,PrecSame))}, () => (true_op, prog2))
       }
    case Exprprog(phi) if phi.conp && phi.fma2==mkneg(Laststep) && phi.fma1.varprogexprp =>
      // If the inner program vanishes, the program formula becomes Exprprog(false_op).
      orl(() => {val (e, rprog) = phi.fma1.prog.repl_leading_stm_step(bagnew);
                  (e, Exprprog(mkcon(mkvarprogexpr(phi.fma1.vl, rprog), phi.fma2)))},
          () => (true_op, Exprprog(false_op)))
    case Exprprog(_) => throw print_error_anyfail(lformat("Unexpected progexpr in repl-leading-stm-step: ~A", this))

    case bai: AnyIf =>
      if (!bxp.exprp) {
        // If the program condition cannot be rebuilt, the whole if is replaced (or fails) as a
        // unit.
        val (e,rprog) = orl(() => bai.bxp.repl_leading_stm_step(bagnew), () => if (bagnew.isDefined) (true_op, bagnew.get) else fail)
        (e, bai.AnyIf(rprog, bai.prog1, bai.optprog2))
      } else {
        if (bagnew.isDefined) (true_op, bagnew.get) else fail
      }
    case _: AnyWhile => if (bagnew.isDefined) (true_op, bagnew.get) else fail
    case lt: AnyLet =>
      lt.vdl.find(vd => vd.vardeclp && !vd.term.exprp) match {
        case Some(fp) =>
          val (e,rprog) = orl(() => fp.term.repl_leading_stm_step(bagnew), () => if (bagnew.isDefined) (true_op, bagnew.get) else fail)
          // Only the declaration found above is rebuilt, matched by equality; with duplicate equal
          // declarations every copy would be rewritten.
          val nvdl = for (vd <- lt.vdl) yield if (vd == fp) Vardecl(vd.vari, rprog) else vd
          (e, lt.AnyLet(nvdl, lt.prog))
        case _ =>
          if (bagnew.isDefined) (true_op, bagnew.get) else fail
    }
    case Parasg1(asgl) =>
      asgl.find(asg=>asg.asgp && !asg.term.exprp) match {
        case Some(fp) =>
          val (e,rprog) = orl(() => fp.term.repl_leading_stm_step(bagnew), () => if (bagnew.isDefined) (true_op, bagnew.get) else fail)
          val nasgl = for (asg <- asgl) yield if (asg == fp) Asg(asg.vari, rprog) else asg
          (e, Parasg1(nasgl))
        case None =>
          if (bagnew.isDefined) (true_op, bagnew.get) else fail
      }
    case Call(proc, apl) =>
      apl.avalueparams.find(!_.exprp) match {
        case Some(fp) =>
          val (e,rprog) = orl(() => fp.repl_leading_stm_step(bagnew), () => if (bagnew.isDefined) (true_op, bagnew.get) else fail)
          // The same equality match applies to value parameters; var and out parameters are kept
          // as they are.
          val nvalps = for (valp <- apl.avalueparams) yield if (valp == fp) rprog else valp
          val napl = Apl(nvalps, apl.avarparams, apl.aoutparams)
          (e, Call(proc, napl))
        case None =>
          if (bagnew.isDefined) (true_op, bagnew.get) else fail
      }
    case Bcall(proc, apl, cxp) =>
      apl.avalueparams.find(_.exprp==false) match {
        case Some(fp) =>
          val (e,rprog) = orl(() => fp.repl_leading_stm_step(bagnew), () => if (bagnew.isDefined) (true_op, bagnew.get) else fail)
          val nvalps = for (valp <- apl.avalueparams) yield if (valp == fp) rprog else valp
          val napl = Apl(nvalps, apl.avarparams, apl.aoutparams)
          (e, Bcall(proc, napl,cxp))
        case None =>
          if (bagnew.isDefined) (true_op, bagnew.get) else fail
      }
    // Every other statement is itself the leading statement and is replaced whole.
    case _ => if (bagnew.isDefined) (true_op, bagnew.get) else fail
  }

  /**
   * Same type check as repl_leading_stm_step, but the result has no condition formula.
   */
  def repl_leading_stm_nostep(bagnew:Option[PExpr]): PExpr = {
    val ty=leading_stm.typ
    if(bagnew.nonEmpty && !ty.tyovp && !bagnew.get.typ.tyovp) {   //type check
      val tp=bagnew.get.typ
      if(ty!=tp) throw print_error_anyfail(lformat("Type ~A of replacement in repl_leading_stm_nostep is different from type: ~A",bagnew.get.typ,leading_stm.typ))
      }
    repl_leading_stm_nostp(bagnew)
  }

  /**
   * Same descent as repl_leading_stm_stp, but it returns only the rebuilt program. IntPar keeps
   * its precedence instead of resetting it to PrecSame.
   */
  def repl_leading_stm_nostp(bagnew:Option[PExpr]): PExpr = this match {
    case _: Expr => throw Typeerror("repl_leading_stm_nostep should not be called on a pure Expr")
    case pap: PAp =>
      val exprs = pap.papexprs
      val ix = exprs.indexWhere(!_.exprp)
      if (ix == -1) throw Typeerror("Illegal PAp " + this + " without a PExpr")
      val (leading, torepl::rest) = exprs.splitAt(ix)
      // Failure inside the chosen argument is not passed on as fail; it becomes an internal
      // Typeerror.
      val repl = orl(() => torepl.repl_leading_stm_nostp(bagnew), () => throw Typeerror("Internal error: repl_leading_stm_nostep on PAp failed") )
      if (leading.isEmpty)
        mkpap(repl, rest)
      else
        // When leading is not empty, its head is the function, so the rebuilt program applies that
        // function to the other leading arguments, the replaced argument and the rest.
        mkpap(leading.head, leading.tail ::: (repl :: rest))
    case Comp(prog1, prog2) =>
      // If prog1 vanishes, the composition collapses to prog2.
      orl(() => Comp(prog1.repl_leading_stm_nostp(bagnew), prog2), () => prog2)
    case TryCatch(prog, handlers) =>
      val try_leading = prog.leading_stm.throwp
      if (try_leading) {
        if (bagnew.isDefined) bagnew.get else fail
      } else TryCatch(prog.repl_leading_stm_nostp(bagnew), handlers)
    case IntPar(lbl1,prog1,lbl2,prog2,fair,prec) =>
      prec match {
        case PrecSame => if (bagnew.isDefined) bagnew.get else fail
        // If the stepping side vanishes, only the other side remains, without any IntPar.
        case PrecLeft | PrecRightBlocked => orl(() => IntPar(lbl1,prog1.repl_leading_stm_nostp(bagnew),lbl2,prog2,fair,prec), () => prog2)
        case PrecRight | PrecLeftBlocked  => orl(() => IntPar(lbl1,prog1,lbl2,prog2.repl_leading_stm_nostp(bagnew),fair,prec), () => prog1)
       }
    case Exprprog(phi) if phi.conp && phi.fma2==mkneg(Laststep) && phi.fma1.varprogexprp =>
      orl(() => Exprprog(mkcon(mkvarprogexpr(phi.fma1.vl, phi.fma1.prog.repl_leading_stm_nostp(bagnew)), phi.fma2)),
          () => Exprprog(false_op))
    case Exprprog(_) => throw print_error_anyfail(lformat("Unexpected progexpr in repl-leading-stm-nostep: ~A", this))
    // Annotated and labelled statements are replaced whole here, not entered.
    case _: Annotated | _: Labeled3 => if (bagnew.isEmpty) fail else bagnew.get
    case bai: AnyIf =>
      if (!bxp.exprp) orl(() => bai.AnyIf(bai.bxp.repl_leading_stm_nostp(bagnew), bai.prog1, bai.optprog2),
                          () => if (bagnew.isDefined) bagnew.get else fail)
      else
        if (bagnew.isDefined) bagnew.get else fail
    case _: AnyWhile => if (bagnew.isDefined) bagnew.get else fail
    case lt: AnyLet =>
      lt.vdl.find(vd=>vd.vardeclp && !vd.term.exprp) match {
        case Some(fp) =>
          val nvdl = for (vd <- lt.vdl) yield if (vd == fp) orl(() => Vardecl(vd.vari, vd.term.repl_leading_stm_nostp(bagnew)),
                                                             () => if (bagnew.isDefined) Vardecl(vd.vari,bagnew.get) else fail)
                                           else vd
          lt.AnyLet(nvdl, lt.prog)
        case _ =>
          if (bagnew.isDefined) bagnew.get else fail
      }
    case Parasg1(asgl) =>
      asgl.find(asg=>asg.asgp && !asg.term.exprp) match {
        case Some(fp) =>
          val nasgl = for (asg <- asgl) yield if (asg == fp) orl(() => Asg(asg.vari, asg.term.repl_leading_stm_nostp(bagnew)),
                                                                 () => if (bagnew.isDefined) Asg(asg.vari, bagnew.get) else fail)
                                              else asg
          Parasg1(nasgl)
        case None =>
          if (bagnew.isDefined) bagnew.get else fail
      }
    case Call(proc, apl) =>
      apl.avalueparams.find(!_.exprp) match {
        case Some(fp) =>
          val nvalps = for (valp <- apl.avalueparams) yield if (valp == fp) orl(() => valp.repl_leading_stm_nostp(bagnew), () => if (bagnew.isDefined) bagnew.get else fail)
                                                      else valp
          val napl = Apl(nvalps, apl.avarparams, apl.aoutparams)
          Call(proc, napl)
        case None =>
          if (bagnew.isDefined) bagnew.get else fail
      }
    case Bcall(proc, apl, cxp) =>
      apl.avalueparams.find(_.exprp==false) match {
        case Some(fp) =>
          val nvalps = for (valp <- apl.avalueparams) yield if (valp == fp) orl(() => valp.repl_leading_stm_nostp(bagnew), () => if (bagnew.isDefined) bagnew.get else fail)
                                                        else valp
          val napl = Apl(nvalps, apl.avarparams, apl.aoutparams)
          Bcall(proc, napl,cxp)
        case None =>
          if (bagnew.isDefined) bagnew.get else fail
      }
    // If the result program vanishes, the return keeps fct but has no result.
    case ReturnProg(fct,Some(bxp)) if !bxp.exprp => val rprg=orl(() => Some(bxp.repl_leading_stm_nostp(bagnew)),() => None);
                                                              ReturnProg(fct,rprg)
    case _: ReturnProg => if (bagnew.isDefined) bagnew.get else fail
    case ReturnAsg(optXov, body) =>
        // A vanished body is never rebuilt into a return assignment: both fallback branches abort.
        val sbody = orl(() => body.repl_leading_stm_nostp(bagnew),
                        () => if(optXov.isEmpty) throw Typeerror("repl_leading_stm for returnasg with result gave the empty body for " + body) else fail)
        ProgConstrs.mkreturnasg(optXov, sbody)
    case Await(_) => if (bagnew.isDefined) bagnew.get else fail
    case Abort | Skip | _: Choose | _: Itlchoose | _: Loop | Pblocked |
         _: When | _: Atomic | _: Pstar | _: Throw0 | _: Forall | _: Por | _: Itlpor =>
         if (bagnew.isDefined) bagnew.get else fail
    // These parallel forms and Precall throw a Typeerror instead of being replaced.
    case _: Spar | _: Apar | _: Rpar | _: Precall => throw Typeerror(this.simpleClassName + " not supported in repl_leading_stm_nostep")
  }

  /**
   * Removes the statement in the leading position of the outermost ;;-sequence.
   * @return None if nothing remains
   */
  def dropLeadingStmt: Option[PExpr] = {
    val ret: Option[PExpr] =
    // The leading statement must be a parallel assignment reached only through compositions;
    // mk_compound_pexpr2 receives None when nothing remains of prog1.
    if (parasgp) None
    else if (compp) Some(ProgFct.mk_compound_pexpr2(prog1.dropLeadingStmt, prog2))
    else throw Usererror(List("Internal error in dropLeadingStmt: called for invalid PExpr '" + this + "'."))
    ret
  }

  /**
  * It is assumed that `this' is of an appropriate form, i.e. leading_stm is
  * an Asg with a callterm. This function replaces the statement in the
  * leading position of the outermost ;;-sequence by a PExpr given by newProg.
  * @param newProg the PExp to be plugged in place of the statement
  * @return the rewritten PExpr
  */
  def replLeadingCallAsg(newProg: PExpr): PExpr = {
    val res: PExpr =
      // Same shape as dropLeadingStmt: the parallel assignment at the end of the prog1 chain is
      // exchanged for newProg, and every prog2 is kept.
      if (parasgp) newProg
      else if (compp) Comp(prog1.replLeadingCallAsg(newProg), prog2)
      else throw Usererror(List("Internal error in repl_leading_call_asg: called for invalid PExpr '" + this + "'."))
    res
  }

  def split_anydis_h(acc: List[PExpr]): List[PExpr] =
    // The right operand is flattened first into the accumulator, so the left-to-right order is
    // kept; for example, (a ∨ b) ∨ c gives List(a, b, c). Anything that is not a disjunction
    // becomes a single element.
    if (anydisp) ptermlist.head.split_anydis_h(ptermlist.tail.head.split_anydis_h(acc))
    else this :: acc
  def split_anydisjunction: List[PExpr] = split_anydis_h(Nil)

  def split_anycon_h(acc: List[PExpr]): List[PExpr] =
    if (anyconp) ptermlist.head.split_anycon_h(ptermlist.tail.head.split_anycon_h(acc))
    else this :: acc
  def split_anyconjunction: List[PExpr] = split_anycon_h(Nil)

  def anynegate: PExpr = mk_t_f_anyneg(this)

  /**
   * A match needs both sides to be the same kind: expression, program or application. Mixed kinds
   * are never almost equal.
   */
  def almost_equal_stm(stm2: PExpr): Boolean = this match {
    case esf: Expr => if (stm2.exprp) esf.almost_equal_fma(stm2.toExpr) else false
    case ssf: Prog => if (stm2.progp) ssf.almost_equal_stm(stm2.asInstanceOf[Prog]) else false
    case dfc: PAp => if (stm2.papp) {
      val pap2 = stm2.asInstanceOf[PAp]
      // The size check comes first, so Forall2 only ever sees argument lists of equal length.
      dfc.pfct.almost_equal_stm(pap2.pfct) && dfc.ptermlist.size == pap2.ptermlist.size &&
         Forall2((a: PExpr,b: PExpr) => a.almost_equal_stm(b), dfc.ptermlist, pap2.ptermlist)
      } else false
    }

  def atexprs_of_pexprandpath(indiasp:Boolean, p:List[Int]): List[(Expr,List[Int])] = this match {
    case esf: Expr => esf.atexprs_of_exprandpath(indiasp,p)
    case ssf: Prog => ssf.atexprs_of_progandpath(p)
    // Applications contribute no atomic expressions.
    case dfc: PAp => Nil
  }

  def atexprs_of_pexpr(indiasp:Boolean): List[Expr] = this match {
    case esf: Expr => esf.atexprs_of_expr(indiasp)
    case ssf: Prog => ssf.atexprs_of_prog
    case dfc: PAp => Nil
    }
}
