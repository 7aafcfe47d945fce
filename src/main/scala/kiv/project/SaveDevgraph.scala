package kiv.project

/**
 * Saving the development graph. The saving itself (save_devgraph_til_ok, save_devgraph_dir_til_ok,
 * devgraph_unmodifiedp) is in DevgraphFctDevgraph.
 */
trait SaveDevgraph { self: Devgraph =>

  /** Saves the graph if it was modified since it was loaded or saved. */
  def save_devgraph_if_modified: Devgraph =
    if (devmodified) save_devgraph_til_ok else this
}
