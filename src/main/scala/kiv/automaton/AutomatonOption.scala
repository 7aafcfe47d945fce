/*
 * Converts automaton options to and from their text names, throwing a located type error for
 * unknown names.
 */
package kiv.automaton

import kiv.util.Typeerror
import kiv.parser.StringAndLocation


/**
 * Sealed, so the three case objects below are the only options and the reverse match needs no
 * fallback.
 */
sealed abstract class AutomatonOption


object AutomatonOption {
  def stringOption(strloc: StringAndLocation): AutomatonOption =
    strloc match {
      case StringAndLocation("no_definedness", _) => NoDefinednessAutomatonOption
      case StringAndLocation("simplified_itl_axioms", _) => SimplifiedItlAutomatonOption
      case StringAndLocation("expand_local_state", _) => ExpandStateAutomatonOption
      // Any other name, such as "foo", throws with its parsed location.
      case StringAndLocation(str, loc) => throw Typeerror("Unknown automaton option: " + str, loc)
    }

  /**
   * Each name returned here parses back to the same object.
   */
  def stringOption(option: AutomatonOption): String =
    option match {
      case NoDefinednessAutomatonOption => "no_definedness"
      case SimplifiedItlAutomatonOption => "simplified_itl_axioms"
      case ExpandStateAutomatonOption => "expand_local_state"
    }

}
case object NoDefinednessAutomatonOption extends AutomatonOption {
  def NoDefinednessAutomatonOption: AutomatonOption = this
}
case object SimplifiedItlAutomatonOption extends AutomatonOption {
  def SimplifiedItlAutomatonOption: AutomatonOption = this
}
case object ExpandStateAutomatonOption extends AutomatonOption {
  def ExpandStateAutomatonOption: AutomatonOption = this
}
