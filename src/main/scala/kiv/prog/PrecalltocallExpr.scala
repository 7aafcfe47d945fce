/*
 * Walks an expression tree and rewrites precalls inside any embedded program, following every
 * subformula, program and exception specification a node holds. Each case rewrites its children
 * first. It returns self when all of them come back as the same objects, so untouched subtrees are
 * shared rather than rebuilt. Bound variable lists and leaves such as numbers and primes are never
 * rewritten. call_li and dataasmname are only passed on to the Prog, Assign and
 * ExceptionSpecification rewrites.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.expr._
import kiv.util.Brancherror

trait PrecalltocallExpr {
 self : Expr =>
 def precall_to_call (call_li : List[Call],dataasmname : Option[String]) : Expr = self match {
  // Instantiated operations and variables are returned as they are, without descending further.
  case _ : InstOp | _ : Xov => self
  case _ : Ap =>
   // After rewriting, the list is split back into head and tail, so its first element takes the
   // function position of the rebuilt Ap.
   val apxprs = apexprs
   val srepllist1 = smapcar((term : Expr) => term.precall_to_call(call_li,dataasmname),apxprs)
   if (srepllist1 eq apxprs) self
   else Ap(srepllist1.head, srepllist1.tail)
  // In All, Ex and Lambda only the body is rewritten; the bound variable list vl is kept.
  case All(vl,fma) =>
   val sbody = fma.precall_to_call(call_li,dataasmname)
   if (fma eq sbody) self
   else All(vl,sbody)
  case Ex(vl,fma) =>
   val sbody = fma.precall_to_call(call_li,dataasmname)
   if (fma eq sbody) self
   else Ex(vl,sbody)
  case Lambda(vl,lambdaexpr) =>
   val sbody = lambdaexpr.precall_to_call(call_li,dataasmname)
   if (lambdaexpr eq sbody) self
   else Lambda(vl,sbody)
  // Boxe, Diae and Sdiae are handled alike: program, formula and exception list are rewritten, and
  // self is kept only if all three are reference-equal to the originals.
  case Boxe(prog,fma,exceptions) =>
   val rprog = prog.precall_to_call(call_li,dataasmname)
   val rfma = fma.precall_to_call(call_li,dataasmname)
   val rex = smapcar((exc : ExceptionSpecification) => exc.precall_to_call(call_li,dataasmname),exceptions)
   if ((prog eq rprog) && (fma eq rfma) && (rex eq exceptions)) self
   else Boxe(rprog,rfma,rex)
  case Diae(prog,fma,exceptions) =>
   val rprog = prog.precall_to_call(call_li,dataasmname)
   val rfma = fma.precall_to_call(call_li,dataasmname)
   val rex = smapcar((exc : ExceptionSpecification) => exc.precall_to_call(call_li,dataasmname),exceptions)
   if ((prog eq rprog) && (fma eq rfma) && (rex eq exceptions)) self
   else Diae(rprog,rfma,rex)
  case Sdiae(prog,fma,exceptions) =>
   val rprog = prog.precall_to_call(call_li,dataasmname)
   val rfma = fma.precall_to_call(call_li,dataasmname)
   val rex = smapcar((exc : ExceptionSpecification) => exc.precall_to_call(call_li,dataasmname),exceptions)
   if ((prog eq rprog) && (fma eq rfma) && (rex eq exceptions)) self
   else Sdiae(rprog,rfma,rex)
  // The rebuilt node passes riv before rprg, matching the field order rely, guar, inv, prog, fma,
  // exceptions of the pattern; vl is kept.
  case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) =>
   val rrel = rely.precall_to_call(call_li,dataasmname)
   val rgua = guar.precall_to_call(call_li,dataasmname)
   val rprg = prog.precall_to_call(call_li,dataasmname)
   val rfm = fma.precall_to_call(call_li,dataasmname)
   val riv = inv.precall_to_call(call_li,dataasmname)
   val rex = smapcar((exc : ExceptionSpecification) => exc.precall_to_call(call_li,dataasmname),exceptions)
   if ((rely eq rrel) && (guar eq rgua) && (prog eq rprg) && (fma eq rfm) && (inv eq riv) && (rex eq exceptions)) self
   else Rgbox0(vl,rrel,rgua,riv,rprg,rfm,rex)
  case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) =>
   val rrel = rely.precall_to_call(call_li,dataasmname)
   val rgua = guar.precall_to_call(call_li,dataasmname)
   val rprg = prog.precall_to_call(call_li,dataasmname)
   val rfm = fma.precall_to_call(call_li,dataasmname)
   val rrun = run.precall_to_call(call_li,dataasmname)
   val riv = inv.precall_to_call(call_li,dataasmname)
   val rex = smapcar((exc : ExceptionSpecification) => exc.precall_to_call(call_li,dataasmname),exceptions)
   // Unlike the other cases, the exception list is compared with == here, so a structurally equal
   // list also keeps self.
   if ((rely eq rrel) && (guar eq rgua) && (prog eq rprg) && (fma eq rfm) && (run eq rrun) && (inv eq riv) && rex == exceptions) self
   else Rgdia0(vl,rrel,rgua,riv,rrun,rprg,rfm,rex)
  // Laststep, LastExc, Prime, Dprime, Numexpr and Blocked are returned unchanged.
  case Laststep => self
  case LastExc(_) => self
  case Prime(_) => self
  case Dprime(_) => self
  case Alw(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Alw(rexp)
  case Star(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Star(rexp)
  case Ev(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Ev(rexp)
  case Until(fma1,fma2) =>
   val sfma1 = fma1.precall_to_call(call_li,dataasmname)
   val sfma2 = fma2.precall_to_call(call_li,dataasmname)
   if ((fma1 eq sfma1) && (fma2 eq sfma2)) self
   else Until(sfma1,sfma2)
  case Unless(fma1,fma2) =>
   val sfma1 = fma1.precall_to_call(call_li,dataasmname)
   val sfma2 = fma2.precall_to_call(call_li,dataasmname)
   if ((fma1 eq sfma1) && (fma2 eq sfma2)) self
   else Unless(sfma1,sfma2)
  case Sustains(fma1,fma2) =>
   val sfma1 = fma1.precall_to_call(call_li,dataasmname)
   val sfma2 = fma2.precall_to_call(call_li,dataasmname)
   if ((fma1 eq sfma1) && (fma2 eq sfma2)) self
   else Sustains(sfma1,sfma2)
  case Snx(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Snx(rexp)
  case Wnx(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Wnx(rexp)
  case Tlprefix(fma1,fma2) =>
   val sfma1 = fma1.precall_to_call(call_li,dataasmname)
   val sfma2 = fma2.precall_to_call(call_li,dataasmname)
   if ((fma1 eq sfma1) && (fma2 eq sfma2)) self
   else Tlprefix(sfma1,sfma2)
  case Pall(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Pall(rexp)
  case Pex(fma) =>
   val rexp = fma.precall_to_call(call_li,dataasmname)
   if (fma eq rexp) self
   else Pex(rexp)
  case Numexpr(_) => self
  case Varprogexpr(vl,prog) =>
   val rprog = prog.precall_to_call(call_li,dataasmname)
   if (prog eq rprog) self
   else Varprogexpr(vl,rprog)
  case Blocked => self
  // OldXov is not handled by this rewrite and raises Brancherror instead of returning a value.
  case OldXov(_) => throw new Brancherror
 }
}
