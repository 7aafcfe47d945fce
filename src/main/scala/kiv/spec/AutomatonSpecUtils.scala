package kiv.spec

import kiv.expr.Xov
import kiv.prog.LabOpdecl
import kiv.util.Primitive.{detdifference_eq, detunionmap_eq}

/**
 * Names and helpers of automaton specifications: the sorts of an automaton are named after it with
 * these suffixes (program counter, local, global and whole state, actions).
 */
object AutomatonSpecUtils {
  val pcSortString: String = "-pc"
  val lstateSortString: String = "-lstate"
  val gstateSortString: String = "-gstate"
  val stateSortString: String = "-state"
  val actionSortString: String = "-action"

  /**
   * The variables allocated in the bodies of the operations: the variables of the bodies that are
   * bound there (all their variables without the free ones).
   */
  def allocatedVarsDecls(decls: List[LabOpdecl]): List[Xov] =
    detunionmap_eq((d: LabOpdecl) => {
      val prog = d.declprocdecl.prog
      detdifference_eq(prog.allvars, prog.vars)
    }, decls)
}
