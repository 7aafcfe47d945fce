/*
 * Each entry point sets the shared removal settings, then calls rmAnnotations, which the
 * implementing class supplies and which reads them.
 */
package kiv.prog

import kiv.expr.PExpr

trait RemoveAnnotationsPExpr {
  self: PExpr =>
  /**
   * Keeps labels and records the spec and lemma names that decide which assertions survive.
   */
  def removeIrrelevantAssertions(specname: String, lemname: String, proc : Proc): PExpr = {
	RemoveAnnotations.keptSpecLemmaName.value = Some((specname, lemname))
	RemoveAnnotations.calledProc.value = Some(proc)
	RemoveAnnotations.keepLabels.value = true //alaways keep labels
	rmAnnotations
  }

  def removeLabelsAndAssertions(proc : Proc): PExpr = {
	RemoveAnnotations.keptSpecLemmaName.value = None
	RemoveAnnotations.calledProc.value = Some(proc)
	RemoveAnnotations.keepLabels.value = false
	rmAnnotations
  }

  def rmAnnotations: PExpr

}
