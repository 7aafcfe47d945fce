/*
 * Computes, per program construct, three-valued answers for prog_stepsp and prog_blocksp, and the
 * list of embedded formulas whose fma_steps_antp is not known to be true. Sequential constructs
 * mostly consult what runs first, while choices combine their branches with chsbot. Embedded
 * programs reached through bxp, parameters or declarations are examined before the body. Exprprog
 * links back to the formula-level fma_steps_antp and fma_blocks_antp.
 */
package kiv.tl

import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.prog._
import kiv.util._

trait HasStepsProg { this:Prog =>
  /**
   * Collects the Exprprog formulas, in the parts that run first, whose fma_steps_antp is not
   * truebot. An empty list means none was found.
   */
  def prog_non_step_lastexc_exprs: List[Expr] =
    this match {
      case Comp(prog1, prog2) =>
        // If prog1 starts with an await (leading_stm.awaitp), the search skips prog1 and continues
        // in prog2.
        if (prog1.leading_stm.awaitp) prog2.prog_non_step_lastexc_exprs else prog1.prog_non_step_lastexc_exprs
      case Itlwhile(_, _) =>
        val erg = bxp.prog_non_step_lastexc_exprs
        // The loop body is searched only when the condition contributes nothing.
        if (erg.nonEmpty) erg else prog.prog_non_step_lastexc_exprs
      case Itllet(_, _) =>
        // Declarations marked rvardeclp are skipped, and the body is searched only if no
        // initialising term contributes.
        val expr_list = vdl.flatMap(vd => if (vd.rvardeclp) Nil else vd.term.prog_non_step_lastexc_exprs)
        if (expr_list.nonEmpty) expr_list else prog.prog_non_step_lastexc_exprs
      case Itlif0(_, _, _) =>
        val erg = bxp.prog_non_step_lastexc_exprs
        // Both branches are concatenated, because either may run.
        if (erg.nonEmpty) erg else prog1.prog_non_step_lastexc_exprs ::: prog2.prog_non_step_lastexc_exprs
      case TryCatch(_, _) | Pstar(_) =>
        prog.prog_non_step_lastexc_exprs
      case MatchProg(_, matchcases) =>
        matchcases.flatMap(matchcase => matchcase.matchPat.prog_non_step_lastexc_exprs)
      case IntPar(_, _, _, _, _, _) | Itlpor(_, _) | Apar(_, _) | Spar(_, _) | Rpar(_, _) =>
        prog1.prog_non_step_lastexc_exprs ::: prog2.prog_non_step_lastexc_exprs
      case Itlchoose(_, _, _, _) =>
        prog.prog_non_step_lastexc_exprs ::: prog2.prog_non_step_lastexc_exprs
      case Exprprog(fma) =>
        // Both unknownbot and falsebot add the formula, and only a definite truebot leaves it out.
        if (fma.fma_steps_antp.trup) Nil else List(fma)
      case If0(_, _, _) | While(_, _) =>
        bxp.prog_non_step_lastexc_exprs
      case Parasg1(il) =>
        il.flatMap(x => if (x.rasgp) Nil else x.term.prog_non_step_lastexc_exprs)
      case Let(_, _) =>
        vdl.flatMap(vd => if (vd.rvardeclp) Nil else vd.term.prog_non_step_lastexc_exprs)
      case Call(_, _) | Bcall(_, _, _) =>
        apl.avalueparams.flatMap(_.prog_non_step_lastexc_exprs)

      // These constructs contribute nothing.
      case Choose(_, _, _, _) | Skip | Abort | Pblocked | Atomic(_, _, _) | Throw0(_, _) => Nil
      case Await(_) | Por(_, _) | Loop(_, _) | Forall(_, _, _, _) => Nil
      case Precall(_, _) | When(_) | ReturnProg(_, _) => Nil
      case Annotated(_, _, _, pr) =>
        if (pr.isDefined) pr.get.prog_non_step_lastexc_exprs else Nil
      case Labeled3(_, _, _, _, pr) =>
        if (pr.isDefined) pr.get.prog_non_step_lastexc_exprs else Nil

      case ReturnAsg(_, body) => body.prog_non_step_lastexc_exprs
    }

  /**
   * Answers truebot for constructs treated as always stepping, such as Skip, Abort, assignments,
   * If0 and While. It answers unknownbot where no classification is given, and otherwise combines
   * the answers of the parts.
   */
  def prog_stepsp : Boolbot = {
    this match {
      case Atomic(_, _, _) => Boolbot.truebot
      case Parasg1(_) => Boolbot.truebot
      case Comp(prog1, prog2) =>
        // When tlwithdefinedness is set, any candidate formula in prog1 makes the result
        // unknownbot. Otherwise prog1 and prog2 are combined with orbot.
        if(GlobalOptions.tlwithdefinedness && !prog1.prog_non_step_lastexc_exprs.isEmpty) Boolbot.unknownbot
        else
          prog1.prog_stepsp orbot prog2.prog_stepsp
      case If0(_, _, _) => Boolbot.truebot
      case Itlif0(bxp, prog1, optprog2) =>
	/**
	 * A missing else branch counts as falsebot. For example, Itlif0 with a plain-expression test,
	 * then-branch Skip and no else gives truebot chsbot falsebot.
	 */
	val elsesteps = optprog2.fold (Boolbot.falsebot) ((x) => x.prog_stepsp)
        if(bxp.exprp) prog1.prog_stepsp chsbot elsesteps
        else bxp.prog_stepsp orbot (prog1.prog_stepsp chsbot elsesteps)
      case TryCatch(prog, _) => prog.prog_stepsp
      case Throw0(_, _) | While(_, _) | MatchProg(_, _) => Boolbot.truebot
      case Itlwhile(bxp, _) =>
        if(!bxp.exprp) bxp.prog_stepsp orbot Boolbot.unknownbot
        else Boolbot.unknownbot
      case Call(p, apl) =>
        val fst_prog = apl.avalueparams.find(!_.exprp)
        if(!fst_prog.isEmpty) fst_prog.get.prog_stepsp orbot Boolbot.unknownbot
        else
          Boolbot.unknownbot
      case Let(_, _) => Boolbot.truebot
      case Itllet(_, prog) =>
        // Only the first declaration that is neither rvardeclp nor a plain expression is
        // consulted, then combined with the body.
        val fst_prog = this.vdl.find(x => !x.rvardeclp && !x.term.exprp)
        if(!fst_prog.isEmpty) fst_prog.get.term.prog_stepsp orbot prog.prog_stepsp
        else prog.prog_stepsp
      case Choose(_, _, _, _) => Boolbot.truebot
      case Itlchoose(_, _, prog1, prog2) => prog1.prog_stepsp chsbot prog2.prog_stepsp
      case Skip => Boolbot.truebot
      case Abort => Boolbot.truebot
      case Pblocked => Boolbot.unknownbot
      case IntPar(_, prog1, _, prog2, _, _) => prog1.prog_stepsp orbot prog2.prog_stepsp
      case Await(_) => Boolbot.unknownbot
      case Por(_, _) => Boolbot.truebot
      case Itlpor(prog1, prog2) => prog1.prog_stepsp chsbot prog2.prog_stepsp
      case Exprprog(fma) => fma.fma_steps_antp
      case Apar(_, _) | Spar(_, _) | Loop(_, _) | Bcall(_, _, _) | Forall(_, _, _, _) => Boolbot.unknownbot
      case Loop(_, _) | Precall(_, _) | Pstar(_) | Rpar(_, _) | When(_) => Boolbot.unknownbot
      case Annotated(_, _, _, pr) =>
        if(pr.isDefined) pr.get.prog_stepsp
        else Boolbot.unknownbot
      case Labeled3(_, _, _, _, pr) =>
        if(pr.isDefined) pr.get.prog_stepsp
        else Boolbot.unknownbot
      case ReturnProg(_, ret) =>
        ret match {
          // A return without a program gives falsebot.
          case None => Boolbot.falsebot
          case Some(p) => p.prog_stepsp
        }
      case ReturnAsg(_, _) => Boolbot.truebot
    }
  }

  // Classifies whether the program blocks, consulting the first embedded program in a test,
  // parameter or declaration where one exists. Otherwise it answers for the construct itself.
  def prog_blocksp : Boolbot =
    this match {
      case Atomic(_, _, _) => Boolbot.unknownbot
      case Parasg1(il) =>
        val fst_prog = il.find(x => !x.rasgp && !x.term.exprp)
        if(!fst_prog.isEmpty) fst_prog.get.term.prog_blocksp
        else Boolbot.falsebot
      case Comp(prog1, _) => prog1.prog_blocksp
      case If0(bxp, _, _) =>
        if(!bxp.exprp) bxp.prog_blocksp
        else Boolbot.falsebot
      case Itlif0(bxp, prog1, optprog2) =>
        if(!bxp.exprp) bxp.prog_blocksp
        else
          // Without an else branch this gives unknownbot, whereas prog_stepsp treats a missing
          // else as falsebot.
          if(!optprog2.isEmpty) prog1.prog_blocksp chsbot optprog2.get.prog_blocksp else Boolbot.unknownbot
      case Throw0(_, _) => Boolbot.falsebot
      case TryCatch(prog, _) => prog.prog_blocksp
      case While(bxp, _) =>
        if(!bxp.exprp) bxp.prog_blocksp
        else Boolbot.falsebot
      case Itlwhile(bxp, _) =>
        if(!bxp.exprp) bxp.prog_blocksp
        else Boolbot.unknownbot
      case Call(p, apl) =>
        val fst_prog = apl.avalueparams.find(x => !x.exprp)
        if(!fst_prog.isEmpty) fst_prog.get.prog_blocksp
        else Boolbot.unknownbot
      case Let(vdl, _) =>
        val fst_prog = vdl.find(x => !x.rvardeclp && !x.term.exprp)
        if(!fst_prog.isEmpty) fst_prog.get.term.prog_blocksp
        else Boolbot.falsebot
      case Itllet(_, prog) =>
        val fst_prog = this.vdl.find(x => !x.rvardeclp && !x.term.exprp)
        if(!fst_prog.isEmpty) fst_prog.get.term.prog_blocksp chsbot prog.prog_blocksp
        else prog.prog_blocksp
      case Choose(_, _, _, _) | MatchProg(_, _) => Boolbot.falsebot
      case Itlchoose(_, _, prog1, prog2) => prog1.prog_blocksp chsbot prog2.prog_blocksp
      case Forall(_, _, prog, _) => prog.prog_blocksp chsbot Boolbot.falsebot
      case Skip | Abort => Boolbot.falsebot
      case Pblocked => Boolbot.truebot
      // Parallel composition combines both sides with andbot, where choices use chsbot.
      case IntPar(_, prog1, _, prog2, _, _) => prog1.prog_blocksp andbot prog2.prog_blocksp
      case Por(_, _) => Boolbot.falsebot
      case Itlpor(prog1, prog2) => prog1.prog_blocksp chsbot prog2.prog_blocksp
      case Exprprog(fma) =>
        // The formula's blocking answer is used only once fma_steps_antp is definitely truebot,
        // and otherwise the result is unknownbot.
        if(fma.fma_steps_antp.trup) fma.fma_blocks_antp
        else Boolbot.unknownbot
      case Await(_) | Bcall(_, _, _) | Loop(_, _) | Pstar(_) | When(_) => Boolbot.unknownbot
      case Apar(_, _) | Rpar(_, _) | Apar(_, _) | Spar(_, _) =>
        // These constructs raise an error through breakany instead of returning an answer.
        throw breakany(lformat("Unknown program ~A in prog_blocksp", this))
      case Precall(_, _) =>
        throw breakany(lformat("Unknown program ~A in prog_blocksp", this))
      case Annotated(_, _, _, pr) =>
        if(pr.isDefined) pr.get.prog_blocksp
        else Boolbot.falsebot
      case Labeled3(_, _, _, _, pr) =>
        if(pr.isDefined) pr.get.prog_blocksp
        else Boolbot.falsebot
      case ReturnProg(_, ret) =>
        ret match {
          case Some(p) => p.prog_blocksp
          case None => Boolbot.falsebot
        }
      case ReturnAsg(_, body) => body.prog_blocksp
    }
}
