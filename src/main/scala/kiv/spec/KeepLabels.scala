/*
 * Reduction option setting keeplabelp, listing which annotation types to keep.
 */
package kiv.spec

case class KeepLabels(keepAnnotations : List[AnnotationType]) extends DataASMReductionOption{
  override val keeplabelp = true
}
