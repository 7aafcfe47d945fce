/*
 * Rewrites a program by replacing each Precall with a Call taken from call_li, recursing into
 * every subprogram, test, assignment, declaration and expression. For a Precall, procedure symbols
 * are compared by reference first; when dataasmname is given, the lookup falls back to names of
 * the form dataasmname_procname. An ordinary Call uses only that prefixed name. Most cases return
 * self when their rewritten parts are the same objects. Abstract kinds such as BinaryProg or AnyIf
 * are rebuilt through the node's own method without that check.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.util.Basicfuns._

trait PrecalltocallProg {
 self : Prog =>
 def precall_to_call (call_li : List[Call],dataasmname : Option[String]) : Prog = self match {
  case Parasg1(assignlist1) =>
   // self is kept when smapcar returns the original assignment list.
   val sassignlist1 = smapcar((assign : Assign) => assign.precall_to_call(call_li,dataasmname),assignlist1)
   if (assignlist1 eq sassignlist1) self
   else Parasg1(sassignlist1)
  // One case covers every BinaryProg: both branches are always rewritten, and the node is rebuilt
  // through its own BinaryProg method with no reference check here.
  case bprog : BinaryProg =>
   val rprog1 = bprog.prog1.precall_to_call(call_li,dataasmname)
   val rprog2 = bprog.prog2.precall_to_call(call_li,dataasmname)
   bprog.BinaryProg(rprog1,rprog2)
  case ai : AnyIf =>
   val sbxp = ai.bxp.precall_to_call(call_li,dataasmname)
   val rprog1 = ai.prog1.precall_to_call(call_li,dataasmname)
   // The optional second branch is rewritten only when present; None stays None.
   val roptprog2 = ai.optprog2 map (x => x.precall_to_call(call_li,dataasmname))
   ai.AnyIf(sbxp,rprog1,roptprog2)
  case TryCatch(prog,handlers) =>
   val rprog = prog.precall_to_call(call_li,dataasmname)
   // Handlers are always rebuilt as new objects, so the == comparison below, not eq, decides
   // whether self is kept. With no handlers, only the body matters.
   val hanr =
     handlers map
    (ha => ha match {
      case OpHandler(op1,p1) =>
       val rprog3 = p1.precall_to_call(call_li,dataasmname)
       OpHandler(op1,rprog3)
      case DefaultHandler(p1) =>
       val rprog3 = p1.precall_to_call(call_li,dataasmname)
       DefaultHandler(rprog3)
     })
   if ((rprog eq prog) && handlers == hanr) self
   else TryCatch(rprog,hanr)
  case MatchProg(matchVar,matchCases) =>
   val rmatchCases = 
   // Each match case keeps its own object when pattern and program are unchanged, so == on the
   // case list holds when every case was kept.
   matchCases map (mc => {
    val spat = mc.matchPat.precall_to_call(call_li,dataasmname)
    val rprog = mc.prog.precall_to_call(call_li,dataasmname)
    if ((spat eq mc.matchPat) && (rprog eq mc.prog)) mc
    else MatchCase(spat,rprog)})
   if (matchCases == rmatchCases) self
   else MatchProg(matchVar,rmatchCases)
  case Throw0(_,_) => self
  case aw : AnyWhile =>
   val sbxp = aw.bxp.precall_to_call(call_li,dataasmname)
   val rprog = aw.prog.precall_to_call(call_li,dataasmname)
   aw.AnyWhile(sbxp,rprog)
  case uprog : UnaryProg =>
   val rprog = uprog.prog.precall_to_call(call_li,dataasmname)
   uprog.UnaryProg(rprog)
  case Loop(prog,cxp) =>
   val rprog = prog.precall_to_call(call_li,dataasmname)
   val scxp = cxp.precall_to_call(call_li,dataasmname)
   if ((prog eq rprog) && (cxp eq scxp)) self
   else Loop(rprog,scxp)
  case Call(proc,apl) =>
   val rproc =
   // The procedure is replaced only when a data-ASM name is given. For Some("M") and a call of p,
   // the first call in call_li whose procedure is named M_p supplies it; with no match, or with
   // None, proc is kept.
   if (!dataasmname.isEmpty) {
    val optrproc = 
     call_li find (x => x.proc.procsym.name == dataasmname.get + "_" + proc.procsym.name) map (x => x.proc)
    optrproc.getOrElse(proc)} else proc
   val rapl = apl.precall_to_call(call_li,dataasmname)
   if ((proc eq rproc) && (apl eq rapl)) self
   else Call(rproc,rapl)
  // A Bcall keeps its procedure; only cxp and the parameter list are rewritten.
  case Bcall(proc,apl,cxp) =>
   val scxp = cxp.precall_to_call(call_li,dataasmname)
   val sapl = apl.precall_to_call(call_li,dataasmname)
   if ((cxp eq scxp) && (apl eq sapl)) self
   else Bcall(proc,sapl,scxp)
  case let : AnyLet =>
   // Every declaration and the body are rewritten, and the let is rebuilt through its own AnyLet
   // method.
   val svdl = smapcar((vdecl : Vdecl) => vdecl.precall_to_call(call_li,dataasmname),let.vdl)
   val sprog = let.prog.precall_to_call(call_li,dataasmname)
   let.AnyLet(svdl,sprog)
  case Skip => self
  case choose : AnyChoose =>
   // The chosen variables are kept; the test and both branches are rewritten.
   val sbxp = choose.simplebxp.precall_to_call(call_li,dataasmname)
   val rprog = choose.prog.precall_to_call(call_li,dataasmname)
   val rprog2 = choose.prog2.precall_to_call(call_li,dataasmname)
   choose.AnyChoose(choose.choosevl,sbxp,rprog,rprog2)
  // The bound variables and orgf are kept; only the test and the body change.
  case Forall(forallvl,bxp,prog,orgf) =>
   val sbxp = bxp.precall_to_call(call_li,dataasmname)
   val rprog = prog.precall_to_call(call_li,dataasmname)
   if ((bxp eq sbxp) && (prog eq rprog)) self
   else Forall(forallvl,sbxp,rprog,orgf)
  case Abort => self
  // Both labels and both programs are rewritten, while fair and precedence are kept.
  case IntPar(lbl1,prog1,lbl2,prog2,fair,precedence) =>
   val rlbl1 = lbl1.precall_to_call(call_li,dataasmname)
   val rprog1 = prog1.precall_to_call(call_li,dataasmname)
   val rlbl2 = lbl2.precall_to_call(call_li,dataasmname)
   val rprog2 = prog2.precall_to_call(call_li,dataasmname)
   if ((lbl1 eq rlbl1) && (prog1 eq rprog1) && (lbl2 eq rlbl2) && (prog2 eq rprog2)) self
   else IntPar(rlbl1,rprog1,rlbl2,rprog2,fair,precedence)
  case Pblocked => self
  case Await(simplebxp) =>
   val rexp = simplebxp.precall_to_call(call_li,dataasmname)
   if (simplebxp eq rexp) self
   else Await(rexp)
  case Atomic(movertype,simplebxp,prog) =>
   val sbxp = simplebxp.precall_to_call(call_li,dataasmname)
   val rprog = prog.precall_to_call(call_li,dataasmname)
   if ((prog eq rprog) && (simplebxp eq sbxp)) self
   else Atomic(movertype,sbxp,rprog)
  case Exprprog(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Exprprog(rexp)
  case Precall(procsym,Apl(valuep,xovp,outp)) =>
   // a precall without parameters becomes the call of the same procedure; otherwise its
   // parameters are combined with those of the call found by name or by the data-ASM prefixed name
   orl({
    // This alternative applies only when all three parameter lists are empty and takes the call
    // whose procsym is the same object. Otherwise it fails and leaves the next alternative to orl.
    if (valuep.isEmpty && xovp.isEmpty && outp.isEmpty)
    {
     val cl = find((ca : Prog) => ca.proc.procsym eq procsym, call_li)
     Call(cl.proc,Apl(cl.apl.avalueparams,cl.apl.avarparams,cl.apl.aoutparams))
    } else fail
   },
   {
 /**
  * A call with the identical procsym is preferred. Only if none exists and dataasmname is set is a
  * name such as M_p searched (for Some("M") and p); fail is called when neither exists.
  */
 val call = call_li find(_.proc.procsym eq procsym) match{ case Some(call) => call case None => 
                                    dataasmname flatMap( name => call_li find {_.proc.procsym.name == name +"_"+ procsym.name}) match
   {case None => fail case Some(call) => call} }
   // Precall values and variables come before the call's and outputs after. So Precall(p,
   // Apl([a],[x],[])) with a call Apl([b],[y],[z]) yields Call(p, Apl([a,b],[x,y],[z])).
   Call(call.proc,Apl(valuep ++ call.apl.avalueparams,xovp ++ call.apl.avarparams,call.apl.aoutparams ++ outp))
   },
   self)

  case Annotated(optlabel,optaction,annotation,optprog) =>
   val sact = optaction map (x => x.precall_to_call(call_li,dataasmname))
   val sprg = optprog map (x => x.precall_to_call(call_li,dataasmname))
   // orNull turns None into null, so two Nones count as unchanged, and two Somes are compared by
   // the references of their contents.
   if ((sact.orNull eq optaction.orNull) && (sprg.orNull eq optprog.orNull)) self
   else Annotated(optlabel,sact,annotation,sprg)
  case Labeled3(label,proc,optaction,substlist,optprog) =>
   val sact = optaction map (x => x.precall_to_call(call_li,dataasmname))
   val sprg = optprog map (x => x.precall_to_call(call_li,dataasmname))
   if ((sact.orNull eq optaction.orNull) && (sprg.orNull eq optprog.orNull)) self
   else Labeled3(label,proc,sact,substlist,sprg)
  case ReturnProg(retlabel,retexpr) =>
   val sexp = retexpr map (x => x.precall_to_call(call_li,dataasmname))
   // The same orNull comparison applies here: an absent return expression keeps self.
   if (retexpr.orNull eq sexp.orNull) self
   else ReturnProg(retlabel,sexp)
  case ReturnAsg(optXov,body) =>
   val sbody = body.precall_to_call(call_li,dataasmname)
   if (body eq sbody) self
   else ReturnAsg(optXov,sbody)
 }
}
