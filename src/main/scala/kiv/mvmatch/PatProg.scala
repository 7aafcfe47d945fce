/*
 * Program patterns share this trait, which mixes in matching, application, signature and rewriting
 * behaviour and gives each component accessor a default that throws a Typeerror naming the runtime
 * class, so asking a pattern case for a component it does not override fails at once.
 * is_tl_patprog walks a pattern recursively and decides whether it stays inside the temporal-logic
 * program fragment. PatThrow supplies a loader that rebuilds a PatThrow0 from a stored one-element
 * field array.
 */
package kiv.mvmatch

import kiv.command.PatternsPatProg
import kiv.prog._
import kiv.signature.{CurrentsigPatProg, GlobalSig}
import kiv.simplifier.RewriteFctPatProg
import kiv.util.{KivType, Typeerror}


trait PatProg extends KivType with PatPExpr with ApplyPatMatchPatProg with PatMatchingPatProg with CompApplyPatMatchPatProg with CompPatMatchingPatProg with ProgorPatProg with CurrentsigPatProg with PatternsPatProg with RewriteFctPatProg with Pat[Prog] {

  override def patprogp: Boolean = true

  /**
   * Each accessor from here to patbody throws unless a subclass overrides it; the message is
   * simpleClassName followed by the accessor's name, so a failing call shows which case was asked
   * for which component.
   */
  def patassignlist1: List[PatAssign] =
    throw Typeerror(List(simpleClassName + ".patassignlist1 undefined"))

  def patassignlist2: List[PatAssign] =
    throw Typeerror(List(simpleClassName + ".patassignlist2 undefined"))

  def parasgmv: Parasgmv =
    throw Typeerror(List(simpleClassName + ".parasgmv undefined"))

  def parasgmvsym: Symbol =
    throw Typeerror(List(simpleClassName + ".parasgmvsym undefined"))

  def progmvsym: Symbol =
    throw Typeerror(List(simpleClassName + ".progmvsym undefined"))

  def patapl: PatApl =
    throw Typeerror(List(simpleClassName + ".patapl undefined"))

  /**
   * The error text here says cxp, not patcxp; lbl1, lbl2, bxp, simplebxp, fma, movertype and
   * optrgfair below likewise drop the pat prefix in their messages.
   */
  def patcxp: PatExpr =
    throw Typeerror(List(simpleClassName + ".cxp undefined"))

  def patvdl: PatVdl =
    throw Typeerror(List(simpleClassName + ".patvdl undefined"))

  def patchoosevl: PatVl =
    throw Typeerror(List(simpleClassName + ".patchoosevl undefined"))

  def patforallvl: PatVl =
    throw Typeerror(List(simpleClassName + ".patforallvl undefined"))

  def patentryprogmv: PatProg =
    throw Typeerror(List(simpleClassName + ".patentryprogmv undefined"))

  def patlbl1: PatExpr =
    throw Typeerror(List(simpleClassName + ".lbl1 undefined"))

  def patlbl2: PatExpr =
    throw Typeerror(List(simpleClassName + ".lbl2 undefined"))

  def patbxp: PatPExpr =
    throw Typeerror(List(simpleClassName + ".bxp undefined"))

  def patsimplebxp: PatExpr =
    throw Typeerror(List(simpleClassName + ".simplebxp undefined"))

  def patprog1: PatPExpr =
    throw Typeerror(List(simpleClassName + ".patprog1 undefined"))

  def patprog2: PatPExpr =
    throw Typeerror(List(simpleClassName + ".patprog2 undefined"))

  def optpatprog2: Option[PatPExpr] =
    throw Typeerror(List(simpleClassName + ".optpatprog2 undefined"))

  def patfma: PatExpr =
    throw Typeerror(List(simpleClassName + ".fma undefined"))

  def patprog: PatPExpr =
    throw Typeerror(List(simpleClassName + ".patprog undefined"))

  def patmovertype: AtomicMoverType =
    throw Typeerror(List(simpleClassName + ".movertype undefined"))

  def patlabel: String =
    throw Typeerror(List(simpleClassName + ".patlabel undefined"))

  def patoptXov: Option[PatPExpr] =
    throw Typeerror(List(simpleClassName + ".patoptXov undefined"))

  def patreturnexpr: Option[PatPExpr] =
    throw Typeerror(List(simpleClassName + ".patreturnexpr undefined"))

  def patassertion: PatExpr =
    throw Typeerror(List(simpleClassName + ".patassertion undefined"))

  def patehl: PatEhl =
    throw Typeerror(List(simpleClassName + ".patehl undefined"))

  def patMatchVar: PatExpr =
    throw Typeerror(List(simpleClassName + ".patMatchVar undefined"))

  def patMatchCases: List[PatMatchCase] =
    throw Typeerror(List(simpleClassName + ".patMatchCases undefined"))

  def patoptrgfair: Option[Boolean] =
    throw Typeerror(List(simpleClassName + ".optrgfair undefined"))

  /**
   * Unlike its neighbours this default answers false instead of throwing, so it can be asked of
   * any program pattern.
   */
  def patreturnasgp = false
  def patbody : PatPExpr =
    throw Typeerror(List(simpleClassName + ".patbody undefined"))

  /**
    *
    * @return true iff this pattern is a tl program.
    */
  override def is_tl_patprog: Boolean = this match {
    // Leaves and metavariables (Skip, Abort, Parasgmv, Progmv, calls, await, blocked) are tl
    // without inspection; each composite case is tl only when all of its subpatterns are.
    case Skip => true
    case Abort => true
    case PatComp(p1, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    // Every assignment in both lists must be tl; an empty list passes because forall on an empty
    // list is true.
    case PatParasg3(al1, _, al2) => al1.forall(_.is_tl_patassign) && al2.forall(_.is_tl_patassign)
    case PatParasg1(al) => al.forall(_.is_tl_patassign)
    case Parasgmv(_) => true
    case Progmv(_) => true
    // The else branch is optional and None passes, so PatIf0(c, p1, None) is tl exactly when p1
    // is.
    case PatIf0(_, p1, optp2) => p1.is_tl_patprog && optp2.forall(_.is_tl_patprog)
    case PatItlif0(_, p1, optp2) => p1.is_tl_patprog && optp2.forall(_.is_tl_patprog)
    case PatWhile(_, p) => p.is_tl_patprog
    case PatItlwhile(_, p) => p.is_tl_patprog
    case PatLoop(p, _) => p.is_tl_patprog
    case PatCall(_, _) => true
    case PatBcall(_, _, _) => true

    // Every bound variable must be flexible, and both branches must be tl; a variable-list
    // metavariable (Vlmv) is accepted without checking what it may later stand for.
    case PatChoose(pvl, _, p1, p2) =>    (pvl match {
      case PatVl1(pvl) => pvl.forall(_.flexiblep)
      case PatVl3(pvl1, _, pvl2) => pvl1.forall(_.flexiblep) && pvl2.forall(_.flexiblep)
      case _ : Vlmv => true
    }) &&
        p1.is_tl_patprog && p2.is_tl_patprog
    case PatItlchoose(pvl,_,p1,p2) =>
      (pvl match {
        case PatVl1(pvl) => pvl.forall(_.flexiblep)
        case PatVl3(pvl1,_,pvl2) => pvl1.forall(_.flexiblep) && pvl2.forall(_.flexiblep)
        case _ : Vlmv => true   }) &&
        p1.is_tl_patprog && p2.is_tl_patprog

    // Same variable rule as choose, but only the single body pattern is checked.
    case PatForall(pvl, _, pp, _) => (pvl match {
      case PatVl1(pvl) => pvl.forall(_.flexiblep)
      case PatVl3(pvl1, _, pvl2) => pvl1.forall(_.flexiblep) && pvl2.forall(_.flexiblep)
      case _ : Vlmv => true
        }) &&
      pp.is_tl_patprog

    // The declaration list is checked by its own is_tl_patvdl before the body.
    case PatLet(pvdl, pp) => pvdl.is_tl_patvdl && pp.is_tl_patprog
    case PatItllet(pvdl, pp) => pvdl.is_tl_patvdl && pp.is_tl_patprog
    case Pblocked => true
    case PatPstar(pp) => pp.is_tl_patprog
    case PatRpar(p1, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatIpar(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatIparl(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatIparr(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatIparlb(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatIparrb(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatSpar(p1, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatApar(p1, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatNfipar(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatNfiparl(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatNfiparr(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatNfiparlb(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatNfiparrb(_, p1, _, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatAwait(_) => true
    case PatPor(p1, p2) => p1.is_tl_patprog && p2.is_tl_patprog
    case PatItlpor(p1, p2) => p1.is_tl_patprog && p2.is_tl_patprog

    case PatAtomic(_, _, p) => p.is_tl_patprog
    case PatExprprog(_) => true
    // A PatCP holds a concrete program, so the answer comes from that program's TLp rather than
    // from further pattern recursion.
    case pcp : PatCP => pcp.prog.TLp

    case p : PatThrow0 => true
    // The protected body and every handler's program must be tl; an Ehlmv metavariable stands in
    // for the handler list and is accepted as is.
    case PatTryCatch(p, hlp) => p.is_tl_patprog && {
      hlp match {
        case _ : Ehlmv => true
        case PatEhl1(pathandlers) => pathandlers.forall(_ match {
          case poh: PatOpHandler => poh.prog.is_tl_patprog
          case pdh: PatDefaultHandler => pdh.prog.is_tl_patprog
        })
      }
    }

    // When, return and labelled programs are never tl, whatever they contain; a pattern class
    // matched by no case raises a MatchError.
    case pw : PatWhen => false
    case PatReturnProg(_, _) => false
    case _ : PatLabprog => false
  }

  /**
   * Program patterns never convert to expression patterns; every call throws.
   */
  override def toPatExpr: PatExpr = throw Typeerror("Cannot convert PatNProg to PatExpr")
}

object PatThrow {
  /**
   * Returns the field count (1) with a builder: field 0 must be a PatOp or the cast throws
   * ClassCastException, and the rebuilt PatThrow0 always gets GlobalSig.unit_type as its second
   * argument.
   */
  def convertLoad(): (Int, Array[Any] => Any) = {
    (1, fields => {
      val op = fields(0).asInstanceOf[PatOp]
      PatThrow0(op, GlobalSig.unit_type)
    })
  }
}
