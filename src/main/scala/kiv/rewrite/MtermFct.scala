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
    mdellist(termli,csimpru,(Nil,Nil),(Nil,Nil),afcts)

  // removes csimpru stored under ter; if that fails, this mterm is returned unchanged
  def mdel(ter: Expr, csimpru: Csimprule, termstack: List[Expr], mvrepl : (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]),
           afcts: List[Op], functposp: Boolean = false): Mterm
   = orl(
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
    }, this)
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
