package kiv.expr

trait AllvarsPAp {
  self : PAp =>

  /**
   * Adjoins the variables of the function and of the arguments to vars.
   */
  def allvrs(vars : List[Xov]) : List[Xov] = papexprs.foldLeft(vars)((v, pe) => pe.allvrs(v))
}
