/*
 * Global switches for the simplifier: mutable debug flags for tracing successes, failures and
 * condition checks, plus fixed limits on reported used formulas and on nesting levels.
 */
package kiv.simplifier


object GlobalSimpOpts {
  // Debug variables for simplifier
  var simp_debug_fail : Boolean = false
  var simp_debug_success : Boolean = false

  var simp_debug2 : Boolean = false
  var simp_debuggin : Boolean = false
  var simp_debuginseq = false
  var simp_debugging : Boolean = false

  var simp_debug_conds_print : Boolean = false
  var simp_debug_conds_failed : Boolean = false
  var simp_debug_conds_rec : Boolean = false

  var simp_debug_fwdconds_print : Boolean = false
  var simp_debug_fwdconds_failed : Boolean = false
  var simp_debug_fwdconds_rec : Boolean = false

  // maximal number of formulas returned as possibly used
  val simp_max_used = 2000
  val simp_maxlevel = 2

  /**
   * Fixed depth limit for checking conditions; it cannot be changed at run time.
   */
  val maxconds_level = 3

  val moveToDoneWhenNoLiterals = false;
}
