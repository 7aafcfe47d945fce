package kiv.dataasm.reductions

/** Option for Atoms: right-moving statements are added to the current atom. */
case object BuildExtendedAtoms extends DataASMAtomsOption {
  /**
   * Returns this same case object under its own name.
   */
  def BuildExtendedAtoms = this
}
