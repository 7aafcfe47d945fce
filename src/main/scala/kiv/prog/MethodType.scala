package kiv.prog

import kiv.expr._
import kiv.latex.LatexSym
import kiv.printer.Prettyprint.lformat
import kiv.spec.{ApplyMappingMethodType, ApplyMorphismMethodType}
import kiv.util._

/**
 * Type of a procedure: the types of its value, var and out parameters, its result type and how it
 * gets its receiver.
 */
case class MethodType(mvalueparams : List[Type], mvarparams : List[Type], moutparams : List[Type],
                      resulttype : Type, thisparam : ThisParam)
  extends KivType with ApplyMappingMethodType with ApplyMorphismMethodType {

  /**
   * Triple of the parameter type lists in order value, var, out (as Fpl.procargtypes).
   */
  def procargtypes : (List[Type], List[Type], List[Type]) = (mvalueparams, mvarparams, moutparams)

  def allparamtypes : List[Type] = mvalueparams ++ mvarparams ++ moutparams

  /**
   * The sorts occurring in the parameter and result types, each once.
   */
  def sorts_of_proctype : List[TyCo] =
    Primitive.detunionmap((ty : Type) => ty.sorts_of_type, resulttype :: allparamtypes)

  /**
   * True when some parameter or the result type mentions one of the given sorts.
   */
  def proctype_any_member(sorts : List[TyCo]) : Boolean =
    sorts_of_proctype.exists(sorts.contains)

  private def latex_types(tys : List[Type]) : List[String] = tys.map(ty => LatexSym.latex(ty))

  /**
   * Mode of a procedure in a LaTeX signature: value, var and out parameter types, then the result
   * type unless it is unit.
   */
  def latex_procdef_proctype : String = {
    val lres = if (resulttype == kiv.signature.GlobalSig.unit_type) "" else lformat(" : ~A", LatexSym.latex(resulttype))
    lformat("(~{~A~^, ~} : ~{~A~^, ~} : ~{~A~^, ~})~A",
            latex_types(mvalueparams), latex_types(mvarparams), latex_types(moutparams), lres)
  }

  /**
   * The same as a row of a three-column tabular (name, mode).
   */
  def latex_procdef_proctype_tab : String = lformat("& ~A &", latex_procdef_proctype)
}
