package kiv.kivstate

import kiv.util.KivType

/**
 * The state of the proof engine for a unit: no unit (Nounitstate), a unit without a proof
 * (Noproofstate), a proof with a selected goal (Goalstate) or a proof without one (Nogoalstate).
 * cntexp is set while counterexample search runs.
 */
abstract class Systemstate extends KivType {
  def cntexp: Boolean
}
