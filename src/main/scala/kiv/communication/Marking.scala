package kiv.communication

/**
 * Kinds of highlight a Marking can carry: the first four color signal terms in a proof script,
 * while UnMarked and BoldMarked apply to formulas. Since the class is not sealed, the compiler
 * does not check matches on it for exhaustiveness.
 */
abstract class MarkingType

/**
 * Describes a change to a proof script this is displayed in the GUI.
 */
case object ChangedMark extends MarkingType
/**
 * Describes the application of a rule in a proof script that is displayed in the GUI.
 */
case object RuleMark extends MarkingType
/**
 * Describes the application of a changed rule in a proof script that is displayed in the GUI.
 */
case object RuleChangedMark extends MarkingType
/**
 * Describes a temporary change in a proof script displayed in the GUI.
 */
case object TemporaryMark extends MarkingType
/**
 * Describes formulas that are not highlighted.
 */
case object UnMarked extends MarkingType
/**
 * Describes that a formula is bold.
 */
case object BoldMarked extends MarkingType
/**
  * Describe the coloring of a signal term, being either the application of a rule or the change of a rule.
  *
  * @param startIndex The character offset of the signal term from the start of the proof script.
  * @param length The length of the signal term.
  * @param typ The kind of signal this is, i.e. if is describes a change to a rule or a rule that has been applied.
  */
case class Marking(startIndex : Int, length : Int, typ : MarkingType)
