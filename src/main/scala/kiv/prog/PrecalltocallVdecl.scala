/*
 * Rewrites precalls in a variable declaration's initial term; Rvardecl and unchanged terms return
 * self.
 */
package kiv.prog

trait PrecalltocallVdecl {
 self : Vdecl =>
 def precall_to_call (call_li : List[Call],dataasmname : Option[String]) : Vdecl = self match {
  case Vardecl(vari,term) =>
   val sterm = term.precall_to_call(call_li,dataasmname)
   if (term eq sterm) self
   else Vardecl(vari,sterm)
  case Rvardecl(vari) => self
 }
}
