package kiv.rewrite

import kiv.expr._
import kiv.gui.DialogFct
import kiv.printer.Prettyprint
import kiv.util.Basicfuns._
import kiv.simplifier.Csimprule

trait MtermFctMterm{ this: Mterm =>
  /**
   * termli must be non-empty: its head is matched at this level and the tail is passed down as the
   * remaining term stack.
   */
  def mdellist(termli: List[Expr], csimpru: Csimprule, mvrepl : (List[Xov], List[Xov]),
               tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op]): Mterm =
    mdel(termli.head,csimpru,termli.tail,mvrepl,tyvrepl,afcts)

  def mdelete(termli: List[Expr], csimpru: Csimprule, afcts: List[Op]): Mterm =
    // Deletion starts with no variable or type variable replacements recorded.
    orl(mdellist(termli,csimpru,(Nil,Nil),(Nil,Nil),afcts), this)

  // removes csimpru stored under ter; if that fails, the failure is passed on to the caller
  def mdel(ter: Expr, csimpru: Csimprule, termstack: List[Expr], mvrepl : (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]),
           afcts: List[Op], functposp: Boolean = false): Mterm
   = (
    ter match {
      case op: InstOp
      => Mterm(MtermFct.mdelopp(op.rawop, if(functposp)op.inst._2 else Nil, csimpru, oppart, termstack,
        mvrepl, tyvrepl, afcts), varpart, appart)
      case e:Xov => Mterm(oppart, MtermFct.mdelvp(e, functposp, csimpru, varpart, termstack,
        mvrepl, tyvrepl, afcts, false), appart)
      // A numeric expression is deleted only when it wraps a variable, and then under the variable
      // part with the last flag set. Any other numeric expression warns before failing.
      case a:Numexpr => if(a.numexpr.xovp) Mterm(oppart, MtermFct.mdelvp(a.numexpr.asInstanceOf[Xov], functposp,
        csimpru, varpart, termstack, mvrepl, tyvrepl, afcts, true), appart) else
        {DialogFct.warn(Prettyprint.lformat("Nonvariable numexpr ~A in mdel", ter)); throw fail}
      case e:Ap => Mterm(oppart,varpart, MtermFct.mdelapp(e, csimpru, appart, termstack, mvrepl, tyvrepl, afcts))
      case _ =>  DialogFct.warn(Prettyprint.lformat("Unknown expression ~A in mdel-new", ter)); throw fail
    })
}

trait MtermFctCont { this : Cont =>
  def mdel_cont(termstack: List[Expr], csimpru: Csimprule, mvrepl : (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]),
                afcts: List[Op]) : Cont =
    (this,termstack.isEmpty) match {
      // filterNot drops every entry whose rule equals csimpru, duplicates included.
      case (Simplcont(simpllist0), true) => Simplcont(simpllist0.filterNot( cg => csimpru == cg.csimprule ))
      case (Mtermcont(mterm0),false) => Mtermcont(mterm0.mdellist(termstack,csimpru,mvrepl, tyvrepl, afcts))
      case (Bothcont(simpllist0,mterm),true) => Bothcont(simpllist0.filterNot(cg => csimpru == cg.csimprule), mterm)
      case (Bothcont(simpllist0,mterm),false) => Bothcont(simpllist0,mterm.mdellist(termstack,csimpru, mvrepl, tyvrepl, afcts))
      case (Mtermcont(_),true) => DialogFct.warn(Prettyprint.lformat("Unexpected empty termstack in mdel-cont-new, csimpru ~A", csimpru)); throw fail
      case (_, true) => DialogFct.warn(Prettyprint.lformat("neither mtermcont nor not-empty stack in mdel-cont-new, csimpru: ~A", csimpru)); throw fail
      case (_, false) => DialogFct.warn(Prettyprint.lformat("Expected an mtermcont, csimpru: ~A", csimpru)); throw fail
    }
}

/**
 * Construction and deletion in Mterm discrimination nets. Deletion mirrors the insertion of
 * MtermBasic: it follows the same path (renaming the rule variables the same way) and removes the
 * rule csimpru at its end; parts that become empty are removed. A failed deletion fails.
 */
object MtermFct {
  import kiv.simplifier.{Anysimpl, Csimprule, SeqWithFeatures}
  import kiv.signature.DefNewSig
  import kiv.util.{Basicfuns, Primitive}
  import scala.collection.immutable.LongMap

  def create_new_empty_mterm: Mterm = Mterm(Map.empty[NumOp, Cont], Nil, LongMap.empty[Mterm])

  private def mdel_anycont(cont: Cont, insttys: List[Type], termstack: List[Expr], csimpru: Csimprule,
                           mvrepl: (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op]): Cont =
    if (insttys.nonEmpty) mdel_tycont(cont.asInstanceOf[Mtypecont], insttys, termstack, csimpru, mvrepl, tyvrepl, afcts)
    else cont.mdel_cont(termstack, csimpru, mvrepl, tyvrepl, afcts)

  /** Deletes along the type instances tyinsts of an operation or a variable in function position. */
  def mdel_tycont(tycont: Mtypecont, tyinsts: List[Type], termstack: List[Expr], csimpru: Csimprule,
                  mvrepl: (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op]): Mtypecont = {
    val (fsttyvrepl, sndtyvrepl) = tyvrepl
    val restinsts = tyinsts.tail
    tyinsts.head match {
      case TyAp(tyco, typeargs) =>
        val restcont = tycont.tycopart.getOrElse(tyco, Basicfuns.fail)
        val newinsts = typeargs ::: restinsts
        val newcont = mdel_anycont(restcont, newinsts, termstack, csimpru, mvrepl, tyvrepl, afcts)
        Mtypecont(if (newcont.emptycontp) tycont.tycopart - tyco else tycont.tycopart + (tyco -> newcont), tycont.tyovpart)
      case v: TyOv =>
        val replpos = Primitive.indexOf_eq(fsttyvrepl, v)
        val (repltyv, firstoccp) = if (replpos != -1) (sndtyvrepl(replpos), false) else (DefNewSig.newtyov(v, sndtyvrepl), true)
        val newtyvrepl = if (firstoccp) (v :: fsttyvrepl, repltyv :: sndtyvrepl) else tyvrepl
        val pos = Primitive.position_test((x: ((TyOv, Boolean), Cont)) => x._1._1.eq(repltyv) && x._1._2 == firstoccp, tycont.tyovpart)
        if (pos <= 0) Basicfuns.fail
        else {
          val (key, restcont) = Basicfuns.get(pos, tycont.tyovpart)
          val newcont = mdel_anycont(restcont, restinsts, termstack, csimpru, mvrepl, newtyvrepl, afcts)
          val newtyovpart =
            if (newcont.emptycontp) tycont.tyovpart.take(pos - 1) ::: tycont.tyovpart.drop(pos)
            else Basicfuns.set(pos, (key, newcont), tycont.tyovpart)
          Mtypecont(tycont.tycopart, newtyovpart)
        }
      case _ => Basicfuns.fail
    }
  }

  /** Deletes csimpru under the operation op (with its type instances in function position). */
  def mdelopp(op: NumOp, insttys: List[Type], csimpru: Csimprule, oppart: Map[NumOp, Cont], termstack: List[Expr],
              mvrepl: (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op]): Map[NumOp, Cont] = {
    val cont = oppart.getOrElse(op, Basicfuns.fail)
    val newcont = mdel_anycont(cont, insttys, termstack, csimpru, mvrepl, tyvrepl, afcts)
    if (newcont.emptycontp) oppart - op else oppart + (op -> newcont)
  }

  /**
   * Deletes csimpru under the variable var1. A variable seen before in the rule uses its recorded
   * name; a first occurrence tries the entries insertion could have chosen, in their order.
   */
  def mdelvp(var1: Xov, functposp: Boolean, csimpru: Csimprule, varpart: List[((Xov, (Boolean, Boolean)), Cont)],
             termstack: List[Expr], mvrepl: (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op],
             numeralp: Boolean): List[((Xov, (Boolean, Boolean)), Cont)] = {
    val (fstmvrepl, sndmvrepl) = mvrepl
    val insttys = if (functposp) List(var1.typ) else Nil
    def del_at(pos: Int, newmvrepl: (List[Xov], List[Xov])): List[((Xov, (Boolean, Boolean)), Cont)] = {
      val (key, cont) = varpart(pos)
      val newcont = mdel_anycont(cont, insttys, termstack, csimpru, newmvrepl, tyvrepl, afcts)
      if (newcont.emptycontp) varpart.take(pos) ::: varpart.drop(pos + 1)
      else varpart.updated(pos, (key, newcont))
    }
    val replpos = Primitive.indexOf_eq(fstmvrepl, var1)
    if (replpos != -1) {
      val mv = sndmvrepl(replpos)
      val pos = varpart.indexWhere(x => x._1._1.eq(mv) && !x._1._2._1 && x._1._2._2 == numeralp)
      if (pos < 0) Basicfuns.fail else del_at(pos, mvrepl)
    } else {
      val singlep = !termstack.exists(t => Primitive.contains_eq(t.vars, var1))
      val candidates = varpart.indices.filter { i =>
        val x = varpart(i)
        !Primitive.contains_eq(sndmvrepl, x._1._1) && singlep == x._1._2._1 && numeralp == x._1._2._2
      }.toList
      def try_candidates(cands: List[Int]): List[((Xov, (Boolean, Boolean)), Cont)] = cands match {
        case Nil => Basicfuns.fail
        case i :: rest =>
          Basicfuns.orl(del_at(i, (var1 :: fstmvrepl, varpart(i)._1._1 :: sndmvrepl)), try_candidates(rest))
      }
      try_candidates(candidates)
    }
  }

  /** Deletes csimpru under the application ap (keyed by its number of arguments). */
  def mdelapp(ap: Ap, csimpru: Csimprule, appart: LongMap[Mterm], termstack: List[Expr],
              mvrepl: (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op]): LongMap[Mterm] = {
    val op = ap.fct
    val termlist = ap.termlist
    val assp = op.instopp && afcts.contains(op.rawop)
    val n = termlist.length.toLong
    val new_termstack = if (assp) termstack else termlist ::: termstack
    val mter = appart.getOrElse(n, Basicfuns.fail)
    val newmt = mter.mdel(op, csimpru, new_termstack, mvrepl, tyvrepl, afcts, functposp = true)
    if (newmt.emptymtermp) appart - n else appart + (n -> newmt)
  }

  /**
   * Inserts the forward rule predsim under the predicate or equation predfma: the key is its
   * operation, the net continues with its arguments.
   */
  def insertpred(destr: Boolean, predfma: Expr, predsim: Anysimpl, fpreds: Map[Op, Cont], afcts: List[Op]): Map[Op, Cont] = {
    val op = predfma.fct.rawop.asInstanceOf[Op]
    val args = predfma.termlist
    val newcont = fpreds.get(op) match {
      case Some(cont) if args.nonEmpty =>
        MtermBasic.mins_cont(destr, cont, args, predsim, (Nil, Nil), (Nil, Nil), afcts, Nil, false)
      case Some(cont) =>
        MtermBasic.mins_cont(destr, cont, Nil, predsim, (Nil, Nil), (Nil, Nil), afcts, Nil, false)
      case None =>
        MtermBasic.new_cont(args, predsim, (Nil, Nil), (Nil, Nil), afcts, Nil, false)
    }
    fpreds + (op -> newcont)
  }

  /**
   * Deletes the forward rule csimpru stored under predfma; keys whose continuation becomes empty
   * are removed. If the rule is not there, the map stays as it is.
   */
  def deletepred(predfma: Expr, csimpru: Csimprule, fpreds: Map[Op, Cont], afcts: List[Op]): Map[Op, Cont] =
    Basicfuns.orl({
      val op = predfma.fct.rawop.asInstanceOf[Op]
      val cont = fpreds.getOrElse(op, Basicfuns.fail)
      val newcont = cont.mdel_cont(predfma.termlist, csimpru, (Nil, Nil), (Nil, Nil), afcts)
      if (newcont.emptycontp) fpreds - op else fpreds + (op -> newcont)
    }, fpreds)

  /**
   * Collects the associativity, commutativity and cancellation laws among the sequents; returns
   * them and the sequents that are no such law.
   */
  def create_acilist(seqflist: List[SeqWithFeatures]): (ACIList, List[SeqWithFeatures]) = {
    val assocs = seqflist.flatMap(sf => Basicfuns.orl(sf.optget_assocrule, None).toList)
    val comms = seqflist.flatMap(sf => Basicfuns.orl(sf.optget_commrule, None).toList)
    val cancels = seqflist.flatMap(sf => Basicfuns.orl(sf.optget_cancellativerule, None).toList)
    val rest = seqflist.filter(sf =>
      Basicfuns.orl(sf.optget_assocrule, None).isEmpty && Basicfuns.orl(sf.optget_commrule, None).isEmpty &&
        Basicfuns.orl(sf.optget_cancellativerule, None).isEmpty)
    (ACIList(assocs, comms, cancels), rest)
  }
}
