/*
 * Reduction option setting relabelp and carrying LabelOptions for relabelling.
 */
package kiv.spec

import kiv.prog.LabelOptions.LabelOptions

case class LabelReducedDeclarations0(options : LabelOptions) extends DataASMReductionOption{
  override val relabelp = true
}
