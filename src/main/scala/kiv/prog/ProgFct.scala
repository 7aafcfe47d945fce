package kiv.prog

import kiv.expr.{PAp, PExpr, Xov}
import kiv.util.{Basicfuns, Primitive, Typeerror}

trait ProgFctPExpr {
  self: PExpr =>
  def isAtomic: Boolean

  def subprograms: List[Prog]

  def get_calls: List[Prog]

  def get_procnames: List[Proc]

  def LabprogToProg: Option[PExpr]

  def progToLabProg(label: String, retlab: String): PExpr

  def split_leading_asgs(vl: List[Xov]): (Option[Prog], Option[PExpr])

  /**
   * Both sides are flattened recursively, so (a;b);c and a;(b;c) both give List(a,b,c); anything
   * else is a one-element list.
   */
  def flatten_comp: List[PExpr] =
    if (compp) prog1.flatten_comp ::: prog2.flatten_comp
    else List(this)
}

trait ProgFctPAp {
  self: PAp =>

  def isAtomic: Boolean = {
    // Expression arguments are ignored: atomic only if exactly one argument is a program and it is
    // atomic; none at all is a type error.
    val progexprs = papexprs.filter(!_.exprp)
    if (progexprs.isEmpty)
      throw Typeerror("Illegal PAp without programs")
    if (progexprs.length == 1)
      progexprs.head.isAtomic
    else
      false

  }

  def subprograms: List[Prog] = Primitive.detunionmap((x: PExpr) => x.subprograms, papexprs)

  def get_calls: List[Prog] = Primitive.detunionmap((x: PExpr) => x.get_calls, papexprs)

  def get_procnames: List[Proc] = Primitive.detunionmap_eq((x: PExpr) => x.get_procnames, papexprs)

  /**
   * A missing pfct result becomes Skip, but arguments without a result are dropped from the list.
   */
  def LabprogToProg: Option[PExpr] = Some(PAp(pfct.LabprogToProg.getOrElse(Skip), ptermlist.flatMap(_.LabprogToProg)))

  def progToLabProg(label: String, retlab: String): PExpr = PAp(pfct.progToLabProg(label, retlab), ptermlist.map(_.progToLabProg(label, retlab)))

  /**
   * No leading assignments are split off; the whole application is the remainder.
   */
  def split_leading_asgs(vl: List[Xov]): (Option[Prog], Option[PExpr]) =
    (None, Some(this))
}

trait ProgFctProg {
  self: Prog =>

  /**
   * The program expressions directly inside this program (subprograms, tests, right-hand sides,
   * value parameters), in source order.
   */
  def direct_pexprs: List[PExpr] = this match {
    case Parasg1(asgs) => asgs.filter(a => !a.rasgp).map(_.term)
    case ai: AnyIf => List(ai.bxp, ai.prog1, ai.prog2)
    case aw: AnyWhile => List(aw.bxp, aw.prog)
    case Loop(prog, cxp) => List(prog, cxp)
    case al: AnyLet => al.vdl.filter(_.vardeclp).map(_.term) :+ al.prog
    case ac: AnyChoose => List(ac.simplebxp, ac.prog, ac.prog2)
    case Forall(_, simplebxp, prog, _) => List(simplebxp, prog)
    case IntPar(lbl1, prog1, lbl2, prog2, _, _) => List(lbl1, prog1, lbl2, prog2)
    case bp: BinaryProg => List(bp.prog1, bp.prog2)
    case up: UnaryProg => List(up.prog)
    case Await(simplebxp) => List(simplebxp)
    case Atomic(_, simplebxp, prog) => List(simplebxp, prog)
    case Call(_, apl) => apl.avalueparams
    case Bcall(_, apl, cxp) => apl.avalueparams :+ cxp
    case Precall(_, apl) => apl.avalueparams
    case TryCatch(prog, handlers) => prog :: handlers.map(_.prog)
    case MatchProg(_, matchCases) => matchCases.map(_.prog)
    case Exprprog(fma) => List(fma)
    case ReturnProg(_, returnexpr) => returnexpr.toList
    case ReturnAsg(_, body) => List(body)
    case Annotated(_, _, _, optProg) => optProg.toList
    case Labeled3(_, _, _, _, optProg) => optProg.toList
    case _ => Nil
  }

  /**
   * A program that runs as one step: a parallel assignment of expressions, skip, an await or an
   * atomic block. Labels and annotations are looked through.
   */
  def isAtomic: Boolean = this match {
    case Parasg1(asgs) => asgs.forall(a => a.rasgp || a.term.exprp)
    case Skip => true
    case _: Await => true
    case _: Atomic => true
    case Annotated(_, _, _, optProg) => optProg.forall(_.isAtomic)
    case Labeled3(_, _, _, _, optProg) => optProg.forall(_.isAtomic)
    case _ => false
  }

  /**
   * This program followed by all programs inside it, each once.
   */
  def subprograms: List[Prog] =
    Primitive.detunion(List(this), Primitive.detunionmap((x: PExpr) => x.subprograms, direct_pexprs))

  /**
   * The calls (Call and Bcall) inside this program, each once.
   */
  def get_calls: List[Prog] = subprograms.filter(p => p.callp || p.bcallp)

  /**
   * The procedures called inside this program, each once.
   */
  def get_procnames: List[Proc] = Primitive.distinct_eq(get_calls.map(_.proc))

  /**
   * The program without its labels: a labelled or annotated program gives its program (None when
   * it has none); in a sequence, parts without a program are left out.
   */
  def LabprogToProg: Option[PExpr] = this match {
    case Annotated(_, _, _, optProg) => optProg.flatMap(_.LabprogToProg)
    case Labeled3(_, _, _, _, optProg) => optProg.flatMap(_.LabprogToProg)
    case Comp(prog1, prog2) => mkcompound(prog1.LabprogToProg, prog2.LabprogToProg)
    case _ => Some(this)
  }

  /**
   * The program as a labelled program: it is annotated with label, and a return without a label
   * gets the return label retlab.
   */
  def progToLabProg(label: String, retlab: String): PExpr = this match {
    case ReturnProg(None, returnexpr) => Annotated(Some(label), None, List(), Some(ReturnProg(Some(retlab), returnexpr)))
    case _ => Annotated(Some(label), None, List(), Some(this))
  }

  /**
   * Splits off the leading assignments that assign only variables of vl: the first component is
   * the sequence of these assignments, the second the rest of the program (None if nothing is
   * left).
   */
  def split_leading_asgs(vl: List[Xov]): (Option[Prog], Option[PExpr]) = this match {
    case Parasg1(asgs) if asgs.forall(a => vl.contains(a.vari)) => (Some(this), None)
    case Comp(prog1, prog2) =>
      prog1.split_leading_asgs(vl) match {
        case (asgs1, None) =>
          val (asgs2, rest2) = prog2.split_leading_asgs(vl)
          (mk_compound(asgs1, asgs2), rest2)
        case (asgs1, Some(rest1)) => (asgs1, Some(ProgConstrs.mkcomp(rest1, prog2)))
      }
    case _ => (None, Some(this))
  }
}

object ProgFct {
  /**
   * Sequential composition of the programs in list order, nested to the right (a;(b;c)). One
   * program is returned as it is, none gives Skip.
   */
  def mk_comp_2(progs: List[PExpr]): PExpr =
    if (progs.isEmpty) Skip
    else progs.init.foldRight(progs.last)((prog, rest) => ProgConstrs.mkcomp(prog, rest))

  /**
   * The same as mk_comp_2 for a list of programs.
   */
  def mk_comp(progs: List[Prog]): Prog =
    if (progs.isEmpty) Skip
    else progs.init.foldRight(progs.last)((prog, rest) => ProgConstrs.mkcomp(prog, rest))

  /**
   * The optional program runs before prog; without it prog stays alone.
   */
  def mk_compound_pexpr2(optprog: Option[PExpr], prog: PExpr): PExpr =
    mkcompoundb1(optprog, prog)

  /**
   * The declaration of the procedure with the name of proc; fails if there is none.
   */
  def get_procdecl_for_name_h(procdecls: List[Procdecl], proc: Proc): Procdecl =
    procdecls.find(_.proc.procsym == proc.procsym).getOrElse(Basicfuns.fail())

  /**
   * The declaration (of any kind) of the procedure with the name of proc; fails if there is none.
   */
  def get_procdecl_for_name_h_2(decls: List[Anydeclaration], proc: Proc): Anydeclaration =
    decls.find(_.declproc.procsym == proc.procsym).getOrElse(Basicfuns.fail())
}
