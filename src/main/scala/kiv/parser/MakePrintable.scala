package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.util._

import kiv.signature.GlobalSig
import kiv.mvmatch._

object MakePrintable {

  /**
   * In PreVl3 the middle metavariable is kept as mv.vlmv and the lists on both sides are
   * converted, while a bare PreVlmv yields its metavariable as it is.
   */
  def make_printable(prevl: PreVl): PatVl = prevl match {
    case PreVl1(xovli) =>
      PatVl1(xovli map make_printable)
    case PreVl3(xovli, mv, xovli2) =>
      PatVl3(xovli map make_printable, mv.vlmv, xovli2 map make_printable)
    case PreVlmv(mv, _) =>
      mv
  }

  /**
   * PrePAp converts the function and then each argument in order before rebuilding PatPAp.
   */
  def make_printable(prepexpr: PrePExpr): PatPExpr = prepexpr match {
    case e: PreExpr => make_printable(e)
    case e: PreProg => make_printable_prog(e)
    case PrePAp(e, el) =>
      val fct = make_printable(e)
      val termlist = el map make_printable
      PatPAp(fct, termlist)
  }
  /**
   * Uses the same three-way dispatch as the overload above, so both entry points give the same
   * result for any PrePExpr.
   */
  def make_printable_prog(preprog: PrePExpr): PatPExpr = preprog match {
    case e: PreExpr => make_printable(e)
    case e: PreProg => make_printable(e)
    case PrePAp(pe, pes) =>
      val pfct = make_printable(pe)
      val ptermlist= pes map make_printable
      PatPAp(pfct, ptermlist)
  }


  /**
   * The operator or operator metavariable is resolved by make_printable_preoporopmv, and the last
   * field of both handler kinds is ignored.
   */
  def make_printable(preha: PreExceptionHandler): PatExceptionHandler = preha match {
    case PreOpHandler(oporopmv, p, _) =>
      PatOpHandler(make_printable_preoporopmv(oporopmv), make_printable(p))
    case PreDefaultHandler(p, _) => PatDefaultHandler(make_printable(p))
  }
  def make_printable(preehl: PreEhl): PatEhl = preehl match {
    case PreEhl1(handlers) => PatEhl1(handlers map make_printable)
    case PreEhlmv(ehlmv, _) => ehlmv
  }



//PROGRAMS
  def make_printable(preasg: PreAssign): PatAssign = preasg match {
    case PreAsg(x, ter) => PatAsg(make_printable(x), make_printable(ter))
    case PreCasg(x, ter) => PatCasg(make_printable(x), make_printable(ter))
    // The term of a PreRasg is discarded, so PatRasg holds only the converted target.
    case PreRasg(x, _) => PatRasg(make_printable(x))
  }

  def make_printable(prevd: PreVdecl): PatVdecl = prevd match {
    case PreVardecl(x, ter) => PatVardecl(make_printable(x), make_printable(ter))
    case PreRvardecl(x) => PatRvardecl(make_printable(x))
  }

  def make_printable(prevdl: PreVdl): PatVdl = prevdl match {
    case PreVdlmv(vdlmv, _) => vdlmv
    case PreVdl1(vdecls) => PatVdl1(vdecls map make_printable)
    // The middle element must be a PreVdlmv; any other middle element raises a MatchError.
    case PreVdl3(vdecls1, PreVdlmv(vdlmv, _), vdecls2) => PatVdl3(vdecls1 map make_printable, vdlmv, vdecls2 map make_printable)
  }

  /**
   * The value, var and out parameter groups are converted separately and keep their order.
   */
  def make_printable(preapl: PreApl): PatApl = PatApl(preapl.avalueparams map make_printable,
    preapl.avarparams map make_printable, preapl.aoutparams map make_printable)

  def make_printable_preoporopmv(preoporopmv: PreOpOrOpmv): PatOp = preoporopmv match {
    case PreOpmv(opmv, _, _) => opmv
    case PreOp(opsym, subops, defops, _, _) =>
      val ops = subops:::(defops map (_.rawop))
      if(ops.isEmpty) PatOp1(Op(opsym, GlobalSig.bool_type, 5, None))
      else opsym match {
        case GlobalSig.tupconstrsym => PatOp1(new Op(Symbol("<Tuple>"), ops.head.typ, 0, None))
        case GlobalSig.modfunsym => PatOp1(new Op(Symbol("<ModifyFun>"), ops.head.typ, 0, None))
        case _ => PatOp1(ops.head.asInstanceOf[Op])
        }
  }

  /**
   * Node families such as NullaryPreProg, BinaryPreProg, PreAnyIf and PreAnyWhile supply their own
   * patprog_constr, so one case covers each whole family.
   */
  def make_printable(preprog: PreProg): PatProg = preprog match {
    case nop : NullaryPreProg => nop.patprog_constr
    case PrePstar(p, _) => PatPstar(make_printable(p))
    case PreWhen(_, p) => PatWhen(make_printable(p))
    case pp : BinaryPreProg => pp.patprog_constr(make_printable(pp.prog1), make_printable(pp.prog2))
    case il : Interleaving =>
      il.patprog_constr(make_printable(il.label1), make_printable(il.prog1), make_printable(il.label2), make_printable(il.prog2))
    // The optional else branch is converted through map, so None stays None.
    case pif : PreAnyIf => pif.patprog_constr(make_printable(pif.bxp), make_printable(pif.prog1), pif.prog2 map make_printable)
    case PreTryCatch(p, preehl, _, _) => PatTryCatch(make_printable(p), make_printable(preehl))
    case PreMatchProg(matchvar, cases, _) =>
      PatMatchProg(make_printable(matchvar), cases map (premc => PatMatchCase(make_printable(premc.matchPat), make_printable(premc.prog) ) ))
    case PreThrow(oporopmv, _) =>
      // A thrown exception is always given the unit type here.
      PatThrow0(make_printable_preoporopmv(oporopmv), GlobalSig.unit_type)
    case pwh : PreAnyWhile =>
      pwh.patprog_constr(make_printable(pwh.bxp), make_printable(pwh.prog))
    case PreParasg1(assignlist) =>
      PatParasg1(assignlist map make_printable)
    case PreParasg3(assignlist,parasgmv,assignlist2) =>
      PatParasg3(assignlist map make_printable, parasgmv.parasgmv, assignlist2 map make_printable)
    case PreParasgmv(mv, _) => 
      mv
    case PreProgmv(mv, _) => 
      mv
    case PreLoop(_, prog, _, expr) => PatLoop( make_printable(prog),
      make_printable(expr) )
    // A call must hold a PreProc in its first position; otherwise no case matches.
    case PreCall(PreProc(proc, _), preapl) =>
      PatCall(proc, make_printable(preapl))
    case PrePrecall(optthisarg, procsym, preapl) =>
      // A receiver is prepended to the value parameters, so receiver r with values (a, b) becomes
      // (r, a, b).
      val newpreapl = optthisarg match { case None => preapl
                                    case Some(expr) => preapl.copy(avalueparams = expr :: preapl.avalueparams)}
      val thisparam : ThisParam = if(optthisarg.isEmpty) Static else ValParam
      val illegalproc = Proc(procsym.sym, MethodType(List(), List(), List(), GlobalSig.unit_type, thisparam), false)
      PatCall(illegalproc, make_printable(newpreapl))
    case PreBcall( PreProc(proc, _),preapl,expr ) =>
      PatBcall( proc,make_printable(preapl),make_printable(expr) )
    // A missing second branch becomes Abort.
    case pac : PreAnyChoose => pac.patprog_constr(make_printable(pac.patchoosevl), make_printable(pac.bxp), make_printable(pac.prog), pac.prog2 map make_printable getOrElse Abort)
    case PreForall(vl,expr,prog, optrgfair, _) =>
      PatForall(
        make_printable(vl),make_printable(expr),
        make_printable(prog), optrgfair
      )
    case pal : PreAnyLet => pal.patprog_constr(make_printable(pal.patvdl), make_printable(pal.prog))
    case PreAtomic(_, movertype, expr, prog) =>
      PatAtomic(movertype, make_printable(expr),make_printable(prog))
    case PreAwait(_, expr ) =>
      PatAwait(make_printable(expr))
    case PreExprprog(_, expr, _) =>
      PatExprprog(make_printable(expr))
    case PreAnnotated( optlab,optaction,assertions: PreAssertions, optprog) =>
      // The assertions are dropped and an empty list is passed instead.
      PatAnnotated(optlab map {_.str}, optaction map make_printable, List(), optprog map make_printable)
    case PreLabeled(_,_) =>
      // A labeled program reaching this point is reported as an internal Parsererror instead of
      // being converted.
      throw Parsererror("Internal error: Labeled should never be parsed")
    case PreReturnProg(optlabel, optreturnexpr) =>
      PatReturnProg(optlabel map {_.str}, optreturnexpr map make_printable)
    case PreReturnAsg(optXov, body) => PatReturnAsg(optXov map make_printable, make_printable(body))
  }
  
//EXPRESSIONS
  def make_printable(preexpr: PreExpr): PatExpr = preexpr match {
    case PreXov(xov, _, _) => xov
    // Polymorphic variables and term metavariables get typevara. The flag is whether the name
    // starts with an upper-case letter, so "X" gives true and "x" gives false.
    case PrePolyXov(sym, _, _) => Xov(sym,GlobalSig.typevara, sym.name(0).isUpper)
    case PrePolyTermmv(sym, _, _) => Termmv(sym, GlobalSig.typevara, sym.name(0).isUpper,false)
    case PreNumint(numint,types, _) =>
      // The first candidate type is kept only if it is int or nat; otherwise int is used, for
      // example when the type list is empty.
      val oktyp = if(types.nonEmpty && (types.head==GlobalSig.int_type || types.head==GlobalSig.nat_type) ) types.head else GlobalSig.int_type
      ExprConstrs.mknumint(numint, oktyp).toInstOp
    case PreNumstring(numstring, typ, _) => 
      // A string literal keeps char or string as its type, and any other type falls back to
      // string.
      val oktyp = if (typ == GlobalSig.char_type || typ == GlobalSig.string_type) typ else GlobalSig.string_type
      ExprConstrs.mknumstring(numstring, oktyp).toInstOp
    case PreOp(opsym, subops, defops, _, _) =>
      val ops = subops:::(defops map (_.rawop))
      if(ops.isEmpty) Op(opsym, GlobalSig.bool_type, 5, None).toInstOp
      else opsym match {
        case GlobalSig.tupconstrsym => InstOp(new Op(Symbol("<Tuple>"), ops.head.typ, 0, None), ops.head.typ)
        case GlobalSig.modfunsym => InstOp(new Op(Symbol("<ModifyFun>"), ops.head.typ, 0, None), ops.head.typ)
        case _ => ops.head.asInstanceOf[Op].toInstOp
      }
    case PreTupSel(n) =>
      // For n = 3 the name is "_3" when kivv11 is set and "._3" otherwise, typed from typevara to
      // typevarb.
      val name = (if(GlobalOptions.kivv11) "_" else "._")+n.toString
      val ty = Type.mkfuntype(List(GlobalSig.typevara), GlobalSig.typevarb)
      val illegalOp = InstOp(new Op(Symbol(name), ty, 1, None), ty)
      illegalOp
    case PreTupUpd(n) =>
      // Under the same naming, the update operator for n = 3 is "_3:=" or "._3:=", typed from
      // (typevara, typevarb) to typevara.
      val name = (if(GlobalOptions.kivv11) "_" else "._")+n.toString+":="
      val ty = Type.mkfuntype(List(GlobalSig.typevara, GlobalSig.typevarb), GlobalSig.typevara)
      val illegalOp = InstOp(new Op(Symbol(name), ty, -12, None), ty)
      illegalOp
    case PreStar(fma) =>  PatStar(make_printable(fma))
    case PreAlw(_, fma) =>  PatAlw(make_printable(fma))
    case PreEv(_, fma) =>  PatEv(make_printable(fma))
    case PreSnx(_, fma) =>  PatSnx(make_printable(fma))
    case PreWnx(_, fma) =>  PatWnx(make_printable(fma))
    case PrePall(_, fma) =>  PatPall(make_printable(fma))
    case PrePex(_, fma) =>  PatPex(make_printable(fma))
    case PreLambda(_, prevl,fma) => PatLambda(make_printable(prevl), make_printable(fma))
    case PreAll(_, prevl,fma) => PatAll(make_printable(prevl), make_printable(fma))
    case PreEx(_, prevl,fma) => PatEx(make_printable(prevl), make_printable(fma))
    case PrePrime(fma) =>  PatPrime(make_printable(fma))
    case PreDprime(fma) =>  PatDprime(make_printable(fma))
    // The converted inner expression is cast to Xov, so any other result raises a
    // ClassCastException.
    case PreOldXov(fma) =>  make_printable(fma).asInstanceOf[Xov]
    case PreUnless(fma1,fma2) =>  PatUnless(make_printable(fma1), make_printable(fma2))
    case PreUntil(fma1,fma2) =>  PatUntil(make_printable(fma1), make_printable(fma2))
    case PreSustains(fma1,fma2) =>  PatSustains(make_printable(fma1), make_printable(fma2))
    case PreTlprefix(_, fma1,fma2) =>  PatTlprefix(make_printable(fma1), make_printable(fma2))
    case mv : PreExprMetaVariable => mv.patexpr_constr
    // A PreEsl1 has its specifications converted one by one, while a PreEslmv keeps its
    // metavariable. The dia, box and rely-guarantee cases below repeat this pattern.
    case PreSdia(_, prog,fma,exceptions) =>  PatSdiae(make_printable(prog), make_printable(fma), exceptions match {case PreEsl1(excspecs) => PatEsl1(make_printable_exceptions(excspecs))
      case PreEslmv(eslmv, _) => eslmv})
    case PreDia(_, prog,fma,exceptions) =>  PatDiae(make_printable(prog), make_printable(fma), exceptions match {case PreEsl1(excspecs) => PatEsl1(make_printable_exceptions(excspecs))
      case PreEslmv(eslmv, _) => eslmv})
    case PreBox(_, prog,fma,exceptions) =>  PatBoxe(make_printable(prog), make_printable(fma), exceptions match {case PreEsl1(excspecs) => PatEsl1(make_printable_exceptions(excspecs))
      case PreEslmv(eslmv, _) => eslmv})
    case PreRgbox(_, prevl,rely,guar,inv,prog,fma,exceptions, _) => PatRgbox0(make_printable(prevl),make_printable(rely),make_printable(guar),make_printable(inv),
      make_printable(prog),make_printable(fma), exceptions match {case PreEsl1(excspecs) => PatEsl1(make_printable_exceptions(excspecs))
      case PreEslmv(eslmv, _) => eslmv})
    case PreRgdia(_, prevl,rely,guar,inv,run,prog,fma,exceptions, _) => PatRgdia0(make_printable(prevl),make_printable(rely),make_printable(guar),make_printable(inv),
      make_printable(run),make_printable(prog),make_printable(fma), exceptions match {case PreEsl1(excspecs) => PatEsl1(make_printable_exceptions(excspecs))
      case PreEslmv(eslmv, _) => eslmv})
    case PreAp(fct,termlist) => 
      val fct1 = make_printable(fct)
      val termlist1 = termlist map make_printable
      PatAp(fct1,termlist1)
    case PreNumexpr(numexpr) =>  PatNumexpr(make_printable(numexpr))
    case PreVarprogexpr(_, vl, prog, _) => PatVarprogexpr(make_printable(vl), make_printable(prog))
    // The operator goes through the PreOp expression case, and its raw op is then unwrapped back
    // out of the InstOp for PatOp1.
    case PreLastExc(_, Some(preop:PreOp)) => 
      val resop = make_printable(preop).asInstanceOf[InstOp].rawop.asInstanceOf[Op]
      PatLastExc(Some(PatOp1(resop)))
    case PreLastExc(_, Some(PreOpmv(opmv, _, _))) => PatLastExc(Some(opmv))
    case PreLastExc(_, None) => PatLastExc(None)
    // Remaining nullary expressions build themselves through patexpr_constr.
    case nop : NullaryPreExpr => nop.patexpr_constr
  }
  
  /**
   * An operator-keyed specification unwraps a PreOp through the expression path to its raw Op,
   * while a PreOpmv keeps its metavariable. A default specification converts only its expression.
   */
  def make_printable_exceptions(exceptions : List[PreExceptionSpecification]) : List[PatExceptionSpecification] = 
    exceptions map { case PreOpExceptionSpecification(oporopmv,expr) => 
      val ex = make_printable(expr)
      oporopmv match {
        case op : PreOp => 
          val resop = make_printable(op).asInstanceOf[InstOp].rawop.asInstanceOf[Op]
          PatOpExceptionSpecification(PatOp1(resop), ex)
        case vop : PreOpmv => PatOpExceptionSpecification(vop.opmv, ex)
      }
    case PreDefaultExceptionSpecification(expr) => 
      val ex = make_printable(expr)
      PatDefaultExceptionSpecification(ex)}
}
