/*
 * Strips labels and assertions from a declaration goal's procedure declaration; other lemma goals
 * are returned unchanged.
 */
package kiv.prog

import kiv.lemmabase.{Declarationgoal, Lemmagoal}

trait RemoveAnnotationsLemmagoal {
  self: Lemmagoal =>

  def removeLabelsAndAssertions: Lemmagoal = {
    this match {
      case Declarationgoal(goalpre, procdecl) =>
        Declarationgoal(goalpre, procdecl.removeLabelsAndAssertions)
      case _ => this
    }
  }
}
