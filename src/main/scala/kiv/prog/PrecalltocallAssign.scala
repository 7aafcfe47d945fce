/*
 * Rewrites precalls in the right-hand side of ordinary and choose assignments and keeps the
 * assigned variable. Rasg and unchanged terms return self.
 */
package kiv.prog

trait PrecalltocallAssign {
 self : Assign =>
 def precall_to_call (call_li : List[Call],dataasmname : Option[String]) : Assign = self match {
  case Asg(vari,term) =>
   val sterm = term.precall_to_call(call_li,dataasmname)
   if (term eq sterm) self
   else Asg(vari,sterm)
  case _ : Rasg => self
  case Casg(vari,chooseterm) =>
   val sterm = chooseterm.precall_to_call(call_li,dataasmname)
   if (chooseterm eq sterm) self
   else Casg(vari,sterm)
 }
}
