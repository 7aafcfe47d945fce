/*
 * Supplies a field count and a builder for loaded records. The six fields are cast in order to
 * label, spec name, optional proc, optional action, substitution list and optional program.
 */
package kiv.prog

import kiv.fileio.Load

import kiv.expr._
import kiv.instantiation._
import kiv.util._

/* converts a loaded Labeled2 statement into a Labeled3 */
object Labeled2 {
  def convertLoad() : (Int, Array[Any] => Any) = (6, (fields : Array[Any]) => {
    val label = fields(0).asInstanceOf[String]
    val specname = fields(1).asInstanceOf[String]
    val optproc = fields(2).asInstanceOf[Option[Proc]]
    // A missing proc falls back to Load.procOfProcdecl and prints a warning on stderr. If that is
    // also null, loading fails with Fileerror.
    val proc = if (optproc.isEmpty) {
      if (Load.procOfProcdecl == null) {
        throw new Fileerror(List("Cannot load labeled statement from " + specname + "that has no proc"))
      }
      System.err.println("Warning: Conversion from Labeled2 to Labeled3 had to resort to filling proc with " +
          Load.procOfProcdecl.procsym.name)
      Load.procOfProcdecl
    } else optproc.get
    val optaction = fields(3).asInstanceOf[Option[Expr]]
    val substlist = fields(4).asInstanceOf[Substlist]
    val optProg = fields(5).asInstanceOf[Option[PExpr]]
    Labeled3(label, proc, optaction, substlist, optProg)
  })
}
