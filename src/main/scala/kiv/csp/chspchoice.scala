package kiv.csp

import kiv.tl.Tlrstructs.{Tlrchoice, Tlrpat}

/**
 * The program pattern of a rule pattern at which the program oldprog changes to newprog (see
 * kiv.tl.Tlrstructs): as a program it stands for newprog.
 */
object chspchoice {
  def apply(oldprog: Tlrpat, newprog: Tlrpat): Tlrpat = Tlrchoice(oldprog, newprog)
}
