/*
 * Replaces each listed program operation that occurs under a lambda with a variable, so the result
 * no longer mentions that operation in those positions, and records the link as equations.
 * RemoveProgops is the entry point: it builds a RemoveProgopsEnv whose PrefixMap is seeded with
 * the variables already in use, then runs the env's remprogops family over a sequent or formula.
 * That walk descends through expressions, programs, assignments, declarations, exception
 * specifications and assertions, and fills the mutable renaming list as operations are replaced.
 * The renaming is read only after the walk: removeSeq turns it into antecedent equations, and
 * removeFma turns it into a quantified implication. Many cases return the original node when the
 * eq checks show no child changed.
 */
package kiv.spec

import kiv.expr.{NumOp,Xov,Expr,Ap,Varprogexpr,InstOp,Numexpr,PExpr,PAp,Exprfuns,ExprConstrs,FormulaFct,FormulaPattern,
                 BinaryTLFma,UnaryTLFma,Laststep,Blocked,WPFma,RGFma,OldXov,Prime,Dprime,LastExc,
                 ExceptionSpecification,OpExceptionSpecification,DefaultExceptionSpecification}
import kiv.prog.{Prog,Assign,Asg,Casg,Rvardecl,Vdecl,Vardecl,Apl,Call,Bcall,Parasg1,BinaryProg,AnyIf,AnyWhile,
                 Throw0,TryCatch,OpHandler,DefaultHandler,ExceptionHandler,MatchProg,MatchCase,UnaryProg,Loop,
                 AnyChoose,AnyLet,Skip,Abort,Pblocked,IntPar,Await,Atomic,Exprprog,Precall,Forall,Annotated,
                 Labeled3,ReturnProg,ReturnAsg,Assertion,InvariantAssertion,AssumeInvariantAssertion,
                 AnyCutAssertion,WfAssertion,StructAssertion,CallAssertion,SkipCallAssertion,ContractAssertion}
import kiv.proof.Seq
import kiv.signature.{GlobalSig, PrefixMap}
import kiv.instantiation.{Instlist, Substlist}
import kiv.util.Typeerror

import kiv.util.Primitive.smapcar

/*
 * Removes program operations from sequents and formulas.
 * Occurrences of a program operation under a lambda are replaced by a fresh
 * variable; the equations between the operations and their variables are
 * added as assumptions.
 */

object RemoveProgops {

  /**
   * Returns seq untouched when there is nothing to remove; otherwise a new env is built per call,
   * so its renaming starts empty and only equations for this sequent are added.
   */
  def removeProgopsSeq(seq : Seq, patvars : List[Xov],
                       progops : List[NumOp]) : Seq = {
    if (progops.isEmpty) return seq
    val gc = new RemoveProgopsEnv(progops, seq.vars ::: patvars, seq.allvars)
    gc.removeSeq(seq)
  }
  
  /**
   * Also called from the assertion cases below, so invariants and cut formulas get their own env
   * and their own quantified equations inside the formula, instead of adding to the outer
   * renaming.
   */
  def removeProgopsFma(phi : Expr, patvars : List[Xov],
                       progops : List[NumOp]) : Expr = {
    if (progops.isEmpty) return phi
    val gc = new RemoveProgopsEnv(progops, phi.vars ::: patvars, phi.allvars)
    gc.removeFma(phi)
  }
  
}

/**
 * The primary constructor is private, so the auxiliary one below is the only way in. renaming
 * grows by prepending, so the newest replacement comes first. It is never reset, so reusing one
 * env carries earlier replacements into later results.
 */
class RemoveProgopsEnv private (val progopli : List[NumOp],
                                val prefixmap : PrefixMap,
                                val patvars : List[Xov],
                                var renaming : List[(NumOp, Xov)] = Nil)
{
  
  /**
   * pats becomes both the pattern side of the PrefixMap and the patvars used to keep fresh
   * argument variables in mkeqap apart; forbs goes only into the PrefixMap.
   */
  def this(progops : List[NumOp],  pats : List[Xov], forbs : List[Xov]) = this(progops,  new PrefixMap(pats,forbs), pats)

  // equation between op and its replacement variable, quantified over the arguments for function types
    def mkeqap(op : NumOp, opv : Xov) =
    {val iop = new InstOp(op,op.typ)
     // A constant gives op = opv. A function type gives a quantified pointwise equation instead:
     // an op of type nat × nat → nat replaced by f yields all x, y. op(x, y) = f(x, y), with x and
     // y chosen to avoid patvars and f.
     if(!op.typ.funtypep) Exprfuns.mkeq(iop, opv) else
     {val argtys = op.typ.typelist
      val args = kiv.expr.Variables.get_new_vars_for_types(argtys, for(v <- argtys) yield false, patvars, List(opv), false)
      kiv.expr.All(args, Exprfuns.mkeq(ExprConstrs.mkap(iop,args), ExprConstrs.mkap(opv,args)))}}
  
  /**
   * The equations are prepended to the antecedent in renaming order, newest first. When nothing
   * was replaced, the rewritten sequent comes back without extra assumptions.
   */
  def removeSeq(seq : Seq) : Seq =
    if(!progopli.isEmpty)
    {val newseq = remprogops(seq)
     if(renaming.isEmpty) newseq else
     Seq((for((op,x) <- renaming) yield mkeqap(op,x)) ::: newseq.ant, newseq.suc)
      }     
    else seq

  
  /**
   * With replacements x1..xn the result is all x1..xn. (eq1 ∧ … ∧ eqn) → phi', so the fresh
   * variables are bound here rather than left free.
   */
  def removeFma(phi : Expr) : Expr =
    if(!progopli.isEmpty)
    {val newphi = remprogops(phi, false)
     if(renaming.isEmpty) newphi else
     kiv.expr.All(for((p,x) <- renaming) yield x, 
                  FormulaPattern.Imp(FormulaFct.mkrawconjunction_h( for((p,x) <- renaming) yield mkeqap(p,x)), newphi))
      }
    else phi

  def remprogops(seq : Seq) : Seq =
    { val (sant,ssuc) = (smapcar((x : Expr) => remprogops(x,false), seq.ant),
                         smapcar((x : Expr) => remprogops(x,false), seq.suc))
      // Keeps the original sequent object when both sides come back as the very same lists.
      if((sant eq seq.ant) && (ssuc eq seq.suc)) seq else
      Seq(sant,ssuc)}

  // inLambda = true: expression is under a lambda; not passed on to boolean arguments
  def remprogops0(e : Expr, inLambda : Boolean) : Expr =
       // A boolean-typed argument resets inLambda. Under a lambda, in f(op) with f(op) a nat, op
       // stays in lambda mode and is replaced; in op = 0, a boolean, op is left alone.
       remprogops(e, inLambda && (!(e.typ eq GlobalSig.bool_type)) ) 

  /**
   * The default false means top-level occurrences are never replaced; replacement starts only
   * below a binder whose lambdap holds.
   */
  def remprogops(e : Expr, inLambda : Boolean = false) : Expr = e match
  {case InstOp(op, instty) if (inLambda && progopli.contains(op)) =>
       {if(instty != op.typ) throw Typeerror("Polymorphic operation " + op.opsym.name + " mapped to procedure")
        // Each operation gets one variable per env, so a second occurrence returns the variable
        // made for the first.
        val optfunvar = renaming.find(_._1 == op).map(_._2)
        optfunvar match
        {case Some(x) => x
         case None =>
             {
               // If the prefix map offers a variable of this type, the new variable is named after
               // it; otherwise the operation's name plus "var" is used.
               val optv = prefixmap.get_var_of_type(instty, false)
             val newv = optv match
                 {case Some(x) => kiv.signature.DefNewSig.new_xov(x.xovsym.name, instty, false, prefixmap, false, false)
                  case None => kiv.signature.DefNewSig.new_xov(op.opsym.name+"var", instty, false, prefixmap, false, false)
                  }
              // Recorded before returning so later occurrences reuse it and removeSeq or removeFma
              // can emit its equation.
              renaming = (op,newv)::renaming;
              newv
                }
        }
        }
   // Reached for operations outside a lambda or not in progopli; they stay as they are.
   case InstOp(_, _) => e
   case Xov(_,_,_) => e
   case Ap(fct, termlist) =>
   { val sfct = if (fct.instopp && !inLambda) fct else remprogops(fct,  inLambda)
     val stermlist = smapcar((term : Expr) => remprogops0(term, inLambda), termlist)
     if ((fct eq sfct) && (termlist eq stermlist)) e else
     Ap(sfct,stermlist)
     }
   case b:kiv.expr.Binder =>
       val body = b.body
       // Once inside a lambda the flag stays on for nested binders, whatever kind they are.
       // Binders are always rebuilt, even when the body is unchanged.
       val tbody = remprogops(body, inLambda || b.lambdap)
       b.Binder(b.vl, tbody)
   case wpfma : WPFma =>
       // Program, postcondition and exception formulas are processed with inLambda back at false,
       // so only lambdas inside them trigger replacement.
       val sexceptions = smapcar((x : ExceptionSpecification) => remprogops(x), wpfma.exceptions)
       wpfma.WPFma(remprogops_pe(wpfma.prog),
		        remprogops(wpfma.fma),
                        sexceptions)
   case rgfma : RGFma =>
        // Rely, guarantee, invariant, the optional run expression, program and postcondition are
        // each processed from a non-lambda start; the variable list vl is kept as is.
        val srely = remprogops(rgfma.rely)
        val sguar = remprogops(rgfma.guar)
        val sinv = remprogops(rgfma.inv)
        val soptrun = rgfma.optrun.map(remprogops(_))
        val sprog = remprogops_pe(rgfma.prog)
        val sfma = remprogops(rgfma.fma)
        val sexceptions = smapcar((x : ExceptionSpecification) => remprogops(x), rgfma.exceptions)
        rgfma.RGFma(rgfma.vl,srely,sguar,sinv,soptrun,sprog,sfma,sexceptions)
   // Temporal operators pass only their subformulas on, with inLambda reset.
   case ue : UnaryTLFma => val fma = remprogops(ue.fma)
                           ue.UnaryTLFma(fma)
   case bue : BinaryTLFma =>
        val fma1 = remprogops(bue.fma1)
        val fma2 = remprogops(bue.fma2)
        bue.BinaryTLFma(fma1,fma2)
   case Numexpr(numexpr)    =>
        // Unlike the temporal cases, Numexpr passes the current inLambda on.
        val snumexpr = remprogops(numexpr, inLambda)
        if (snumexpr eq numexpr) e else
        Numexpr(snumexpr)
   case Varprogexpr(vl,p)   =>
        val sp = remprogops_pe(p)
        if (p eq sp) e else
        Varprogexpr(vl,sp)
   case Laststep => e
   case LastExc(_) =>e
   case Dprime(_) | Prime(_) => e // subst of xov only, so no progop inside
   case Blocked => e
   // OldXov is rejected with a type error rather than passed through.
   case OldXov(_) => throw Typeerror(List("remprogops called with unknown expr"))
 } 

  /**
   * Dispatches a program expression to the expression, program or application walk; a PAp is
   * rebuilt only if its function or an argument changed.
   */
  def remprogops_pe(pe : PExpr) : PExpr =
    pe match
    {
     case e : Expr =>
         remprogops(e)
     case alpha : Prog =>
         remprogops_prog(alpha)
     case PAp(pfct,ptermlist) =>
         val spfct= remprogops_pe(pfct)
         val sptermlist = smapcar((x : PExpr) => remprogops_pe(x), ptermlist)
         if((spfct eq pfct) && (sptermlist eq ptermlist)) pe else
         PAp(spfct, sptermlist)
    }
  
  /**
   * Every expression inside a program is processed from inLambda false, so operations there are
   * replaced only under lambdas within those expressions.
   */
  def remprogops_prog(alpha:Prog):Prog = alpha match 
  { case Parasg1(assignlist1) =>
        val rassignlist1 = smapcar((assign : Assign) => remprogops(assign), assignlist1)
        if(rassignlist1 eq assignlist1) alpha else Parasg1(rassignlist1) 
    case bp : BinaryProg => val sprg1 = remprogops_pe(bp.prog1);   
           val sprg2 = remprogops_pe(bp.prog2)
           bp.BinaryProg(sprg1,sprg2)
    case ai : AnyIf =>
         val sbxp = remprogops_pe(ai.bxp)
         val sprg1 = remprogops_pe(ai.prog1)
         val soptprg2 = ai.optprog2.map(remprogops_pe(_))
         ai.AnyIf(sbxp,sprg1,soptprg2)
    case aw : AnyWhile =>
         val sbxp = remprogops_pe(aw.bxp)
         val sprg = remprogops_pe(aw.prog)
         aw.AnyWhile(sbxp,sprg)
    // A throw carries nothing that is processed here and is returned unchanged.
    case Throw0(_,_) => alpha
    case TryCatch(prog,handlers) =>
        val sprog = remprogops_pe(prog)
        val shandlers =
            smapcar((handler : ExceptionHandler) => handler match {
                case OpHandler(op,prg) =>
                    val sprg = remprogops_pe(prg)
                    if(prg eq sprg) handler else OpHandler(op,sprg)
                case DefaultHandler(prg) =>
                    val sprg = remprogops_pe(prg)
                    if(prg eq sprg) handler else DefaultHandler(sprg)}, handlers)
        if((shandlers eq handlers) && (sprog eq prog)) alpha else TryCatch(sprog,shandlers)
         
    case MatchProg(matchVar,matchCases) =>
        val smatchCases =
            smapcar((mc: MatchCase) => {
                // Match patterns are processed like terms, while matchVar is kept.
                val spat = remprogops(mc.matchPat, false)
                val sprog = remprogops_pe(mc.prog)
                if((mc.matchPat eq spat) && (mc.prog eq sprog)) mc else MatchCase(spat,sprog)}, matchCases)
         if(smatchCases eq matchCases) alpha else MatchProg(matchVar,smatchCases)
    case up : UnaryProg => val sprg = remprogops_pe(up.prog)
           up.UnaryProg(sprg)
    case Loop(prg,cxp) =>
         val sprg = remprogops_pe(prg)
         val scxp = remprogops(cxp)
         if((prg eq sprg) && (cxp eq scxp)) alpha else Loop(sprg,scxp)
    case Call(proc, apl) =>
         // Only the value parameters of the call are processed.
         val sapl = remprogops(apl)
         if(apl eq sapl) alpha else Call(proc, sapl)
    case Bcall(proc, apl,cxp) =>
         val sapl = remprogops(apl)
         val scxp = remprogops(cxp)
         if((apl eq sapl) && (cxp eq scxp)) alpha else Bcall(proc, sapl, scxp)
    case ac : AnyChoose => val sbxp = remprogops(ac.simplebxp)
           val sprg = remprogops_pe(ac.prog)
           val sprg2 = remprogops_pe(ac.prog2)
           ac.AnyChoose(ac.vl,sbxp,sprg,sprg2)
    case alet : AnyLet => val svdl = smapcar((vdecl : Vdecl) => remprogops(vdecl), alet.vdl); 
           val sprg = remprogops_pe(alet.prog)
           alet.AnyLet(svdl,sprg)
    case Skip => alpha
    case Abort => alpha
    case Pblocked => alpha
    case IntPar(lbl1,prog1, lbl2,prog2,fair,precedence) =>
        val sprg1 = remprogops_pe(prog1)
        val sprg2 = remprogops_pe(prog2)
        if((prog1 eq sprg1) && (prog2 eq sprg2)) alpha else IntPar(lbl1,sprg1, lbl2,sprg2,fair,precedence)
    case Await(bxp) =>
        val sbxp = remprogops(bxp)
        if(bxp eq sbxp) alpha else Await(sbxp)
    case Atomic(movertype,bxp,prog) =>
        val sbxp = remprogops(bxp)
        val sprg = remprogops_pe(prog)
        if((bxp eq sbxp) && (prog eq sprg)) alpha else Atomic(movertype,sbxp,sprg)
    case ep : Exprprog => val fma = ep.fma
           val rfma = remprogops(fma)
           if(fma eq rfma) alpha else Exprprog(rfma)
    // A Precall is rejected with a type error rather than passed through.
    case Precall(_,_) => throw Typeerror(List("remprogops called with precall"))
    case fa : Forall => {val Forall(forallvl, bxp,prg,orgf) = fa
           val sprg = remprogops_pe(prg)
           val sbxp = remprogops(bxp)
           if((prg eq sprg) && (bxp eq sbxp)) alpha else Forall(forallvl, sbxp,sprg,orgf) }
    case Annotated(label,optaction,al,optprog) =>
        val sal = smapcar((x : Assertion) => remprogops(x), al)
        val sact = optaction.map(remprogops(_))
        val soptprog = optprog.map(remprogops_pe(_))
        // orNull turns each Option into its content or null, so two Nones compare as null eq null
        // and count as unchanged.
        if((optprog.orNull eq soptprog.orNull) && (sal eq al) && (sact.orNull eq optaction.orNull))
                alpha else
         Annotated(label, sact, sal, soptprog)
    case Labeled3(label, proc, optaction, substlist, optprog) =>
        val Substlist(uvarlist,utermlist) = substlist
        val ssubstlist = Substlist(uvarlist,
                          for(t <- utermlist) yield remprogops(t,false))
        val sact = optaction.map(remprogops(_))
        val soptprog = optprog.map(remprogops_pe(_))
        // A new Substlist is always built, so this compares with == instead of eq.
        if((optprog.orNull eq soptprog.orNull) && (ssubstlist == substlist) && (sact.orNull eq optaction.orNull))
                alpha else
          Labeled3(label, proc, sact, ssubstlist, soptprog)
    case rp : ReturnProg => val ReturnProg(retlabel, optretexpr) = rp
         val optsexp = optretexpr.map(remprogops_pe(_))
         if(optretexpr.orNull eq optsexp.orNull) alpha else
           ReturnProg(retlabel, optsexp)
    case ra : ReturnAsg => val ReturnAsg(optxov, body) = ra
           val sbody = remprogops_pe(body)
           if(body eq sbody) alpha else ReturnAsg(optxov, sbody)
  }

  /**
   * Variable and output parameters are kept as they are; only value parameters are walked.
   */
  def remprogops(apl : Apl) : Apl =
  { val valp = apl.avalueparams
    val svalp = smapcar((v : PExpr) => remprogops_pe(v), valp)
    if(apl.avalueparams eq svalp) apl else Apl(svalp, apl.avarparams, apl.aoutparams)
  }
  
  def remprogops(as : Assign) : Assign =
    as match {
      case Asg(vari,term) =>
        val sterm = remprogops_pe(term)
          if(term eq sterm) as else Asg(vari,sterm)
      // Rasg holds no term here and is returned unchanged.
      case kiv.prog.Rasg(_) => as
      case Casg(vari,term) =>
        val sterm = remprogops(term, false)
          if(term eq sterm) as else Casg(vari,sterm)
    }
  
  def remprogops(vd : Vdecl) : Vdecl =
    vd match {
      case Vardecl(v,term) =>
          val sterm = remprogops_pe(term)
          if(term eq sterm) vd else Vardecl(v,sterm)
      case Rvardecl(_) => vd
    }

  def remprogops(exc: ExceptionSpecification) : ExceptionSpecification = {
      val fma = exc.fma
      val sfma = remprogops(fma)
      // When the formula changes, the same kind of specification is rebuilt, keeping the operation
      // for an OpExceptionSpecification.
      if(fma eq sfma) exc else
      exc match {
          case DefaultExceptionSpecification(_) =>
              DefaultExceptionSpecification(sfma)
          case OpExceptionSpecification(op, _) =>
              OpExceptionSpecification(op, sfma)
      }
  }

  def remprogops(assertion: Assertion): Assertion = {
     assertion match {
        case InvariantAssertion(scope, invariant, exceptions, wfbound) =>
           // The invariant goes through the object entry point, so replacements in it are bound
           // inside the invariant and do not reach this env's renaming.
           val sinv = RemoveProgops.removeProgopsFma(invariant, patvars, progopli)
           val swfb = wfbound.map(remprogops(_))
          val sexceptions = smapcar((x : ExceptionSpecification) => remprogops(x), exceptions)
           if((invariant eq sinv) && (wfbound.orNull eq swfb.orNull) && (exceptions eq sexceptions))
             assertion else
             InvariantAssertion(scope, sinv, sexceptions,  swfb)
        case AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) =>
           val sinv = RemoveProgops.removeProgopsFma(invariant, patvars, progopli)
           val swfb = wfbound.map(remprogops(_))
          val sexceptions = exceptions.map(x => remprogops(x))
           // Same work as the case above, but the unchanged check uses == on the Option and list
           // instead of eq.
           if((invariant eq sinv) && (wfbound == swfb) && (exceptions == sexceptions))
             assertion else
             AssumeInvariantAssertion(scope, sinv, sexceptions, swfb)
        case cutassertion: AnyCutAssertion =>
          // The cut formula is also processed in a separate env, and the assertion is always
          // rebuilt.
          val scfm = RemoveProgops.removeProgopsFma(cutassertion.cutfma, patvars, progopli)
          cutassertion.AnyCutAssertion(cutassertion.scope, scfm)
        case WfAssertion(scope, wfbound) =>
            val swfb = remprogops(wfbound)
            if(wfbound eq swfb) assertion else
              WfAssertion(scope, swfb)
        case StructAssertion(scope, structbound) =>
            val sstb = remprogops(structbound)
            if(structbound eq sstb) assertion else
              StructAssertion(scope, sstb)
        // Call and skip-call assertions hold nothing that is processed here.
        case _:CallAssertion|_:SkipCallAssertion =>
            assertion
        case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
            val rfollowupAssert = followupAssert.map(remprogops(_))
            // Only the term side of the substitution is processed; tysubst is kept, and == decides
            // whether a new assertion is built.
            val rinst = Instlist(inst.subst.transform((k,v)=>remprogops(v,false)), inst.tysubst)
            if ((rfollowupAssert.orNull eq followupAssert.orNull) && inst == rinst) assertion else
              ContractAssertion(scope, specname, instname, lemmaname, rinst, rfollowupAssert)
    }
 }


}
