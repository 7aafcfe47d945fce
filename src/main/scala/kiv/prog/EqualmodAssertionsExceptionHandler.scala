/*
 * Compares two exception handlers, ignoring assertions: both must be the same kind, with the same
 * operation, and bodies equal modulo assertions.
 */
package kiv.prog

trait EqualmodAssertionsExceptionHandler  { self: ExceptionHandler =>
def equal_mod_assertions(cobj: ExceptionHandler) : Boolean = this match {
 case OpHandler(op,prog) => cobj.ophandlerp && (op eq cobj.asInstanceOf[OpHandler].op) && prog.equal_mod_assertions(cobj.prog)
 case DefaultHandler(prog) => !cobj.ophandlerp && prog.equal_mod_assertions(cobj.prog)
}
}
