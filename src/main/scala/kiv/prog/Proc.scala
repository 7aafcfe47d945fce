package kiv.prog

import kiv.expr._
import kiv.latex.LatexSpecificationProc
import kiv.spec.{ApplyMappingProc, ApplyMorphismProc}
import kiv.util._

/**
 * A procedure symbol with its type. determp marks procedures declared deterministic.
 */
case class Proc(procsym : Symbol, proctype : MethodType, determp : Boolean)
  extends KivType with LatexSpecificationProc with ApplyMappingProc with ApplyMorphismProc {

  def procargtypes : (List[Type], List[Type], List[Type]) = proctype.procargtypes
  def resulttype : Type = proctype.resulttype
}
