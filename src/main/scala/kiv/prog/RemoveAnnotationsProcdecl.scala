package kiv.prog

trait RemoveAnnotationsProcdecl { self: Procdecl =>

  /**
   * The declaration with a body without labels and assertions; this when nothing was removed.
   */
  def removeLabelsAndAssertions: Procdecl = {
    val sprog = prog.removeLabelsAndAssertions(proc)
    if (sprog eq prog) this else Procdecl(proc, fpl, sprog)
  }

}
