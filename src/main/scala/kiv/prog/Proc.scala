package kiv.prog

import kiv.expr._
import kiv.latex.LatexSpecificationProc
import kiv.signature.Sigentry
import kiv.spec.{ApplyMappingProc, ApplyMorphismProc}
import kiv.util._

/**
 * A procedure symbol with its type. determp marks procedures declared deterministic.
 */
case class Proc(procsym : Symbol, proctype : MethodType, determp : Boolean)
  extends KivType with Sigentry with LatexSpecificationProc with ApplyMappingProc with ApplyMorphismProc {

  /**
   * Procedures are entered into signatures under their name.
   */
  def entrysym : Symbol = procsym

  def procargtypes : (List[Type], List[Type], List[Type]) = proctype.procargtypes
  def resulttype : Type = proctype.resulttype
}
