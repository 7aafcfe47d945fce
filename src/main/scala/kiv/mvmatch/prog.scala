package kiv.mvmatch

import kiv.tl.Tlrstructs._

/**
 * Constructors of the rule patterns of program formulas (see kiv.tl.Tlrstructs): metavariables,
 * box and diamond formulas, annotated programs and the pattern sequent pieces read by Tlr.seq.
 */
object prog {

  /** The metavariable $name; a formula, program or variable list by the place it stands in. */
  def pvar(name: String): Tlrpat = Tlrpvar(name)

  /** The box formula of the program pattern with the postcondition pattern. */
  def pbox(prog: Tlrpat, fma: Tlrpat): Tlrpat = Tlrbox(prog, fma)

  /** The diamond formula of the program pattern with the postcondition pattern. */
  def pdia(prog: Tlrpat, fma: Tlrpat): Tlrpat = Tlrdia(prog, fma)

  /** The program pattern annotated with the assertion pattern. */
  def pannotated(assertion: PatExpr, prog: Tlrpat): Tlrpat = Tlrannotated(assertion, prog)

  /** A program formula pattern with its frame. */
  def ppatpair(vl: Tlrpat, fma: Tlrpat): Tlrpair = Tlrpair(vl, fma)

  /** The formula patterns of a pattern sequent. */
  def list(pairs: Tlrpair*): List[Tlrpair] = pairs.toList

  /** The rest of the pattern sequent on the left and on the right. */
  val pseqpl: Tlrseqrest = Tlrseqrest(true)
  val pseqpr: Tlrseqrest = Tlrseqrest(false)
}
