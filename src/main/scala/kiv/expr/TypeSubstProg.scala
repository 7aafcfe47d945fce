package kiv.expr

import kiv.prog._
import kiv.util._

/**
 * Type substitution over the program syntax. Each construct substitutes its formulas, variables,
 * types and subprograms recursively. Most constructs return this when every substituted part is
 * reference-equal to the original, so untouched subprograms stay shared. Generic node families
 * (binary, conditional, while, let, choose, unary) are rebuilt through the node's own factory
 * methods. A Precall makes the method throw a Typeerror.
 */
trait TypeSubstProg { self : Prog =>
  /**
   * Skips the traversal for an empty substitution. Callers that may pass an empty map should
   * prefer this entry point.
   */
  def typesubst(tysub : Map[TyOv, Type]) : Prog = 
    if(tysub.isEmpty) this else tysubst(tysub)
  def tysubst(tysub : Map[TyOv, Type]) : Prog = self match {
    // A parallel assignment keeps this only when the substituted assignment list is the same
    // object as the original.
    case Parasg1(assignlist) => 
      val rassignlist = Primitive.smapcar(((x:Assign) => x.tysubst(tysub)), assignlist)
      if(assignlist eq rassignlist) this else Parasg1(rassignlist)
    case bp : BinaryProg => {
      val rprg1 = bp.prog1.tysubst(tysub)
      val rprg2 = bp.prog2.tysubst(tysub)
      bp.BinaryProg(rprg1,rprg2)
    }
    case ai : AnyIf => {
      val sbx = ai.bxp.tysubst(tysub)
      val rprg1 = ai.prog1.tysubst(tysub)
      val roptprg2 = ai.optprog2.map(_.tysubst(tysub))
      ai.AnyIf(sbx, rprg1, roptprg2)
    }
    // Only the thrown type is substituted; the exception operator is copied.
    case Throw0(op,ty) =>
      val sty = ty.tysubst(tysub)
      if (ty eq sty) this else Throw0(op, sty)
    case TryCatch(prog, handlers) =>
      val rprog = prog.tysubst(tysub)
      // Each handler keeps its operator and only has its body substituted. A new handler object is
      // built for every element.
      val shandlers = Primitive.smapcar(((handler : ExceptionHandler) => handler match {
        case OpHandler(op, prog) => OpHandler(op, prog.tysubst(tysub))
        case DefaultHandler(prog) => DefaultHandler(prog.tysubst(tysub))
      }), handlers)
      if ((handlers eq shandlers) && (prog eq rprog)) this else TryCatch(rprog, shandlers )
    case MatchProg(matchVar, matchCases ) =>
      val smatchVar = matchVar.tysubst_xov(tysub)
      // Every match case is rebuilt as a new MatchCase with its pattern and body substituted.
      val rmatchCases = Primitive.smapcar(((mc : MatchCase) => MatchCase(mc.matchPat.tysubst(tysub), mc.prog.tysubst(tysub))), matchCases)
      if((matchVar eq smatchVar) && (matchCases eq rmatchCases)) this else MatchProg(smatchVar, rmatchCases)
    case aw : AnyWhile => {
      val sbx = aw.bxp.tysubst(tysub)
      val rprg = aw.prog.tysubst(tysub)
      aw.AnyWhile(sbx,rprg)
    }
    case Loop(prog,cxp) => {
      val rprg = prog.tysubst(tysub)
      val scx = cxp.tysubst(tysub)
      if ((prog eq rprg) && (cxp eq scx )) this else 
        Loop(rprg, scx )
    }
    // Value parameters are PExprs while var and out parameters are Exprs, so each list is mapped
    // with its own tysubst. The procedure itself is left unchanged.
    case Call(proc, Apl(valpars,varpars,outpars)) => {
      val rvalpars = Primitive.smapcar(((x : PExpr) => x.tysubst(tysub)), valpars)
      val rvarpars = Primitive.smapcar(((x : Expr) => x.tysubst(tysub)), varpars)
      val routpars = Primitive.smapcar(((x : Expr) => x.tysubst(tysub)), outpars)
      if ((valpars eq rvalpars) && (varpars eq rvarpars) && (outpars eq routpars)) 
        this 
      else Call(proc, Apl(rvalpars, rvarpars, routpars))
    }
    // Same as Call, plus the extra cxp expression, which also takes part in the unchanged check.
    case Bcall(proc, Apl(valpars,varpars,outpars), cxp) => {
      val scxp = cxp.tysubst(tysub)
      val svalpars = Primitive.smapcar(((x : PExpr) => x.tysubst(tysub)), valpars)
      val svarpars = Primitive.smapcar(((x : Expr) => x.tysubst(tysub)), varpars)
      val soutpars = Primitive.smapcar(((x : Expr) => x.tysubst(tysub)), outpars)
      if ((valpars eq svalpars) && (varpars eq svarpars) && (outpars eq soutpars) && (cxp eq scxp))
        this else Bcall(proc,Apl(svalpars,svarpars,soutpars),scxp)
    }
    case anylet : AnyLet => {
      // Each declaration goes through Vdecl.tysubst, which substitutes both the declared variable
      // and its initial term.
      val svdl = Primitive.smapcar(((vd : Vdecl) =>  vd.tysubst(tysub)), anylet.vdl)
      val rprg = anylet.prog.tysubst(tysub)
      anylet.AnyLet(svdl, rprg)
    }
    case Skip => this;
    case Abort => this;
    case ac : AnyChoose =>
      // Chosen variables, guard and both branches are all substituted before the node rebuilds
      // itself.
      val rvl = TypeSubst.tysubst_xovlist(ac.choosevl, tysub)
      val sbx = ac.simplebxp.tysubst(tysub)
      val rprg1 = ac.prog1.tysubst(tysub)
      val rprg2 = ac.prog2.tysubst(tysub)
      ac.AnyChoose(rvl, sbx, rprg1, rprg2)
    // Bound variables, guard and body are substituted; the trailing orgf field is carried over
    // unchanged.
    case Forall(vl, bx, prg, orgf) =>
      val rvl = TypeSubst.tysubst_xovlist(vl, tysub)
      val sbx = bx.tysubst(tysub)
      val rprg = prg.tysubst(tysub)
      if ((vl eq rvl) && (bx eq sbx) && (prg eq rprg)) this
      else Forall(rvl, sbx, rprg, orgf)
    /* Parallel Programs */
    case Pblocked => this
    case uprg: UnaryProg => {
      val rprg = uprg.prog.tysubst(tysub)
      uprg.UnaryProg(rprg)
    }
    // Both labels and both branches are substituted; the fairness and precedence fields are copied
    // as they are.
    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) => {
      val rlb1 = lbl1.tysubst(tysub)
      val rprg1 = prog1.tysubst(tysub)
      val rlb2 = lbl2.tysubst(tysub)
      val rprg2 = prog2.tysubst(tysub)
      if((lbl1 eq rlb1 ) && (prog1 eq rprg1 ) && (lbl2 eq rlb2 ) && (prog2 eq rprg2 )) this
      else IntPar(rlb1, rprg1, rlb2, rprg2, fair, precedence)
    }
    case Await(bx) => val sbx = bx.tysubst(tysub)
      if(bx eq sbx) this else Await(sbx)
      
    // The mover type is copied; only the condition and the body are substituted.
    case Atomic(movertype,bx, prg) => {
      val rbx = bx.tysubst(tysub)
      val rprg = prg.tysubst(tysub)
      if((bx eq rbx) && (prg eq rprg )) this else
      Atomic(movertype,rbx,rprg)
    }

    case Exprprog(fma) => {
      val rfm = fma.tysubst(tysub)
      if(fma eq rfm) this else Exprprog(rfm)
    }
    // Precall has no substitution rule; reaching it throws a Typeerror.
    case Precall(_, _) => throw Typeerror("repl called on precall"::Nil)

    case Annotated(optlabel,optaction,al,optprog) =>
      val ral = Primitive.smapcar(((x : Assertion) => x.tysubst(tysub)), al)
      val rprog = optprog.map(_.tysubst(tysub))
      val ract = optaction.map(_.tysubst(tysub))
      // orNull unwraps both options, so their inner values are compared by reference and two Nones
      // compare as null eq null. For example, an absent program with an unchanged action keeps
      // this.
      if((ral eq al) && (rprog.orNull eq optprog.orNull) && (ract.orNull eq optaction.orNull)) this
      else Annotated(optlabel,ract,ral,rprog)

    // Label names and sbl are copied; only the optional action and the program are substituted.
    case Labeled3(lname,pname,optaction,sbl,optprog) =>
      val rprog = optprog.map(_.tysubst(tysub))
      val ract = optaction.map(_.tysubst(tysub))
      if((rprog.orNull eq optprog.orNull) && (ract.orNull eq optaction.orNull)) this
      else Labeled3(lname,pname,ract,sbl,rprog)

    case ReturnProg(retlabel, retexpr) => {
      val rexp = retexpr.map(_.tysubst(tysub))
      // Same orNull comparison as above: an absent return expression always keeps this.
      if (retexpr.orNull eq rexp.orNull) this else ReturnProg(retlabel, rexp)
    }
    case ReturnAsg(optXov, body) => {
      val rbody = body.tysubst(tysub)
      // Expr.tysubst sends a variable through tysubst_xov, so the cast back to Xov holds for the
      // optional result variable.
      val roptXov = optXov.map(_.tysubst(tysub).asInstanceOf[Xov])
      if((body eq rbody) && (optXov eq roptXov)) this else ReturnAsg(roptXov, rbody)
    }
  }
}
